package vn.dravavel.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

final class LoopbackBridge implements AutoCloseable {
    interface Observer { default void trace(String line) {} void status(String line); }

    private final OkHttpClient client; private final Request request; private final String endpoint; private final Observer observer;
    private final Set<Session> sessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Nine threads: one for the accept loop and eight matching the session cap in acceptLoop.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(9);
    private final AtomicBoolean running = new AtomicBoolean(false); private final AtomicInteger ids = new AtomicInteger();
    private ServerSocket listener;

    LoopbackBridge(OkHttpClient client, String endpoint, Observer observer) {
        if (!endpoint.startsWith("wss://")) throw new IllegalArgumentException("TLS required");
        this.client = client; this.request = new Request.Builder().url(endpoint).build();
        this.endpoint = endpoint; this.observer = observer;
    }

    /**
     * A second call returns the already bound port. Binding to loopback with a backlog of 8 means
     * only processes on the device can connect.
     */
    synchronized int start(int requestedPort) throws IOException {
        if (listener != null) return listener.getLocalPort();
        listener = new ServerSocket(); listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 8);
        running.set(true);
        final ServerSocket listening = listener;
        workers.execute(() -> acceptLoop(listening));
        observer.status("LISTEN 127.0.0.1:" + listener.getLocalPort());
        return listener.getLocalPort();
    }

    private void acceptLoop(ServerSocket listening) {
        try {
            while (running.get()) {
                Socket accepted = listening.accept();
                // running is checked under the same lock that close holds, so no session is added
                // after close has walked the set.
                synchronized (this) {
                    // Cap accepted sockets before TCP_NODELAY or worker allocation.
                    if (!running.get() || sessions.size() >= 8) { accepted.close(); continue; }
                    accepted.setTcpNoDelay(true);
                    Session session = new Session(accepted); sessions.add(session); workers.execute(session::run);
                }
            }
        } catch (IOException e) {
            // When close shuts the listener, accept also throws; running is false by then, so a
            // normal shutdown is not reported as a failure.
            if (running.get()) { observer.status("LISTENER FAILED " + e.getClass().getSimpleName()); close(); }
        }
    }

    @Override public synchronized void close() {
        running.set(false);
        if (listener != null) try { listener.close(); } catch (IOException ignored) {}
        // The set is concurrent, so each session removing itself during this loop is allowed.
        // shutdownNow then interrupts workers that are sleeping in backoff or waiting on a latch.
        for (Session session : sessions) session.close(false, "bridge stopped");
        workers.shutdownNow();
    }

    /**
     * Only the three reason strings this code itself produces are logged verbatim; any other text
     * from the peer is replaced.
     */
    private static String safeReason(String reason) {
        if (reason == null || reason.isEmpty()) return "(empty)";
        if ("local tcp closed".equals(reason) || "tcp closed".equals(reason) || "Normal closure".equals(reason)) return reason;
        return "(remote text omitted for privacy)";
    }

    private final class Session {
        final int id = ids.incrementAndGet(); final long started = System.nanoTime(); final AtomicBoolean closed = new AtomicBoolean();
        final Socket socket; final byte[] requestHeader = new byte[3], responseHeader = new byte[3];
        /**
         * requestUsed and responseUsed count header bytes gathered so far, from 0 to 3, under
         * observe's lock; the four counters total the bytes on each hop for the disconnect log.
         */
        volatile Attempt current; int requestUsed, responseUsed; boolean keyReported;
        volatile long tcpRead, wsQueued, wsRead, tcpSent;

        Session(Socket socket) { this.socket = socket; }
        void trace(String line) { observer.trace("session=" + id + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) + " " + line); }

        // Collects the first three bytes of each direction to detect the key exchange message.
        synchronized void observe(byte[] bytes, boolean request) {
            byte[] target = request ? requestHeader : responseHeader; int offset = request ? requestUsed : responseUsed;
            int count = Math.min(bytes.length, 3 - offset); System.arraycopy(bytes, 0, target, offset, count);
            if (request) requestUsed += count; else responseUsed += count;
            if (!keyReported && requestUsed == 3 && responseUsed == 3) {
                boolean keyRequest = (requestHeader[0] & 0xff) == 0xe5 && requestHeader[1] == 0 && requestHeader[2] == 0;
                // The length is the three header bytes plus a big-endian size in bytes 1 and 2. A
                // header of E5 00 10 gives 16 + 3 = 19, so the key line is logged once wsRead
                // reaches 19.
                int length = ((responseHeader[1] & 0xff) << 8) + 3 + (responseHeader[2] & 0xff);
                if (keyRequest && (responseHeader[0] & 0xff) == 0xe5 && wsRead >= length) {
                    keyReported = true; trace("KEY EXCHANGE response received for -27 (key bytes not logged)");
                }
            }
        }

        void run() {
            trace("TCP CLIENT CONNECTED"); String reason = "connection failed"; boolean tcpEof = false;
            try {
                // Same-session DNS tracing without adding a process-wide resolver wrapper.
                OkHttpClient traceClient = client.newBuilder().dns(host -> {
                    trace("WSS DNS START " + host);
                    List<InetAddress> addresses = client.dns().lookup(host);
                    trace("WSS DNS OK addressCount=" + addresses.size()); return addresses;
                }).build();
                Attempt attempt = null;
                // No bytes are read from the socket until a WebSocket opens, so a retry loses
                // nothing.
                for (int index = 0; index < 3 && !closed.get() && running.get(); index++) {
                    attempt = new Attempt(); current = attempt;
                    trace("WSS CONNECTING " + endpoint + " attempt=" + (index + 1));
                    attempt.ws = traceClient.newWebSocket(request, attempt);
                    if (closed.get()) { attempt.ws.cancel(); return; }
                    if (!attempt.ready.await(12, TimeUnit.SECONDS) || !attempt.opened || closed.get()) {
                        attempt.ws.cancel();
                        // A third failed attempt, a closed session or a TLS error ends the session
                        // without another try.
                        if (closed.get() || index == 2 || attempt.error instanceof SSLException) return;
                        // Index 0 waits 600 to 849 ms and index 1 waits 1100 to 1349 ms, because
                        // nextInt's upper bound is exclusive.
                        int delay = (500 << index) + ThreadLocalRandom.current().nextInt(100, 350);
                        trace("BACKOFF " + delay + "ms before any game bytes"); Thread.sleep(delay); continue;
                    }
                    break;
                }
                if (attempt == null || !attempt.opened || closed.get()) return;
                InputStream input = socket.getInputStream(); byte[] buffer = new byte[8192]; reason = "local stream ended";
                while (running.get() && !closed.get()) {
                    int count = input.read(buffer); if (count < 0) { tcpEof = true; reason = "TCP EOF"; break; } if (count == 0) continue;
                    // The buffer is reused by the next read, so observe gets its own copy.
                    tcpRead += count; observe(Arrays.copyOf(buffer, count), true);
                    if (tcpRead == count) trace("FIRST TCP BYTES " + count);
                    while (attempt.ws.queueSize() > 1048576L && running.get() && !closed.get()) Thread.sleep(10);
                    // send returns false once OkHttp will not take the message, for example while
                    // the WebSocket is closing, and the loop then ends.
                    if (!running.get() || closed.get() || !attempt.ws.send(ByteString.of(buffer, 0, count))) break;
                    wsQueued += count; trace("TCP -> WSS queued " + count + " bytes");
                }
            } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); reason = "stopped"; }
              catch (IOException failure) { reason = "TCP ERROR " + failure.getClass().getSimpleName(); }
              finally { close(tcpEof, reason); }
        }

        void close(boolean graceful, String reason) {
            // The compare-and-set makes close take effect once, whichever thread calls it first.
            if (!closed.compareAndSet(false, true)) return;
            Attempt attempt = current;
            // Counting down the latch wakes a run still waiting for onOpen so it sees closed. The
            // socket is cancelled when the close is not graceful or when close returns false.
            if (attempt != null) { attempt.ready.countDown(); if (attempt.ws != null && (!graceful || !attempt.ws.close(1000, "local tcp closed"))) attempt.ws.cancel(); }
            // Closing the socket also unblocks a read in run, which then ends through its catch
            // and finally.
            try { socket.close(); } catch (IOException ignored) {}
            sessions.remove(this); trace("DISCONNECT reason=" + reason + " TOTAL tcpRead=" + tcpRead + " wsQueued=" + wsQueued + " wsRead=" + wsRead + " tcpSent=" + tcpSent);
        }

        final class Attempt extends WebSocketListener {
            final CountDownLatch ready = new CountDownLatch(1);
            volatile WebSocket ws; volatile boolean opened; volatile Throwable error;
            /**
             * A retry replaces current, so callbacks from an older attempt are ignored and a late
             * open from one is cancelled.
             */
            boolean active() { return current == this && !closed.get(); }
            @Override public void onOpen(WebSocket socket, Response response) {
                if (!active()) { socket.cancel(); return; }
                ws = socket; opened = true; if (response.handshake() != null) trace("TLS OK " + response.handshake().tlsVersion());
                trace("WSS OPEN HTTP " + response.code()); ready.countDown();
            }
            @Override public void onMessage(WebSocket socket, ByteString chunk) {
                if (!active()) return;
                try {
                    // wsRead is raised before observe, whose key check compares it with the
                    // announced length.
                    byte[] bytes = chunk.toByteArray(); wsRead += bytes.length; observe(bytes, false);
                    if (wsRead == bytes.length) trace("FIRST WSS BYTES " + bytes.length);
                    Session.this.socket.getOutputStream().write(bytes); tcpSent += bytes.length; trace("WSS -> TCP " + bytes.length + " bytes");
                } catch (IOException failure) { close(false, "TCP write failed"); }
            }
            @Override public void onMessage(WebSocket socket, String text) { if (active()) close(false, "unexpected text frame"); }
            @Override public void onClosing(WebSocket socket, int code, String reason) {
                if (!active()) return; trace("WSS CLOSE code=" + code + " reason=" + safeReason(reason));
                socket.close(code, null); close(true, "remote close");
            }
            @Override public void onClosed(WebSocket socket, int code, String reason) { if (active()) close(false, "remote closed code=" + code); }
            @Override public void onFailure(WebSocket socket, Throwable failure, Response response) {
                // The error is recorded and the latch released first, so a waiting run wakes and
                // decides on a retry. A failure after open closes the session, since bytes already
                // sent cannot be replayed.
                error = failure; ready.countDown(); if (!active()) return;
                trace("WSS FAILURE HTTP=" + (response == null ? 0 : response.code()) + " " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
                if (opened) close(false, "WSS failure after open; no session replay");
            }
        }
    }
}

/*
 * End-to-end tests of BridgeService carrying a game's TCP connection on the loopback port to a
 * WebSocket relay served by Relay's MockWebServer. Each test clears the log, starts the relay and
 * then the service, and destroys both afterwards. The relay decides what to do from the first byte
 * of each message, so a test picks a close, a private close reason or a text frame by writing one
 * character.
 */
package vn.dravavel.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vn.dravavel.bridge.BridgeServiceTest.await;
import static vn.dravavel.bridge.BridgeServiceTest.log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LoopbackBridgeTest {
    /**
     * closeCode is volatile because the relay's WebSocket thread writes it while await polls it
     * from the test thread.
     */
    private ServiceController<BridgeService> service; private MockWebServer relay; private volatile int closeCode;

    // Echoes binary messages, except that a first byte of 'N' or 'P' closes with a fixed or a private
    // reason and 'T' answers with a text frame.
    private final WebSocketListener relayListener = new WebSocketListener() {
        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            byte first = bytes.getByte(0);
            if (first == 'N') socket.close(1000, "Normal closure"); else if (first == 'P') socket.close(1000, "player 42 banned");
            else if (first == 'T') socket.send("text"); else socket.send(bytes);
        }
        // Records the bridge's close code, then answers the close so the bridge's close can
        // complete; no reason text is sent back.
        @Override public void onClosing(WebSocket socket, int code, String reason) { closeCode = code; socket.close(code, null); }
    };

    // The relay starts first: it makes its certificate trusted before BridgeService builds its client.
    @Before public void start() throws ReflectiveOperationException, IOException {
        new BridgeServiceTest().freshLog(); relay = Relay.start(relayListener);
        service = Robolectric.buildService(BridgeService.class).create().startCommand(0, 1);
    }

    @After public void stop() throws IOException { service.destroy(); relay.shutdown(); }

    /**
     * The 15 s read timeout makes a hung bridge fail the test instead of blocking it forever.
     */
    static Socket game() throws IOException { Socket game = new Socket("127.0.0.1", BridgeService.LOCAL_PORT); game.setSoTimeout(15000); return game; }

    @Test public void relaysAGameSessionBothWaysUnchanged() throws Exception {
        // (byte) 0xe5 is 229 − 256 = −27, the value the key-exchange log line below expects for
        // the first byte.
        byte[] sent = {(byte) 0xe5, 0, 0, 1, 2, (byte) 0xff}, received = new byte[sent.length];
        try (Socket game = game()) {
            game.getOutputStream().write(sent); new DataInputStream(game.getInputStream()).readFully(received);
        }
        assertArrayEquals(sent, received);
        // The six bytes must be counted at each of the four hops, and the relay must have seen
        // close code 1000.
        await(() -> log().contains("DISCONNECT reason=TCP EOF TOTAL tcpRead=6 wsQueued=6 wsRead=6 tcpSent=6\n") && closeCode == 1000);
        assertTrue(log().contains("KEY EXCHANGE response received for -27"));
    }

    @Test public void relayCloseOrTextEndsTheGameConnection() throws Exception {
        for (char kind : "NPT".toCharArray()) try (Socket game = game()) {
            game.getOutputStream().write(kind);
            // A read of −1 means the bridge closed the game socket after the relay's close or text
            // frame.
            assertEquals(-1, game.getInputStream().read());
        }
        await(() -> log().contains("DISCONNECT reason=unexpected text frame"));
        assertTrue(log().contains("WSS CLOSE code=1000 reason=Normal closure\n"));
        assertTrue(log().contains("WSS CLOSE code=1000 reason=(remote text omitted for privacy)\n"));
        // The private reason "player 42 banned" must be replaced by the placeholder, so none of
        // its text reaches the log.
        assertFalse(log().contains("banned"));
    }

    @Test public void aRefusedUpgradeIsTriedThreeTimes() throws Exception {
        relay.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return new MockResponse().setResponseCode(403); }
        });
        try (Socket game = game()) { assertEquals(-1, game.getInputStream().read()); }
        // Each of the three upgrades is answered 403. Splitting on "BACKOFF" gives 3 parts, that
        // is 2 waits: one between attempts 1 and 2, one between 2 and 3, and none after the last.
        assertEquals(3, relay.getRequestCount());
        assertEquals(3, log().split("BACKOFF").length);
    }

    @Test public void aTlsFailureIsTriedOnce() throws Exception {
        // The new certificate is not in the trust store Relay installed, so the TLS handshake
        // fails. The bridge gives up after attempt 1 without any backoff.
        relay.shutdown(); relay = Relay.start(relayListener, new HeldCertificate.Builder().addSubjectAlternativeName("relay.example").build());
        try (Socket game = game()) { assertEquals(-1, game.getInputStream().read()); }
        assertTrue(log().contains("attempt=1")); assertFalse(log().contains("BACKOFF"));
    }

    @Test public void aNinthSessionIsClosedAtOnce() throws Exception {
        Socket[] open = new Socket[8];
        // Eight open sessions fill the bridge, so the ninth reads −1 at once. The finally block
        // closes the eight so that the service can be destroyed cleanly.
        for (int index = 0; index < open.length; index++) open[index] = game();
        try (Socket ninth = game()) { assertEquals(-1, ninth.getInputStream().read()); }
        finally { for (Socket game : open) game.close(); }
    }
}

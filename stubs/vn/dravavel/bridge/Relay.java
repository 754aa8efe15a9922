// Stand-in for the relay server behind BridgeService.WSS_URL, which this machine cannot reach: a
// MockWebServer on 127.0.0.1:443 serving TLS for relay.example (stubs/hosts points the name here)
// that upgrades each request to a WebSocket; ECHO sends every binary message back as it came.
package vn.dravavel.bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

final class Relay {
    static final WebSocketListener ECHO = new WebSocketListener() {
        @Override public void onMessage(WebSocket socket, ByteString bytes) { socket.send(bytes); }
        // Answers the bridge's close, so neither side waits for the other.
        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
    };
    static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder().addSubjectAlternativeName("relay.example").build();

    static {
        // Trusted the way a phone trusts a real relay's certificate: through the platform's default
        // trust, which BridgeService's client takes; set before any client is built.
        try {
            File store = File.createTempFile("relay-trust", ".p12"); store.deleteOnExit();
            KeyStore keys = KeyStore.getInstance("PKCS12"); keys.load(null, null);
            keys.setCertificateEntry("relay.example", CERTIFICATE.certificate());
            try (OutputStream out = new FileOutputStream(store)) { keys.store(out, "relay".toCharArray()); }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "relay");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException | GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    static MockWebServer start(WebSocketListener listener) throws IOException { return start(listener, CERTIFICATE); }

    static MockWebServer start(WebSocketListener listener, HeldCertificate certificate) throws IOException {
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return new MockResponse().withWebSocketUpgrade(listener); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }
}

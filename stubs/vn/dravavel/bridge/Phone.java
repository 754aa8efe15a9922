// Stand-in for the phone, started by `mvn -q test -Dtest=Phone`: runs the app under Robolectric as a
// tap on its icon does, against the relay stand-in, then plays the game's part on the bridge.
package vn.dravavel.bridge;

import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.util.Arrays;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test public void run() throws Exception {
        MockWebServer relay = Relay.start(Relay.ECHO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The game reads its server from the first settings file: name:host:port:...
        String[] server = ServerConfigTest.readUtf(new File(activity.getExternalFilesDir(null), "NRO_CUSTOM_SERVER")).split(":");
        byte[] sent = {(byte) 0xe5, 0, 0, 'h', 'e', 'l', 'l', 'o'}, received = new byte[sent.length];
        try (Socket game = new Socket(server[1], Integer.parseInt(server[2]))) {
            game.getOutputStream().write(sent); new DataInputStream(game.getInputStream()).readFully(received);
        }
        System.out.println("Game sent     " + Arrays.toString(sent) + "\nGame received " + Arrays.toString(received));
        Thread.sleep(300);
        System.out.println("Status: " + BridgeService.status + "\nDiagnostics log:\n" + BridgeServiceTest.log());
        service.destroy(); relay.shutdown();
    }
}

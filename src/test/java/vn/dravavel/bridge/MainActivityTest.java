/*
 * Robolectric tests of a launch. They check that the settings files are written to the external
 * files directory, that a BridgeService start is requested, that the status appears after resume,
 * and that a tap on the notification reopens MainActivity. They also check that unusable storage
 * is logged without stopping the start.
 */
package vn.dravavel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void freshLog() throws ReflectiveOperationException { new BridgeServiceTest().freshLog(); }

    static Intent startedService() {
        // Robolectric records requested services instead of running them. This takes the next
        // recorded one and checks it names BridgeService, so tests build the service from that
        // intent themselves.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BridgeService.class.getName(), asked.getComponent().getClassName());
        return asked;
    }

    @Test public void launchPointsTheGameAtTheBridgeStartsItAndShowsItsStatus() throws IOException {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        File unity = launch.get().getExternalFilesDir(null);
        assertEquals(ServerConfig.VALUE, ServerConfigTest.readUtf(new File(unity, "NRO_CUSTOM_SERVER")));
        assertTrue(new File(unity, "NRlink2").isFile());
        ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class, startedService()).create().startCommand(0, 1);
        // Pausing and resuming runs onResume again, so the text picks up the status set by the
        // service started after setup.
        launch.pause().resume();
        // The TextView is the only child of android.R.id.content, because setContentView was given
        // it directly.
        TextView text = (TextView) ((ViewGroup) launch.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("LISTEN 127.0.0.1:14445", text.getText().toString());
        PendingIntent tap = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        // The notification's tap intent must lead back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }

    @Test public void unusableStorageIsLoggedAndTheBridgeStillStarts() throws IOException {
        File unity = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Replacing the directory with a plain file of the same name makes the storage unusable.
        assertTrue(unity.delete() && unity.createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(BridgeServiceTest.log(), BridgeServiceTest.log().contains(" CONFIG FAILED IOException: Unity storage unavailable\n"));
        // The service start is still requested despite the config failure.
        startedService();
    }
}

/*
 * Robolectric tests of BridgeService's lifecycle and its diagnostics log. They cover listening on
 * the loopback port under an ongoing notification, stopping itself when the port is taken or the
 * task is removed, and the log's size cap. The static helpers freshLog, log and await read and
 * poll the log file, and LoopbackBridgeTest and MainActivityTest reuse them.
 */
package vn.dravavel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
    // A process keeps one files directory, but each test gets its own, so the log path is set anew.
    @Before public void freshLog() throws ReflectiveOperationException {
        // The field is private and static, so reflection clears it; initialize below then sets it
        // again from this test's application.
        Field logFile = BridgeService.class.getDeclaredField("logFile"); logFile.setAccessible(true); logFile.set(null, null);
        BridgeService.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * The same path the service writes to, read directly from the application's internal files
     * directory.
     */
    static File logFile() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "android-bridge.log"); }

    static String log() {
        // A missing file reads as an empty string, so early assertions see "" instead of an
        // exception. IOException is rethrown unchecked so the helper can run inside
        // BooleanSupplier lambdas.
        try { return logFile().exists() ? new String(Files.readAllBytes(logFile().toPath())) : ""; }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 150 times with 100 ms sleeps, about 15 s. The assertion then checks the
        // condition once more and prints the whole log as its message on failure.
        for (int tries = 0; tries < 150 && !done.getAsBoolean(); tries++) Thread.sleep(100);
        assertTrue(log(), done.getAsBoolean());
    }

    @Test public void listensInTheForegroundUntilDestroyed() throws IOException {
        ServiceController<BridgeService> controller = Robolectric.buildService(BridgeService.class).create();
        BridgeService service = controller.get();
        // START_STICKY follows a successful bind; compare START_NOT_STICKY when the port is taken.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals("LISTEN 127.0.0.1:14445", BridgeService.status);
        // A successful connect proves the socket is bound and accepting.
        new Socket("127.0.0.1", BridgeService.LOCAL_PORT).close();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot swipe it away.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        controller.destroy();
        assertEquals("Stopped", BridgeService.status);
        // Rebinding the same port after destroy would throw if the service had left its server
        // socket open.
        new ServerSocket(BridgeService.LOCAL_PORT, 1, InetAddress.getByName("127.0.0.1")).close();
        assertTrue(log().endsWith(" SERVICE STOPPED\n"));
    }

    @Test public void stopsItselfWhenThePortIsTaken() throws IOException {
        try (ServerSocket taken = new ServerSocket(BridgeService.LOCAL_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            BridgeService service = Robolectric.buildService(BridgeService.class).create().get();
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
            assertEquals("Connection unavailable", BridgeService.status);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertTrue(log().contains(" LISTEN FAILED BindException"));
        }
    }

    @Test public void taskRemovalStopsTheService() {
        BridgeService service = Robolectric.buildService(BridgeService.class).create().get();
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void logHasOneLinePerTraceAndStartsAfreshAtTwoMebibytes() throws IOException {
        BridgeService.trace("first"); BridgeService.trace("second");
        assertTrue(log().matches("\\d+ first\n\\d+ second\n"));
        // Worked sizes: 2,097,151 zero bytes are one short of 2 MiB, so the next trace still
        // appends and pushes the file past the limit. Only the trace after that finds the file
        // over the limit and replaces it with its single line.
        Files.write(logFile().toPath(), new byte[2 * 1024 * 1024 - 1]);
        BridgeService.trace("appended");
        assertTrue(logFile().length() > 2 * 1024 * 1024);
        BridgeService.trace("afresh");
        assertTrue(log().matches("\\d+ afresh\n"));
    }
}

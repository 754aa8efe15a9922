/*
 * Runs the loopback bridge inside an Android foreground service, keeping one bridge and its HTTP
 * client in static fields so every caller of ensureBridge shares one instance. onStartCommand
 * shows the ongoing notification and then calls ensureBridge. ensureBridge builds the client and
 * bridge once and listens on LOCAL_PORT; if binding fails, it tears both down and the service
 * stops. Status strings from the bridge go to the volatile status field, and every trace line goes
 * to logcat and a size-capped log file. onDestroy closes the bridge and releases the client's
 * threads and connections.
 */
package vn.dravavel.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class BridgeService extends Service {
    public static final String WSS_URL = "wss://relay.example/ws";
    public static final int LOCAL_PORT = 14445;

    private static final String CHANNEL_ID = "nro_wss_bridge";
    private static final int NOTIFICATION_ID = 1001;
    private static LoopbackBridge bridge;
    private static OkHttpClient client;
    private static File logFile;
    static volatile String status = "Stopped";

    static synchronized void initialize(Context context) {
        if (logFile == null)
            logFile = new File(context.getFilesDir(), "android-bridge.log");
    }

    /**
     * Returns true at once while a bridge exists. The client refuses redirects and its own
     * connection retries, because sessions do their own retrying, and it pings every 20 s so a
     * dead relay is noticed.
     */
    static synchronized boolean ensureBridge(Context context) {
        initialize(context);
        if (bridge != null) return true;
        client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build();
        bridge = new LoopbackBridge(client, WSS_URL, new LoopbackBridge.Observer() {
            @Override public void status(String s) { BridgeService.status = s; trace(s); }
            @Override public void trace(String line) { BridgeService.trace(line); }
        });
        // On a bind failure such as the port already being in use, both bridge and client are torn
        // down, so a later call starts from scratch.
        try {
            bridge.start(LOCAL_PORT); return true;
        } catch (IOException e) { trace("LISTEN FAILED " + e.getClass().getSimpleName() + ": " + e.getMessage()); closeBridge(); status = "Connection unavailable"; return false; }
    }

    @Override public void onCreate() {
        super.onCreate(); initialize(this); trace("SERVICE CREATED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "DravaVel", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs first, so the service is already foreground when ensureBridge fails
        // and stopSelf follows. START_STICKY asks the system to recreate the service after it is
        // killed.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (!ensureBridge(this)) { stopSelf(); return START_NOT_STICKY; }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification buildNotification() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setContentTitle("DravaVel").setContentText("Game connection active")
                .setSmallIcon(android.R.drawable.stat_sys_upload_done).setOngoing(true);
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    static synchronized void trace(String line) {
        line = System.currentTimeMillis() + " " + line; Log.i("DravaVelBridge", line);
        if (logFile == null) return;
        // At 2 MiB the file is reopened without append, which truncates it so it restarts with
        // this line; write failures are only logged.
        boolean rotate = logFile.length() >= 2 * 1024 * 1024;
        try (FileWriter out = new FileWriter(logFile, !rotate)) { out.write(line + "\n"); }
        catch (IOException ignored) { Log.w("DravaVelBridge", "Cannot write diagnostics"); }
    }

    private static synchronized void closeBridge() {
        if (bridge != null) { bridge.close(); bridge = null; }
        // Nulling both fields lets the next ensureBridge build a fresh client, since this one's
        // executor has been shut down.
        if (client != null) { client.dispatcher().cancelAll(); client.dispatcher().executorService().shutdownNow(); client.connectionPool().evictAll(); client = null; }
    }

    /**
     * Removing the app's task stops the service, which then runs onDestroy.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }

    @Override public void onDestroy() { closeBridge(); status = "Stopped"; trace("SERVICE STOPPED"); stopForeground(true); super.onDestroy(); }
}

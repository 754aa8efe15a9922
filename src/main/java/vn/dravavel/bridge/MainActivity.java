/*
 * Launch screen: it sets up the bridge's log and the game's server settings, starts BridgeService,
 * and shows that service's status string as its only view.
 */
package vn.dravavel.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends Activity {
    private TextView text;

    @Override protected void onCreate(Bundle state) {
        // The log is set up first so that a configuration failure in the next step can already be
        // traced.
        super.onCreate(state); BridgeService.initialize(this);
        // The game keeps its stored server settings in this external files directory; a failure is
        // logged and the bridge still starts.
        try { ServerConfig.initialize(getExternalFilesDir(null)); }
        catch (IOException e) { BridgeService.trace("CONFIG FAILED " + e.getClass().getSimpleName() + ": " + e.getMessage()); }
        Intent service = new Intent(this, BridgeService.class);
        // From Android 8 (O), a service started this way must be launched with
        // startForegroundService and then move itself to the foreground; older versions use a
        // plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service); else startService(service);
        text = new TextView(this); setContentView(text);
    }

    // Refreshed each time the screen returns, as after a tap on the notification.
    @Override protected void onResume() { super.onResume(); text.setText(BridgeService.status); }
}

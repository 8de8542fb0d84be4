/*
 * Handles two buttons on the connection share screen, chosen by the action code given at
 * construction.
 */
package app.dispatch;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.ConnectionShareActivity;

/**
 * Action 0 goes to the back-pressed dispatcher, and any other value opens a system settings
 * screen.
 */
public final class ConnectionShareClickListener implements View.OnClickListener {

    public final int action;
    public final ConnectionShareActivity activity;

    public ConnectionShareClickListener(ConnectionShareActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Going through the dispatcher lets any registered back callbacks run before the
                // screen closes.
                activity.getOnBackPressedDispatcher().onBackPressed();
                return;
            default:
                // The tether settings screen is tried first, then general wireless settings, then
                // Wi-Fi settings.
                Intent[] intents = {
                        new Intent("android.settings.TETHER_SETTINGS"),
                        new Intent("android.settings.WIRELESS_SETTINGS"),
                        new Intent("android.settings.WIFI_SETTINGS")};
                // open the first settings screen that the device can handle
                for (Intent intent : intents) {
                    try {
                        // startActivity throws when no app handles the intent, which moves the
                        // loop on to the next one.
                        activity.startActivity(intent);
                        return;
                    } catch (Throwable e) {
                        // try the next screen
                    }
                }
                // Reached only when all three intents failed to start.
                Toast.makeText(activity, R.string.connection_share_hotspot_open_failed, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}

/*
 * Handles the connection share switch. Turning sharing on while the VPN is down bounces the switch
 * back off with a message. Any other change is saved to preferences and sent to the VPN service as
 * an apply action, then the screen redraws its state.
 */
package app.dispatch;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.ConnectionShareActivity;
import hyper.rex.vultravpn.vpn.WrapperVPNService;

/**
 * Kind 0 drives a ConnectionShareActivity share switch; other kinds do nothing.
 */
public final class ConnectionShareToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Typed as a KeyEvent.Callback so any activity can be passed; kind 0 casts it to
     * ConnectionShareActivity.
     */
    public final KeyEvent.Callback owner;
    public final int kind;

    public ConnectionShareToggleListener(KeyEvent.Callback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0: {
                ConnectionShareActivity activity = (ConnectionShareActivity) owner;
                // While the flag is set, the change comes from code and not the user, so it is
                // ignored.
                if (!activity.ignoreToggle) {
                    // Switching off is always accepted, even with no VPN connected.
                    if (checked && !activity.isVpnConnected()) {
                        // revert the switch without handling the change again
                        activity.ignoreToggle = true;
                        // setChecked fires this listener again; with the flag raised, that nested
                        // call does nothing.
                        activity.shareSwitch.setChecked(false);
                        activity.ignoreToggle = false;
                        Toast.makeText(activity, R.string.connection_share_vpn_required, Toast.LENGTH_SHORT).show();
                        activity.refreshState();
                    } else {
                        // apply updates the in-memory preferences at once, so the service started
                        // next reads the new flag when running in the same process.
                        activity.settings.prefs.edit().putBoolean("enabled", checked).apply();
                        Intent intent = new Intent(activity, WrapperVPNService.class);
                        intent.setAction("hyper.rex.vultravpn.APPLY_CONNECTION_SHARE");
                        try {
                            activity.startService(intent);
                        } catch (Throwable e) {
                            // ignore start failures
                        }
                        // Runs whether or not the service started, so the screen shows the current
                        // state either way.
                        activity.refreshState();
                    }
                }
                return;
            }
        }
    }
}

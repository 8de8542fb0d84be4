/*
 * Opens the private "vpn_prefs" preferences file through the activity's application context and
 * exposes it for callers to read and write.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import hyper.rex.vultravpn.ui.MainActivity;

public final class VpnPrefsStore {
    public final SharedPreferences prefs;

    public VpnPrefsStore(MainActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }
}

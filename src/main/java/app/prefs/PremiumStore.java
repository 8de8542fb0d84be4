/*
 * Records or clears a premium flag, with its config id and expiry date, in shared preferences.
 * Which file is used depends on the constructor. One built from a ConnectionShareActivity writes
 * "connection_share_prefs". One built from a plain Context writes "vultra_premium", the file that
 * ServerRepository reads.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import hyper.rex.vultravpn.ui.ConnectionShareActivity;
import app.config.VpnConfigStore;

public final class PremiumStore {

    private static final String PREFS_NAME = "connection_share_prefs";
    public final SharedPreferences prefs;

    public PremiumStore(ConnectionShareActivity context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPremium(String configId, String expiryDate) {
        String id = configId != null ? configId.trim() : "";
        String exp = expiryDate != null ? expiryDate.trim() : "";
        // A blank config id clears premium instead of setting it. So does a non-empty expiry that
        // VpnConfigStore.isExpired reports as past. An empty expiry is stored as "", and
        // ServerRepository treats that as never expiring.
        if (id.isEmpty() || (!exp.isEmpty() && VpnConfigStore.isExpired(exp))) {
            clearPremium();
            return;
        }

        prefs.edit()
                .putBoolean("premium_device", true)
                .putString("config_id", id)
                .putString("expiry_date", exp)
                .apply();
    }

    public void clearPremium() {
        prefs.edit()
                .putBoolean("premium_device", false)
                .remove("config_id")
                .remove("expiry_date")
                .apply();
    }

    public PremiumStore(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("vultra_premium", Context.MODE_PRIVATE);
    }
}

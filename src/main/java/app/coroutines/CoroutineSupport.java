package app.coroutines;

import android.content.Context;
import android.content.SharedPreferences;

/** Sets the device's premium flag when a subscription is approved or revoked. */
public final class CoroutineSupport {

    private CoroutineSupport() {
    }

    // Writes premium_device in the premium prefs, which every screen and the VPN service read. It is
    // turned on only while PremiumStore keeps a grant (a config id), so an approval that PremiumStore
    // refused, such as one whose expiry has passed, leaves the device free.
    public static void setPremiumFlag(Context context, boolean value) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("vultra_premium", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("premium_device", value && prefs.contains("config_id")).apply();
    }
}

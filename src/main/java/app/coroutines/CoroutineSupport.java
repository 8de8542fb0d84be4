package app.coroutines;

import android.content.Context;

/** Sets the device's premium flag when a subscription is approved or revoked. */
public final class CoroutineSupport {

    private CoroutineSupport() {
    }

    // Writes premium_device in the premium prefs, which every screen and the VPN service read.
    public static void setPremiumFlag(Context context, boolean value) {
        context.getApplicationContext().getSharedPreferences("vultra_premium", Context.MODE_PRIVATE).edit()
                .putBoolean("premium_device", value)
                .apply();
    }
}

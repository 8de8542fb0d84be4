package checks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.config.VpnConfigStore;
import app.prefs.AdConfigStore;
import app.prefs.PremiumStore;

/**
 * Checks shared by the screens, the ads and the VPN service. Premium is the device's premium flag
 * while its expiry date has not passed, the same rule as ServerRepository.
 */
public final class ActivityChecks {
    private ActivityChecks() {
    }

    public static boolean isPremium(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("vultra_premium", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("premium_device", false)) return false;
        // A missing or empty expiry counts as not expired.
        String expiry = prefs.getString("expiry_date", null);
        return expiry == null || expiry.isEmpty() || !VpnConfigStore.isExpired(expiry);
    }

    // Premium is active: the VPN stops without a disconnect ad.
    public static boolean isActive(Context context) {
        return isPremium(context);
    }

    // Ads are for free users only.
    public static boolean shouldShowAds(Activity activity) {
        return !isPremium(activity);
    }

    // Ads may run for this user and the ads config has them on.
    public static boolean isAdsEnabled(Activity activity) {
        return shouldShowAds(activity) && AdConfigStore.e().enabled;
    }

    public static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    // Clears a premium grant whose expiry date has passed, as ServerRepository does.
    public static void runChecks(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("vultra_premium", Context.MODE_PRIVATE);
        if (prefs.getBoolean("premium_device", false) && !isPremium(context)) {
            new PremiumStore(context).clearPremium();
        }
    }
}

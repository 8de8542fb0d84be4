package app.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Load listener of one AdMob banner view. A success clears the failure count; a failure counts and
 * schedules a reload after a back-off of 15 s per failure in a row (the third failure leaves it to
 * AdMobManager's five-minute retry). Either way the load ends, so the banner deferred behind it
 * can start.
 */
public final class BannerLoadListener extends AdListener {
    // AdMob's code for an invalid request, such as a bad unit id: retrying cannot help.
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public final Activity activity;
    public final AdView adView;

    public BannerLoadListener(Activity activity, AdView adView) {
        this.activity = activity;
        this.adView = adView;
    }

    @Override
    public void onAdLoaded() {
        AdBannerState state = AdMobManager.adStates.get(adView);
        if (state != null) {
            state.failureCount = 0;
            state.retryAfter = 0L;
        }
        AdMobManager.bannerReady = true;
        AdMobManager.destroyBanner(adView);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        AdBannerState state = AdMobManager.adStates.get(adView);
        if (state != null) {
            if (error != null && error.getCode() == ERROR_CODE_INVALID_REQUEST) {
                state.disabled = true;
            } else {
                state.failureCount++;
                if (state.failureCount < 3) {
                    long delay = 15000L * state.failureCount;
                    state.retryAfter = System.currentTimeMillis() + delay;
                    AdMobManager.cancelScheduledReloads(adView);
                    state.reloadTask = new AdRetryRunnable(state, activity, adView, 0);
                    AdMobManager.mainHandler.postDelayed(state.reloadTask, delay);
                }
            }
        }
        AdMobManager.destroyBanner(adView);
    }
}

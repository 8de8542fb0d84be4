/*
 * Delayed banner reload for one AdView; it clears the AdBannerState handle that points at it when
 * it fires. Code 0 clears reloadTask and reloads unless the activity is finishing. Any other code
 * clears the retry fields and, if banners are not disabled, resets the failure count and backoff
 * time before reloading.
 */
package app.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

public final class AdRetryRunnable implements Runnable {
    public final int action;
    public final AdBannerState state;
    public final Activity activity;
    public final AdView adView;

    public AdRetryRunnable(AdBannerState state, Activity activity, AdView adView, int action) {
        this.action = action;
        this.state = state;
        this.activity = activity;
        this.adView = adView;
    }

    @Override
    public void run() {
        int code = action;
        switch (code) {
            case 0: {
                // Cleared even when the activity is finishing, so the state no longer refers to
                // this spent task.
                state.reloadTask = null;
                if (!activity.isFinishing()) AdMobManager.loadBanner(activity, adView);
                return;
            }
            default: {
                state.retryTask = null;
                state.retryScheduled = false;
                if (!activity.isFinishing() && !state.disabled) {
                    // Zeroing failureCount and retryAfter makes this load start as if no earlier
                    // failure had happened.
                    state.failureCount = 0;
                    state.retryAfter = 0L;
                    AdMobManager.loadBanner(activity, adView);
                }
            }
        }
    }
}

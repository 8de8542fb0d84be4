/*
 * Reacts to ad load results for one of two ad slots on MainActivity, picked by the variant: 0 is
 * the primary slot and any other value the secondary. Each result first ends the slot's in-flight
 * request. A failure bumps the slot's retry counter and posts a MainActivityTask (code 18 for
 * primary, 19 for secondary) on the activity's handler after a delay. A success clears the counter
 * and next-retry time.
 */
package app.dispatch;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import hyper.rex.vultravpn.ui.MainActivity;

public final class AdLoadListener extends AdListener {

    public final MainActivity activity;
    public final int variant;

    public AdLoadListener(MainActivity activity, int variant) {
        super();
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        // Variant 0 touches only primary-slot state; every other variant touches only the
        // secondary slot.
        switch (variant) {
            case 0: {
                MainActivity.finishPrimaryAdRequest(activity);
                error.getCode();
                MainActivity.onPrimaryAdFailed(activity);
                // The delay comes from the activity and the error, and is only used while fewer
                // than three retries have been made.
                long delay = MainActivity.computeRetryDelay(activity, error);
                // Trace: counts 0, 1 and 2 each take this branch and become 1, 2 and 3; at 3 the
                // else branch runs and the count is no longer raised.
                if (MainActivity.getPrimaryAdRetryCount(activity) < 3) {
                    MainActivity.setPrimaryAdRetryCount(activity, MainActivity.getPrimaryAdRetryCount(activity) + 1);
                    // The next-retry time is wall-clock now plus the delay, matching when the
                    // posted task fires.
                    MainActivity.setPrimaryAdNextRetryAt(activity, System.currentTimeMillis() + delay);
                    MainActivity.getHandler(activity).postDelayed(new MainActivityTask(activity, 18), delay);
                } else {
                    // after three retries, wait a fixed 30 seconds
                    MainActivity.setPrimaryAdNextRetryAt(activity, System.currentTimeMillis() + 30000L);
                    MainActivity.getHandler(activity).postDelayed(new MainActivityTask(activity, 18), 30000L);
                }
                return;
            }
            default: {
                MainActivity.finishSecondaryAdRequest(activity);
                error.getCode();
                MainActivity.onSecondaryAdFailed(activity);
                long delay = MainActivity.computeRetryDelay(activity, error);
                // Same cap of three computed-delay retries as the primary slot, counted
                // separately.
                if (MainActivity.getSecondaryAdRetryCount(activity) < 3) {
                    MainActivity.setSecondaryAdRetryCount(activity, MainActivity.getSecondaryAdRetryCount(activity) + 1);
                    MainActivity.setSecondaryAdNextRetryAt(activity, System.currentTimeMillis() + delay);
                    MainActivity.getHandler(activity).postDelayed(new MainActivityTask(activity, 19), delay);
                } else {
                    // after three retries, wait a fixed 30 seconds
                    MainActivity.setSecondaryAdNextRetryAt(activity, System.currentTimeMillis() + 30000L);
                    MainActivity.getHandler(activity).postDelayed(new MainActivityTask(activity, 19), 30000L);
                }
                return;
            }
        }
    }

    @Override
    public final void onAdLoaded() {
        // Zero for the retry count and next-retry time marks the slot as having no pending retry,
        // so the next failure starts again at the computed delay.
        switch (variant) {
            case 0:
                MainActivity.finishPrimaryAdRequest(activity);
                MainActivity.setPrimaryAdRetryCount(activity, 0);
                MainActivity.setPrimaryAdNextRetryAt(activity, 0L);
                // The load time is stored before the activity is notified, so the primary-loaded
                // callback can read it.
                MainActivity.setPrimaryAdLoadedAt(activity, System.currentTimeMillis());
                MainActivity.onPrimaryAdLoaded(activity);
                return;
            default:
                MainActivity.finishSecondaryAdRequest(activity);
                MainActivity.setSecondaryAdRetryCount(activity, 0);
                MainActivity.setSecondaryAdNextRetryAt(activity, 0L);
                MainActivity.setSecondaryAdLoadedAt(activity, System.currentTimeMillis());
                return;
        }
    }
}

/*
 * Deferred step for the LevelPlay AdManager, posted by its init listener. Variant 0 replays
 * banner, connect, disconnect and rewarded loads that were flagged before init finished. Any other
 * variant restarts initialization as a retry.
 */
package app.ads;

import android.app.Activity;

public final class InitRunnable implements Runnable {
    public final int variant;
    public final LevelPlayCallbacks listener;

    public InitRunnable(LevelPlayCallbacks listener, int variant) {
        this.variant = variant;
        this.listener = listener;
    }

    public final void run() {
        int i = this.variant;
        switch (i) {
            case 0:
                // Replay loads that were requested before the SDK was ready
                AdManager adManager = listener.owner;
                Activity activity = adManager.activity;
                // A finishing or destroyed activity skips the replay and leaves every flag set.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    if (adManager.bannerPending) {
                        // Each flag is cleared before its load runs, so each pending load is
                        // replayed once.
                        adManager.bannerPending = false;
                        adManager.loadBanner(activity);
                    }
                    if (adManager.pendingConnect) {
                        adManager.pendingConnect = false;
                        adManager.loadConnectAd();
                    }
                    if (adManager.pendingDisconnect) {
                        adManager.pendingDisconnect = false;
                        adManager.loadDisconnectAd();
                    }
                    if (adManager.pendingRewarded) {
                        adManager.pendingRewarded = false;
                        adManager.loadRewardAd();
                        return;
                    }
                    return;
                }
                return;
            default:
                AdManager manager = listener.owner;
                int retryCount = manager.retryCount;
                // Retries with the stored activity and pending action, so the original caller's
                // callback still waits for this attempt.
                manager.initialize(manager.activity, manager.pendingAction);
                return;
        }
    }
}

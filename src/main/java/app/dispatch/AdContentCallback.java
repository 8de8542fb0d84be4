/*
 * Routes the ad SDK's full-screen callbacks for one interstitial back into MainActivity. Mode 0
 * selects the connect interstitial, and any other value selects the disconnect one. Dismissal and
 * failure to show end the same way: the stored onDone Runnable runs, then the preload for the same
 * interstitial kind starts. A successful show only records the current wall-clock time in the
 * activity as the last interstitial time.
 */
package app.dispatch;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.util.DebugLog;

public final class AdContentCallback extends FullScreenContentCallback {
    public final MainActivity activity;
    public final Runnable onDone;
    /**
     * Only 0 picks the connect path; every other value, negative ones included, falls into the
     * default disconnect branch.
     */
    public final int mode;

    public AdContentCallback(MainActivity activity,
                      Runnable onDone,
                      int mode) {
        this.mode = mode;
        this.onDone = onDone;
        this.activity = activity;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        switch (mode) {
            default: { // interstitialDisconnect preload
                MainActivity mainActivity = activity;
                Runnable onDone = this.onDone;
                if (DebugLog.logBuffer != null) {
        }
                // onDone must be non-null: a null here throws before the next preload is
                // requested, which leaves the disconnect interstitial unloaded.
                onDone.run();
        MainActivity.runPreloadInterstitialDisconnect(mainActivity);
                break;
            }
            case 0: { // interstitialConnect preload
                MainActivity mainActivity = activity;
                Runnable onDone = this.onDone;
                if (DebugLog.logBuffer != null) {
        }
                onDone.run();
        MainActivity.runPreloadInterstitialConnect(mainActivity);
            }
        }
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError error) {
        switch (mode) {
            default: { // interstitialDisconnect preload
                MainActivity mainActivity = activity;
                Runnable onDone = this.onDone;
            error.getCode();
            error.getMessage();
                if (DebugLog.logBuffer != null) {
        }
                // A failed show takes the same continuation as a dismissal, so the flow waiting on
                // the ad still proceeds.
                onDone.run();
        MainActivity.runPreloadInterstitialDisconnect(mainActivity);
                break;
            }
            case 0: { // interstitialConnect preload
                MainActivity mainActivity = activity;
                Runnable onDone = this.onDone;
            error.getCode();
            error.getMessage();
                if (DebugLog.logBuffer != null) {
        }
                onDone.run();
        MainActivity.runPreloadInterstitialConnect(mainActivity);
            }
        }
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        switch (mode) {
            default: { // interstitialDisconnect preload
                MainActivity mainActivity = activity;
        // The stamp comes from System.currentTimeMillis, so it is wall-clock milliseconds and
        // shifts if the device clock is changed.
        MainActivity.setLastInterstitialShownAtMs(mainActivity, System.currentTimeMillis());
                if (DebugLog.logBuffer != null) {
        }
                break;
            }
            case 0: { // interstitialConnect preload
                MainActivity mainActivity = activity;
        MainActivity.setLastInterstitialShownAtMs(mainActivity, System.currentTimeMillis());
                if (DebugLog.logBuffer != null) {
        }
            }
        }
    }
}

/*
 * Reacts to interstitial ad load results for two separate slots: mode 0 is the connect ad and any
 * other mode is the disconnect ad. Each slot has its own in-flight flag, attempt counter, retry
 * time and stored ad in MainActivity. A failure schedules a delayed reload through
 * MainActivityTask, while a success resets that retry state and stores the ad.
 */
package app.dispatch;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import hyper.rex.vultravpn.ui.MainActivity;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    public final int mode;
    public final MainActivity activity;

    public InterstitialLoadCallback(MainActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                // The in-flight flag is cleared first, so the scheduled retry or a later request
                // can start a new load.
                MainActivity.clearInterstitialLoadInFlight(mainActivity);
                loadAdError.getCode();
                loadAdError.getMessage();
                long retryDelay = MainActivity.computeInterstitialRetryDelay(mainActivity, loadAdError);
                // Allows up to three retries: with attempts at 0, 1 or 2, the counter goes up and
                // a reload is posted after the computed delay, with its due time kept in
                // NextRetryAtMs. Once attempts reach 3, only error code 3 leads to the slower
                // refresh schedule, and any other code ends handling here.
                if (MainActivity.getInterstitialLoadAttempts(mainActivity) < 3) {
                    MainActivity.setInterstitialLoadAttempts(mainActivity, MainActivity.getInterstitialLoadAttempts(mainActivity) + 1);
                    MainActivity.setInterstitialNextRetryAtMs(mainActivity, System.currentTimeMillis() + retryDelay);
                    MainActivity.getHandler(mainActivity).postDelayed(new MainActivityTask(mainActivity, 20), retryDelay);
                    break;
                } else if (loadAdError.getCode() == 3) {
                    MainActivity.runScheduleInterstitialSlowRefresh(mainActivity);
                    break;
                }
                break;
            default:
                // Applies the same retry rules as the connect slot, using the disconnect counters
                // and task 21.
                MainActivity.clearInterstitialDisconnectLoadInFlight(mainActivity);
                loadAdError.getCode();
                loadAdError.getMessage();
                long disconnectRetryDelay = MainActivity.computeInterstitialRetryDelay(mainActivity, loadAdError);
                if (MainActivity.getInterstitialDisconnectLoadAttempts(mainActivity) < 3) {
                    MainActivity.setInterstitialDisconnectLoadAttempts(mainActivity, MainActivity.getInterstitialDisconnectLoadAttempts(mainActivity) + 1);
                    MainActivity.setInterstitialDisconnectNextRetryAtMs(mainActivity, System.currentTimeMillis() + disconnectRetryDelay);
                    MainActivity.getHandler(mainActivity).postDelayed(new MainActivityTask(mainActivity, 21), disconnectRetryDelay);
                    break;
                } else if (loadAdError.getCode() == 3) {
                    MainActivity.runScheduleInterstitialDisconnectSlowRefresh(mainActivity);
                    break;
                }
                break;
        }
    }

    @Override
    public final void onAdLoaded(InterstitialAd ad) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                MainActivity.clearInterstitialLoadInFlight(mainActivity);
                // Success clears the attempt count and due time and cancels any slow refresh, so
                // the next failure starts again with three retries.
                MainActivity.setInterstitialLoadAttempts(mainActivity, 0);
                MainActivity.setInterstitialNextRetryAtMs(mainActivity, 0L);
                MainActivity.runCancelInterstitialSlowRefresh(mainActivity);
                MainActivity.setInterstitialAd(mainActivity, ad);
                // A connect action waiting for this ad is taken and cleared. It is shown right
                // away if a fullscreen ad may show now, and otherwise it is deferred until resume;
                // either way it is not run twice from here.
                if (MainActivity.getPendingInterstitialAction(mainActivity) != null) {
                    Runnable pendingInterstitialAction = MainActivity.getPendingInterstitialAction(mainActivity);
                    MainActivity.clearPendingInterstitialAction(mainActivity);
                    if (MainActivity.canShowFullscreenAdNowFlag(mainActivity)) {
                        MainActivity.runShowConnectInterstitialThen(mainActivity, pendingInterstitialAction);
                        break;
                    } else {
                        MainActivity.setPendingShowConnectInterstitialOnResume(mainActivity);
                        break;
                    }
                }
                break;
            default:
                MainActivity.clearInterstitialDisconnectLoadInFlight(mainActivity);
                MainActivity.setInterstitialDisconnectLoadAttempts(mainActivity, 0);
                MainActivity.setInterstitialDisconnectNextRetryAtMs(mainActivity, 0L);
                MainActivity.runCancelInterstitialDisconnectSlowRefresh(mainActivity);
                // The disconnect ad is only stored; nothing waits on it here.
                MainActivity.setInterstitialDisconnectAd(mainActivity, ad);
                break;
        }
    }
}

/*
 * Maps an integer code to one static MainActivity runner, so activity work can be handed around as
 * a single Runnable type; PageChangeListener, for one, posts code 23 to its pager. The work runs
 * on whatever thread executes this Runnable.
 */
package app.dispatch;

import hyper.rex.vultravpn.ui.MainActivity;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    /**
     * Checked only in run, so an invalid code is not rejected at construction.
     */
    public final int mode;

    public MainActivityTask(MainActivity activity,
                     int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.runShowRateUsDialog(activity);
                break;
            case 1:
                MainActivity.runCheckForUpdateAndShowDialog(activity);
                break;
            case 2:
                MainActivity.runCheckInviteReferrer(activity);
                break;
            // Codes 3, 11 and 23 all run the same log-scroll refresh, so changing that runner
            // affects every caller using any of the three.
            case 3: {
                MainActivity.runRefreshLogScroll(activity);
                break;
            }
            case 4:
                MainActivity.runRewardedSlowRefresh(activity);
                break;
            case 5:
                MainActivity.runInterstitialDisconnectSlowRefresh(activity);
                break;
            case 6:
                MainActivity.runShowConnectInterstitialOnResume(activity);
                break;
            case 7:
                MainActivity.runTryAutoBindSuccessToast(activity);
                break;
            case 8:
                MainActivity.runRetryAdsIfNeeded(activity);
                break;
            case 9:
                MainActivity.runInterstitialSlowRefresh(activity);
                break;
            // Code 10 stops the VPN and 13 starts it after a stale-state clear; both run on
            // whichever thread executes this Runnable.
            case 10:
                MainActivity.runDoStopVpn(activity);
                break;
            case 11:
                MainActivity.runRefreshLogScroll(activity);
                break;
            case 12:
                MainActivity.runReloadAdsAfterConfigChange(activity);
                break;
            case 13:
                MainActivity.runDoStartVpnAfterStaleClear(activity);
                break;
            case 14:
                MainActivity.runShowRewardedAd(activity);
                break;
            case 15:
                MainActivity.runShowRewardedAdForExtend(activity);
                break;
            case 16:
                MainActivity.runAttachDnsDialogBanner(activity);
                break;
            case 17:
                MainActivity.runRetryManagedAdsIfNeeded(activity);
                break;
            case 18:
                MainActivity.runPreloadMainBanner(activity);
                break;
            case 19:
                MainActivity.runPreloadDnsDialogBanner(activity);
                break;
            case 20:
                MainActivity.runPreloadInterstitialConnect(activity);
                break;
            case 21:
                MainActivity.runPreloadInterstitialDisconnect(activity);
                break;
            case 22:
                MainActivity.runLoadRewardedAd(activity);
                break;
            case 23:
                MainActivity.runRefreshLogScroll(activity);
                break;
            // Unknown codes, including negatives and anything above 23, run the same managed-ads
            // retry as code 17 instead of doing nothing.
            default:MainActivity.runRetryManagedAdsIfNeeded(activity); break;
        }
    }
}

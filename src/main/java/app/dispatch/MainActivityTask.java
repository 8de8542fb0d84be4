package app.dispatch;

import hyper.rex.vultravpn.ui.MainActivity;

/**
 * Wraps MainActivity actions as a Runnable so they can be posted, with the mode picking the
 * action. The codes are positional: PageChangeListener posts 23 for the log scroll, so renumbering
 * breaks callers. Any value outside 0 to 23 runs the managed-ads retry check. Modes 18 to 22 start
 * the same preloads that VpnConnectedTask and AdContentCallback call directly.
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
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
                MainActivity.runShowRateUsDialog((MainActivity) activity);
                break;
            case 1:
                MainActivity.runCheckForUpdateAndShowDialog((MainActivity) activity);
                break;
            case 2:
                MainActivity.runCheckInviteReferrer((MainActivity) activity);
                break;
            case 3: {
                MainActivity.runRefreshLogScroll((MainActivity) activity);
                break;
            }
            case 4:
                MainActivity.runRewardedSlowRefresh((MainActivity) activity);
                break;
            case 5:
                MainActivity.runInterstitialDisconnectSlowRefresh((MainActivity) activity);
                break;
            case 6:
                MainActivity.runShowConnectInterstitialOnResume((MainActivity) activity);
                break;
            case 7:
                MainActivity.runTryAutoBindSuccessToast((MainActivity) activity);
                break;
            case 8:
                MainActivity.runRetryAdsIfNeeded((MainActivity) activity);
                break;
            case 9:
                MainActivity.runInterstitialSlowRefresh((MainActivity) activity);
                break;
            case 10:
                MainActivity.runDoStopVpn((MainActivity) activity);
                break;
            case 11:
                MainActivity.runRefreshLogScroll((MainActivity) activity);
                break;
            case 12:
                MainActivity.runReloadAdsAfterConfigChange((MainActivity) activity);
                break;
            case 13:
                MainActivity.runDoStartVpnAfterStaleClear((MainActivity) activity);
                break;
            case 14:
                MainActivity.runShowRewardedAd((MainActivity) activity);
                break;
            case 15:
                MainActivity.runShowRewardedAdForExtend((MainActivity) activity);
                break;
            case 16:
                MainActivity.runAttachDnsDialogBanner((MainActivity) activity);
                break;
            case 17:
                MainActivity.runRetryManagedAdsIfNeeded((MainActivity) activity);
                break;
            case 18:
                MainActivity.runPreloadMainBanner((MainActivity) activity);
                break;
            case 19:
                MainActivity.runPreloadDnsDialogBanner((MainActivity) activity);
                break;
            case 20:
                MainActivity.runPreloadInterstitialConnect((MainActivity) activity);
                break;
            case 21:
                MainActivity.runPreloadInterstitialDisconnect((MainActivity) activity);
                break;
            case 22:
                MainActivity.runLoadRewardedAd((MainActivity) activity);
                break;
            case 23:
                MainActivity.runRefreshLogScroll((MainActivity) activity);
                break;
            default:MainActivity.runRetryManagedAdsIfNeeded((MainActivity) activity); break;
        }
    }
}

/*
 * Applies one load-state change to a UnityAdsManager, chosen by code. Each ad slot (rewarded,
 * connect, disconnect) has three codes: start sets its loading flag, success clears loading and
 * sets ready, failure clears both. Codes 1 and 4 instead call the manager to load the connect or
 * disconnect ad.
 */
package app.ads;

public final class StateUpdateRunnable implements Runnable {
    public final int code;
    public final UnityAdsManager owner;

    public StateUpdateRunnable(UnityAdsManager owner, int code) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (code) {
            // Codes 0, 2 and 3 are the rewarded slot's start, success and failure.
            case 0: {
                UnityAdsManager manager = owner;
                manager.rewardAdLoading = true;
                break;
            }
            case 1: {
                UnityAdsManager manager = owner;
                manager.loadConnectAd();
                break;
            }
            case 2: {
                UnityAdsManager manager = owner;
                manager.rewardAdLoading = false;
                manager.rewardAdReady = true;
                break;
            }
            case 3: {
                UnityAdsManager manager = owner;
                manager.rewardAdLoading = false;
                manager.rewardAdReady = false;
                break;
            }
            case 4: {
                UnityAdsManager manager = owner;
                manager.loadDisconnectAd();
                break;
            }
            // Codes 5, 6 and 7 are the connect slot's start, success and failure.
            case 5: {
                UnityAdsManager manager = owner;
                manager.connectAdLoading = true;
                break;
            }
            case 6: {
                UnityAdsManager manager = owner;
                manager.connectAdLoading = false;
                manager.connectAdReady = true;
                break;
            }
            case 7: {
                UnityAdsManager manager = owner;
                manager.connectAdLoading = false;
                manager.connectAdReady = false;
                break;
            }
            // Codes 8 and 9 start and finish the disconnect slot.
            case 8: {
                UnityAdsManager manager = owner;
                manager.disconnectAdLoading = true;
                break;
            }
            case 9: {
                UnityAdsManager manager = owner;
                manager.disconnectAdLoading = false;
                manager.disconnectAdReady = true;
                break;
            }
            // Code 10 and every other unmatched code, negative ones included, land here and mark
            // the disconnect ad failed.
            default: {
                UnityAdsManager manager = owner;
                manager.disconnectAdLoading = false;
                manager.disconnectAdReady = false;
                break;
            }
        }
    }
}

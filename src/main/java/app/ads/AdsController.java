/*
 * Common contract for an ad backend: the connect interstitial, disconnect interstitial and
 * rewarded ad each have a load call, a readiness query and a show call reporting through a
 * FreeExtendTask, alongside banner attach, load and destroy, initialization with a ready callback,
 * and full teardown.
 */
package app.ads;

import android.app.Activity;
import android.view.ViewGroup;

import app.dispatch.BaseActivity;
import app.dispatch.FreeExtendTask;

import hyper.rex.vultravpn.ui.MainActivity;

public interface AdsController {
    boolean isConnectAdReady();

    void destroyBanner();

    boolean isDisconnectAdReady();

    void showConnectInterstitial(final MainActivity activity, final FreeExtendTask callback);

    void destroy();

    void attachBanner(final BaseActivity activity, final ViewGroup container);

    void loadDisconnectAd();

    void showRewardAd(final MainActivity activity, final FreeExtendTask callback);

    void loadConnectAd();

    boolean hasRewarded();

    void initialize(final Activity activity, final Runnable onReady);

    void loadRewardAd();

    void showDisconnectInterstitial(final MainActivity activity, final FreeExtendTask callback);

    void loadBanner(final Activity activity);
}

/*
 * Both init branches follow the same order: mark the provider initialised, clear its in-progress
 * flag and retry count, post the pending init runnable, then replay a deferred banner and each
 * deferred ad load. The ready flag is set before the replays because AppLovinInterstitial.load and
 * the Start.io loaders check it first and would otherwise only defer themselves again. The casts
 * follow the kind, so an owner or argument of the wrong type throws ClassCastException.
 */
package app.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import app.dispatch.FreeExtendTask;
import app.prefs.AdConfigStore;

/**
 * Mediation SDK work posted by the providers, picked by kind: 13 starts AppLovin, 14 builds the
 * LevelPlay banner, 20 ends a Unity rewarded show, and the kind-less constructor starts Start.io.
 * Each init marks its provider ready, runs the waiting callback and replays the loads asked for
 * before.
 */
public final class SdkTask implements Runnable {
    /**
     * Any kind other than 13, 14 or 20 falls through to the default Start.io branch, so 0 is
     * simply one such value, not a matched case.
     */
    public static final int KIND_STARTIO_INIT = 0;

    public final int kind;
    public final Object owner;
    public final Object arg1;
    public final Object arg2;

    public SdkTask(int kind, Object owner, Object arg1, Object arg2) {
        this.kind = kind;
        this.owner = owner;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public SdkTask(StartAppAdManager owner, Activity activity, AdConfigStore settings, String appId) {
        this(KIND_STARTIO_INIT, owner, activity, appId);
    }

    @Override
    public void run() {
        switch (kind) {
            case 13: {
                AppLovinAds ads = (AppLovinAds) owner;
                Activity activity = (Activity) arg1;
                AppLovinSdkInitializationConfiguration config =
                        AppLovinSdkInitializationConfiguration.builder((String) arg2, activity).build();
                AppLovinSdk.getInstance(activity.getApplicationContext()).initialize(config, sdkConfig -> {
                    ads.sdkInitialized = true;
                    ads.initializing = false;
                    ads.initRetries = 0;
                    // The pending init is taken and cleared before it is posted, so a later
                    // completion cannot post it a second time.
                    Runnable pending = ads.pendingInit;
                    ads.pendingInit = null;
                    if (pending != null) ads.mainHandler.post(pending);
                    if (ads.bannerPending && ads.activity != null) {
                        ads.bannerPending = false;
                        ads.loadBanner(ads.activity);
                    }
                    // loadPending is cleared before load(). Because sdkInitialized is already
                    // true, load() goes on to create or load the ad instead of deferring again.
                    if (ads.connectAd.loadPending) {
                        ads.connectAd.loadPending = false;
                        ads.connectAd.load();
                    }
                    if (ads.disconnectAd.loadPending) {
                        ads.disconnectAd.loadPending = false;
                        ads.disconnectAd.load();
                    }
                    if (ads.rewardedListener.loadPending) {
                        ads.rewardedListener.loadPending = false;
                        ads.rewardedListener.loadRewardedAd();
                    }
                });
                return;
            }
            case 14: {
                AdManager manager = (AdManager) owner;
                LevelPlayBannerAdView view = new LevelPlayBannerAdView((Activity) arg1, (String) arg2);
                view.setBannerListener(new LevelPlayBannerListener(manager));
                manager.bannerView = view;
                manager.bannerLoading = false;
                // The banner is attached only to a container that still exists and is attached to
                // a window. Otherwise it still loads, just unplaced.
                ViewGroup container = manager.containerRef != null ? (ViewGroup) manager.containerRef.get() : null;
                if (container != null && container.isAttachedToWindow()) {
                    AdManager.attachBanner(view, container);
                }
                view.loadAd();
                return;
            }
            // This runs on the current thread without posting. arg1 is a boolean[] whose element 0
            // holds the reward flag, and arg2 is the waiting task.
            case 20: {
                // The reward flag is handed on with the result, then the next rewarded ad loads.
                new RewardCallbackRunnable(((boolean[]) arg1)[0], (FreeExtendTask) arg2, 1).run();
                ((UnityShowListener) owner).owner.loadRewardAd();
                return;
            }
            default: {
                StartAppAdManager manager = (StartAppAdManager) owner;
                // The init call is synchronous here, so the ready flags are set as soon as it
                // returns, on the thread running this task.
                StartAppSDK.init((Activity) arg1, (String) arg2, false);
                manager.sdkInitialized = true;
                manager.initInProgress = false;
                manager.retryCount = 0;
                Runnable pending = manager.pendingInit;
                manager.pendingInit = null;
                if (pending != null) manager.mainHandler.post(pending);
                if (manager.pendingBanner && manager.activity != null) {
                    manager.pendingBanner = false;
                    manager.loadBanner(manager.activity);
                }
                // replay clears loading first because load() returns early when loading is set and
                // an ad object exists. A slot whose ad is still null would load even without the
                // reset.
                replay(manager.connectAd.loading, manager.connectAd);
                replay(manager.disconnectAd.loading, manager.disconnectAd);
                if (manager.rewardedAd.loading) {
                    manager.rewardedAd.loading = false;
                    manager.rewardedAd.load();
                }
            }
        }
    }

    private static void replay(boolean pending, StartAppInterstitial slot) {
        if (pending) {
            slot.loading = false;
            slot.load();
        }
    }
}

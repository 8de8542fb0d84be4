/*
 * Unity Ads backend for AdsController that keeps one BannerView and, for each of the connect,
 * disconnect and rewarded placements, a ready flag and a loading flag. initialize starts the SDK
 * with a game ID from config.appOpenId or a string resource; until initialized is true, each load
 * method only records its pending flag. Loads go through loadAd, which runs an onStart runnable
 * and hands onLoaded and onFailed runnables, all StateUpdateRunnable instances, to a
 * UnityLoadListener. Each show method clears the ready flag before UnityAds.show or, when nothing
 * is ready, tells the FreeExtendTask no ad is available and starts a load.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.prefs.AdConfigStore;

import app.delegate.TaggedDelegate;
import app.dispatch.BaseActivity;
import app.dispatch.FreeExtendTask;
import app.prefs.AppConfig;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.MainActivity;

public final class UnityAdsManager implements AdsController {
    public BannerView bannerView;
    public volatile boolean initialized;
    public volatile boolean initializing;
    /**
     * Only the latest non-null callback given to initialize while the SDK is starting is kept.
     */
    public Runnable pendingInitCallback;
    public boolean connectAdReady;
    public boolean disconnectAdReady;
    public boolean rewardAdReady;
    public boolean connectAdLoading;
    public boolean disconnectAdLoading;
    public boolean rewardAdLoading;
    /**
     * Set by load calls made before initialization; destroy clears them.
     */
    public boolean pendingBannerLoad;
    public boolean pendingConnectLoad;
    public boolean pendingDisconnectLoad;
    public boolean pendingRewardLoad;
    public int initRetries;
    public final Handler mainHandler;
    /**
     * Holds the activity as its target; getActivity reads it back, and loaders give up while it
     * yields null.
     */
    public TaggedDelegate activityRef;

    public UnityAdsManager() {
        this.initRetries = 0;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final boolean isConnectAdReady() {
        return this.connectAdReady;
    }

    /**
     * Detaches the banner from its parent before destroying it, ignores errors from either step,
     * and drops the reference so the next loadBanner builds a new view.
     */
    @Override
    public final void destroyBanner() {
        if (this.bannerView != null) {
            try {
                if (this.bannerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) this.bannerView.getParent()).removeView(this.bannerView);
                }
                this.bannerView.destroy();
            } catch (Throwable t) {
            }
            this.bannerView = null;
        }
    }

    @Override
    public final boolean isDisconnectAdReady() {
        return this.disconnectAdReady;
    }

    /**
     * A non-empty config.termsUrl is the placement, else the connect string resource. With no
     * ready ad or an empty placement the callback hears at once that no ad is available and a
     * reload starts, which loadConnectAd defers if the SDK is still starting.
     */
    @Override
    public final void showConnectInterstitial(final MainActivity mainActivity, final FreeExtendTask freeExtendTask) {
        final Context applicationContext = mainActivity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String placementId;
        if (!TextUtils.isEmpty(config.termsUrl)) {
            placementId = config.termsUrl;
        } else {
            placementId = applicationContext.getString(R.string.ads_unity_interstitial_placement_id_connect);
        }
        if (!this.connectAdReady || TextUtils.isEmpty(placementId)) {
            freeExtendTask.handleAdUnavailable();
            this.loadConnectAd();
            return;
        }
        // Cleared before showing, so a second call before the next load takes the unavailable path
        // rather than reusing this ad.
        this.connectAdReady = false;
        final StateUpdateRunnable stateUpdateRunnable = new StateUpdateRunnable(this, 1);
        UnityAds.show(mainActivity, placementId, new UnityAdsShowOptions(), new UnityShowCallback(this, freeExtendTask, stateUpdateRunnable));
    }

    /**
     * Returns the manager to its constructed state with the banner destroyed; a later initialize
     * marks it initialized straight away if UnityAds.isInitialized reports the SDK up.
     */
    @Override
    public final void destroy() {
        this.destroyBanner();
        this.connectAdReady = false;
        this.disconnectAdReady = false;
        this.rewardAdReady = false;
        this.connectAdLoading = false;
        this.disconnectAdLoading = false;
        this.rewardAdLoading = false;
        this.pendingBannerLoad = false;
        this.pendingConnectLoad = false;
        this.pendingDisconnectLoad = false;
        this.pendingRewardLoad = false;
        this.initialized = false;
        this.initializing = false;
        int initRetries = 0;
        this.initRetries = initRetries;
        this.pendingInitCallback = null;
        this.activityRef = null;
    }

    /**
     * A missing banner is loaded first; if that is deferred or has no placement, bannerView stays
     * null and the container is left untouched.
     */
    @Override
    public final void attachBanner(final BaseActivity baseActivity, final ViewGroup viewGroup) {
        if (this.bannerView == null) {
            this.loadBanner(baseActivity);
        }
        if (this.bannerView == null) {
            return;
        }
        // A View can have only one parent, so the banner leaves its old container before addView.
        if (this.bannerView.getParent() != null) {
            ((ViewGroup) this.bannerView.getParent()).removeView(this.bannerView);
        }
        // The container is emptied and the banner added at full width and wrapped height.
        viewGroup.removeAllViews();
        viewGroup.setVisibility(View.VISIBLE);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.bannerView.setLayoutParams(layoutParams);
        viewGroup.addView(this.bannerView);
        viewGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Returns when no activity is held, an ad is already ready or a load is running; the placement
     * is config.supportEmail if set, else the disconnect string resource.
     */
    @Override
    public final void loadDisconnectAd() {
        if (!this.initialized) {
            // Deferred until the SDK finishes initializing
            this.pendingDisconnectLoad = true;
            return;
        }
        final Context activity = this.getActivity();
        if (activity == null) {
            return;
        }
        if (this.disconnectAdReady) {
            return;
        }
        if (this.disconnectAdLoading) {
            return;
        }
        final Context applicationContext = activity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String placementId;
        if (!TextUtils.isEmpty(config.supportEmail)) {
            placementId = config.supportEmail;
        } else {
            placementId = applicationContext.getString(R.string.ads_unity_interstitial_placement_id_disconnect);
        }
        this.loadAd(placementId, new StateUpdateRunnable(this, 8), new StateUpdateRunnable(this, 9), new StateUpdateRunnable(this, 10));
    }

    /**
     * Same flow as showConnectInterstitial using config.supportUrl or the reward resource; a
     * UnityShowListener gets the callback and a fresh one-element boolean array.
     */
    @Override
    public final void showRewardAd(final MainActivity mainActivity, final FreeExtendTask freeExtendTask) {
        final Context applicationContext = mainActivity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String placementId;
        if (!TextUtils.isEmpty(config.supportUrl)) {
            placementId = config.supportUrl;
        } else {
            placementId = applicationContext.getString(R.string.ads_unity_reward_placement_id);
        }
        if (!this.rewardAdReady || TextUtils.isEmpty(placementId)) {
            freeExtendTask.handleAdUnavailable();
            this.loadRewardAd();
            return;
        }
        this.rewardAdReady = false;
        UnityAds.show(mainActivity, placementId, new UnityAdsShowOptions(), new UnityShowListener(this, freeExtendTask, new boolean[1]));
    }

    /**
     * Uses the same placement rule as showConnectInterstitial, so load and show use the same ID.
     */
    @Override
    public final void loadConnectAd() {
        if (!this.initialized) {
            // Deferred until the SDK finishes initializing
            this.pendingConnectLoad = true;
            return;
        }
        final Context activity = this.getActivity();
        if (activity == null) {
            return;
        }
        if (this.connectAdReady) {
            return;
        }
        if (this.connectAdLoading) {
            return;
        }
        final Context applicationContext = activity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String placementId;
        if (!TextUtils.isEmpty(config.termsUrl)) {
            placementId = config.termsUrl;
        } else {
            placementId = applicationContext.getString(R.string.ads_unity_interstitial_placement_id_connect);
        }
        this.loadAd(placementId, new StateUpdateRunnable(this, 5), new StateUpdateRunnable(this, 6), new StateUpdateRunnable(this, 7));
    }

    @Override
    public final boolean hasRewarded() {
        return this.rewardAdReady;
    }

    /**
     * activityRef is replaced on every call, even when the method then returns early.
     */
    @Override
    public final void initialize(final Activity activity, final Runnable pendingInitCallback) {
        this.activityRef = new TaggedDelegate(activity, 28);
        final Context applicationContext = activity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String gameId;
        if (!TextUtils.isEmpty(config.appOpenId)) {
            gameId = config.appOpenId;
        } else {
            gameId = applicationContext.getString(R.string.ads_unity_game_id);
        }
        // With no game ID the SDK is not started and the callback is never posted.
        if (TextUtils.isEmpty(gameId)) {
            this.initRetries = 0;
            return;
        }
        // Callbacks are posted to the main handler, never run inside this call.
        if (this.initialized) {
            if (pendingInitCallback != null) {
                this.mainHandler.post(pendingInitCallback);
            }
            return;
        }
        boolean initialized;
        try {
            initialized = UnityAds.isInitialized();
        } catch (Throwable t) {
            t.getMessage();
            initialized = false;
        }
        // The SDK may already be up from an earlier instance
        if (initialized) {
            this.initialized = true;
            this.initializing = false;
            if (pendingInitCallback != null) {
                this.mainHandler.post(pendingInitCallback);
            }
            return;
        }
        // A null callback keeps whatever was stored before; a non-null one replaces it.
        if (pendingInitCallback != null) {
            this.pendingInitCallback = pendingInitCallback;
        }
        // A second call while starting only updates the stored callback.
        if (this.initializing) {
            return;
        }
        this.initializing = true;
        final AppConfig latestConfig = AdConfigStore.current;
        // The SDK's test-mode argument comes from config.consentRequired, using defaults when no
        // config is stored.
        final boolean testMode = ((latestConfig == null) ? new AppConfig() : latestConfig).consentRequired;
        UnityAds.initialize(activity.getApplicationContext(), gameId, testMode, new UnityInitListener(this));
    }

    /**
     * Same guards as the other loaders; the placement matches showRewardAd's.
     */
    @Override
    public final void loadRewardAd() {
        if (!this.initialized) {
            // Deferred until the SDK finishes initializing
            this.pendingRewardLoad = true;
            return;
        }
        final Context activity = this.getActivity();
        if (activity == null) {
            return;
        }
        if (this.rewardAdReady) {
            return;
        }
        if (this.rewardAdLoading) {
            return;
        }
        final Context applicationContext = activity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String placementId;
        if (!TextUtils.isEmpty(config.supportUrl)) {
            placementId = config.supportUrl;
        } else {
            placementId = applicationContext.getString(R.string.ads_unity_reward_placement_id);
        }
        this.loadAd(placementId, new StateUpdateRunnable(this, 0), new StateUpdateRunnable(this, 2), new StateUpdateRunnable(this, 3));
    }

    /**
     * Mirror of showConnectInterstitial using config.supportEmail or the disconnect resource.
     */
    @Override
    public final void showDisconnectInterstitial(final MainActivity mainActivity, final FreeExtendTask freeExtendTask) {
        final Context applicationContext = mainActivity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String placementId;
        if (!TextUtils.isEmpty(config.supportEmail)) {
            placementId = config.supportEmail;
        } else {
            placementId = applicationContext.getString(R.string.ads_unity_interstitial_placement_id_disconnect);
        }
        if (!this.disconnectAdReady || TextUtils.isEmpty(placementId)) {
            freeExtendTask.handleAdUnavailable();
            this.loadDisconnectAd();
            return;
        }
        this.disconnectAdReady = false;
        final StateUpdateRunnable stateUpdateRunnable = new StateUpdateRunnable(this, 4);
        UnityAds.show(mainActivity, placementId, new UnityAdsShowOptions(), new UnityShowCallback(this, freeExtendTask, stateUpdateRunnable));
    }

    /**
     * activityRef is refreshed even when the load is deferred, so getActivity has a target later.
     */
    @Override
    public final void loadBanner(final Activity activity) {
        if (!this.initialized) {
            // Deferred until the SDK finishes initializing
            this.pendingBannerLoad = true;
            this.activityRef = new TaggedDelegate(activity, 28);
            return;
        }
        this.activityRef = new TaggedDelegate(activity, 28);
        final Context applicationContext = activity.getApplicationContext();
        AppConfig config = AdConfigStore.current;
        if (config == null) {
            config = new AppConfig();
        }
        String placementId;
        if (!TextUtils.isEmpty(config.privacyUrl)) {
            placementId = config.privacyUrl;
        } else {
            placementId = applicationContext.getString(R.string.ads_unity_banner_placement_id);
        }
        // A non-empty config.privacyUrl wins over the banner resource; with neither, no banner is
        // made.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        // Only one BannerView exists at a time; destroyBanner must run before a new one can be
        // built.
        if (this.bannerView != null) {
            return;
        }
        (this.bannerView = new BannerView(activity, placementId, new UnityBannerSize(320, 50))).setListener(new UnityBannerListener(this));
        this.bannerView.load();
    }

    /**
     * Null before the first initialize or loadBanner and after destroy; the target is cast to
     * Activity.
     */
    public final Activity getActivity() {
        if (this.activityRef != null) {
            return (Activity) this.activityRef.target;
        }
        return null;
    }

    /**
     * An empty placement runs none of the three runnables; otherwise onStart runs synchronously
     * before UnityAds.load, whose listener gets onLoaded and onFailed.
     */
    public final void loadAd(final String placementId, final Runnable onStart, final Runnable onLoaded, final Runnable onFailed) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        onStart.run();
        UnityAds.load(placementId, new UnityLoadListener(this, onLoaded, onFailed));
    }
}

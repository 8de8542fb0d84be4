/*
 * Runs LevelPlay ads: a banner, a rewarded ad and two interstitial slots named connect and
 * disconnect. initialize must come first; until the initialized flag is set, each load call only
 * records a pending flag and returns. Each ad slot keeps a ready flag and a loading flag, so loads
 * never overlap and a show only uses a finished load. Ad unit IDs come from the current AppConfig,
 * with string-resource fallbacks. When no ad is ready, the show methods tell the FreeExtendTask
 * and start a fresh load, and destroy resets all state so initialize can start over.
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

import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.MainActivity;

import app.prefs.AdConfigStore;

import app.prefs.AppConfig;
import app.delegate.TaggedDelegate;
import app.dispatch.BaseActivity;
import app.dispatch.FreeExtendTask;

import java.lang.ref.WeakReference;

import callbacks.RewardShowListener;

import app.callbacks.InterstitialShowListener;

public final class AdManager implements AdsController {

    /**
     * Bound to the main looper, so the init task and the delayed banner load posted through it run
     * on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Activity activity;
    /**
     * Weak, so holding the container here does not keep that view or its activity alive;
     * destroyBanner clears it.
     */
    public WeakReference containerRef;

    /**
     * Each ad slot uses the same trio: the ad object, a ready flag set once it has loaded, and a
     * loading flag that blocks a second load while one is in flight; the readiness checks need
     * both the flag and a non-null object.
     */
    public LevelPlayInterstitialAd connectInterstitial;
    public boolean connectInterstitialReady;
    public boolean connectLoading;

    public LevelPlayRewardedAd rewardedAd;
    public boolean rewardedReady;
    public boolean rewardedLoading;

    public LevelPlayInterstitialAd disconnectInterstitial;
    public boolean disconnectReady;
    public boolean disconnectLoading;

    public LevelPlayBannerAdView bannerView;
    public boolean bannerLoading;
    /**
     * Set when loadBanner is called before initialization; no load is started in that case.
     */
    public boolean bannerPending;

    /**
     * One flag per slot, recording a load request made before initialization.
     */
    public boolean pendingConnect;
    public boolean pendingRewarded;
    public boolean pendingDisconnect;

    /**
     * volatile, so a change made on one thread is seen by reads on another; initializing blocks a
     * second init while one is under way.
     */
    public volatile boolean initialized;
    public volatile boolean initializing;
    public int retryCount = 0;
    /**
     * Callback stored by initialize while initialization is not complete; destroy drops it.
     */
    public Runnable pendingAction;

    /**
     * Makes the banner the container's only child. A View can have just one parent, so the banner
     * is first detached from any current one. The container is then emptied, the banner gets full
     * width and wrap-content height, and the container is made visible.
     */
    public static void attachBanner(LevelPlayBannerAdView banner, ViewGroup container) {
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.removeAllViews();
        banner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public final void initialize(Activity context, Runnable onReady) {
        activity = context;

        AdConfigStore prefs = new AdConfigStore(context);
        AppConfig cfgEarly = AdConfigStore.e();
        // The app key is the early config's contactUrl when that is non-empty, else the string
        // resource; with neither, nothing is initialized and onReady is neither run nor stored.
        String appKey = !TextUtils.isEmpty(cfgEarly.contactUrl)
                ? cfgEarly.contactUrl
                : prefs.context.getString(R.string.ads_levelplay_app_key);

        if (TextUtils.isEmpty(appKey)) {
            retryCount = 0;
            return;
        }

        if (initialized) {
            // Posted rather than called, so onReady runs later on the main thread, not inside this
            // call.
            if (onReady != null) handler.post(onReady);
            return;
        }
        // Keep an earlier pending action when no new one is given.
        if (onReady != null) pendingAction = onReady;

        // A second call while init is running only leaves its callback in pendingAction; just one
        // init task is posted.
        if (initializing) {
            return;
        }

        // Set before posting, so calls made before the task runs stop at the check above.
        initializing = true;
        boolean debugMode = AdConfigStore.e().debugMode;
        handler.post(new LevelPlayInit(this, debugMode, context, prefs, appKey));
    }

    @Override
    public final void loadBanner(Activity activity) {
        if (!initialized) {
            bannerPending = true;
            this.activity = activity;
            return;
        }
        this.activity = activity;
        Context appCtx = activity.getApplicationContext();
        String unit;
        // With no current config a fresh AppConfig is used; the unit ID is its notes field if
        // non-empty, otherwise the banner string resource, and with neither no load happens.
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        unit = TextUtils.isEmpty(cfg.notes) ? appCtx.getString(R.string.ads_levelplay_banner_ad_unit_id) : cfg.notes;
        if (TextUtils.isEmpty(unit)) {
            return;
        }
        // An existing banner or a load in progress ends the call, which keeps at most one banner
        // load in flight.
        if (bannerView != null) {
            return;
        }
        if (bannerLoading) {
            return;
        }

        // Raised before the delayed post, so repeat calls during the wait are dropped by the check
        // above.
        bannerLoading = true;

        // The banner load starts after a delay of 3 seconds
        Runnable delayedLoad = new SdkTask(14, this, activity, unit);
        handler.postDelayed(delayedLoad, 3000L);
    }

    @Override
    public final void attachBanner(BaseActivity activity, ViewGroup container) {
        // Stored even when no banner exists yet.
        containerRef = new WeakReference(container);
        // An existing banner is placed now; otherwise a load is started and nothing is attached in
        // this call.
        if (bannerView != null) {
            attachBanner(bannerView, container);
        } else {
            loadBanner(activity);
        }
    }

    @Override
    public final void destroyBanner() {
        containerRef = null;
        if (bannerView != null) {
            // Any error from detaching or destroying is swallowed, and the field is nulled either
            // way.
            try {
                if (bannerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }
                bannerView.destroy();
            } catch (Throwable ignored) {}
            bannerView = null;
        }
    }

    @Override
    public final void loadConnectAd() {
        if (!initialized) {
            pendingConnect = true;
            return;
        }
        // The stored activity is needed for resources; the call is skipped while a loaded ad is
        // waiting or a load is running.
        if (activity == null || connectInterstitialReady || connectLoading) return;
        Context appCtx = activity.getApplicationContext();
        String unit;
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        // The unit ID is the config's region field when non-empty, else the connect string
        // resource.
        unit = TextUtils.isEmpty(cfg.region) ? appCtx.getString(R.string.ads_levelplay_interstitial_connect_ad_unit_id) : cfg.region;
        if (TextUtils.isEmpty(unit)) return;

        // A new ad object is made for each load, and the flag is raised before loadAd so
        // overlapping calls return early.
        connectLoading = true;
        connectInterstitial = new LevelPlayInterstitialAd(unit);
        connectInterstitial.setListener(new TaggedDelegate(this, 27));
        connectInterstitial.loadAd();
    }

    @Override
    public final boolean isConnectAdReady() {
        return connectInterstitialReady && connectInterstitial != null;
    }

    @Override
    public final void showConnectInterstitial(MainActivity activity, FreeExtendTask callback) {
        // Read once into a local, so the checks and showAd use the same object.
        LevelPlayInterstitialAd interstitial = connectInterstitial;
        if (interstitial == null || !isConnectAdReady()) {
            // Tell the caller that no ad will be shown, then load a new one
            callback.handleAdUnavailable();
            loadConnectAd();
            return;
        }
        // Cleared before showing, so a second call cannot show the same loaded ad twice; the load
        // listener is replaced by an InterstitialShowListener that is given the callback.
        connectInterstitialReady = false;
        interstitial.setListener(new InterstitialShowListener(this, false, callback, 3));
        interstitial.showAd(activity);
    }

    @Override
    public final void loadRewardAd() {
        if (!initialized) {
            pendingRewarded = true;
            return;
        }
        // Same guards as loadConnectAd; the unit ID is the config's tag field, else the reward
        // string resource.
        if (activity == null || rewardedReady || rewardedLoading) return;
        Context appCtx = activity.getApplicationContext();
        String unit;
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        unit = TextUtils.isEmpty(cfg.tag) ? appCtx.getString(R.string.ads_levelplay_reward_ad_unit_id) : cfg.tag;
        if (TextUtils.isEmpty(unit)) return;

        // The flag is raised before loadAd; RewardedListener lowers it when the load succeeds or
        // fails.
        rewardedLoading = true;
        rewardedAd = new LevelPlayRewardedAd(unit);
        rewardedAd.setListener(new RewardedListener(this));
        rewardedAd.loadAd();
    }

    @Override
    public final boolean hasRewarded() {
        return rewardedReady && rewardedAd != null;
    }

    @Override
    public final void showRewardAd(MainActivity activity, FreeExtendTask callback) {
        LevelPlayRewardedAd ad = rewardedAd;
        if (ad == null || !hasRewarded()) {
            callback.handleAdUnavailable();
            loadRewardAd();
            return;
        }
        // Ready is cleared before showing, as with the interstitials. The reward state is handed
        // over as a one-element array starting at false, so code holding the array can change the
        // value in place.
        rewardedReady = false;
        boolean rewarded = false;
        boolean[] flag = {rewarded};
        ad.setListener(new RewardShowListener(this, callback, flag));
        ad.showAd(activity);
    }

    @Override
    public final void loadDisconnectAd() {
        if (!initialized) {
            pendingDisconnect = true;
            return;
        }
        // Same pattern as loadConnectAd, with the unit ID taken from the config's locale field.
        if (activity == null || disconnectReady || disconnectLoading) return;
        Context appCtx = activity.getApplicationContext();
        String unit;
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        unit = TextUtils.isEmpty(cfg.locale) ? appCtx.getString(R.string.ads_levelplay_interstitial_disconnect_ad_unit_id) : cfg.locale;
        if (TextUtils.isEmpty(unit)) return;

        disconnectLoading = true;
        disconnectInterstitial = new LevelPlayInterstitialAd(unit);
        disconnectInterstitial.setListener(new LevelPlayCallbacks(this));
        disconnectInterstitial.loadAd();
    }

    @Override
    public final boolean isDisconnectAdReady() {
        return disconnectReady && disconnectInterstitial != null;
    }

    @Override
    public final void showDisconnectInterstitial(MainActivity activity, FreeExtendTask callback) {
        LevelPlayInterstitialAd interstitial = disconnectInterstitial;
        if (interstitial == null || !isDisconnectAdReady()) {
            callback.handleAdUnavailable();
            loadDisconnectAd();
            return;
        }
        // Cleared before showing so this loaded ad cannot be shown twice.
        disconnectReady = false;
        interstitial.setListener(new InterstitialShowListener(this, false, callback, 4));
        interstitial.showAd(activity);
    }

    @Override
    public final void destroy() {
        // Destroys the banner, drops the ad objects and clears every ready, loading, pending and
        // init flag, so the next initialize call starts a new init.
        destroyBanner();
        connectInterstitial = null;
        disconnectInterstitial = null;
        rewardedAd = null;
        connectInterstitialReady = false;
        disconnectReady = false;
        rewardedReady = false;
        connectLoading = false;
        disconnectLoading = false;
        rewardedLoading = false;
        bannerLoading = false;
        bannerPending = false;
        pendingConnect = false;
        pendingDisconnect = false;
        pendingRewarded = false;
        initialized = false;
        initializing = false;
        retryCount = 0;
        pendingAction = null;
        activity = null;
    }
}

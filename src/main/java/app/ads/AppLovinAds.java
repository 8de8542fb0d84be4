/*
 * Implements the AdsController contract with AppLovin MAX. initialize posts an SDK start task to
 * the main thread. The connect and disconnect interstitials, the rewarded ad and the banner each
 * load through their own helper or listener. Loads asked for before sdkInitialized is set are only
 * flagged: bannerPending here, loadPending in the helpers. The activity field and mainHandler are
 * shared with those helpers, and destroy cancels every posted task and resets this state so the
 * object can be initialized again.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zuri.vpn.R;

import f0.ColorResolver;

import hyper.rex.vultravpn.ui.MainActivity;

import java.lang.ref.WeakReference;

import app.prefs.AdConfigStore;
import app.prefs.AppConfig;
import app.dispatch.BaseActivity;
import app.dispatch.FreeExtendTask;

public final class AppLovinAds implements AdsController {
    /**
     * Both interstitials use the same helper type and are told apart only by the string given to
     * each.
     */
    public final AppLovinInterstitial connectAd = new AppLovinInterstitial(this, "connect");
    public final AppLovinInterstitial disconnectAd = new AppLovinInterstitial(this, "disconnect");
    public final RewardedAdListener rewardedListener = new RewardedAdListener(this);
    public final BannerAdListener bannerListener = new BannerAdListener();

    /**
     * Volatile, so a write on one thread is seen by reads on others. initializing stops a second
     * start task from being posted while one is in flight.
     */
    public volatile boolean sdkInitialized;
    public volatile boolean initializing;
    public int initRetries;

    public Activity activity;

    public MaxAdView bannerView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean bannerPending;

    /**
     * A view may have only one parent, so the banner is first detached from any current one. The
     * container is then emptied so it holds only this banner, and made visible.
     */
    public static void placeBanner(MaxAdView banner, ViewGroup container) {
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.removeAllViews();
        banner.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
    }

    public Runnable pendingInit;

    @Override
    public void initialize(Activity activity, Runnable callback) {
        this.activity = activity;
        Context ctx = activity.getApplicationContext();
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        // A non-empty config source overrides the bundled key. With no key at all, initialization
        // stops here and the callback is never run.
        String sdkKey = !TextUtils.isEmpty(cfg.source) ? cfg.source : ctx.getString(R.string.ads_applovin_sdk_key);
        if (TextUtils.isEmpty(sdkKey)) {
            initRetries = 0;
            return;
        }

        // Once started, the callback is posted rather than called, so it runs on the main thread.
        if (sdkInitialized) {
            if (callback != null) {
                mainHandler.post(callback);
            }
            return;
        }
        // Only the latest callback is kept, and an earlier one still waiting is replaced. A call
        // made while a start is in progress only records its callback.
        if (callback != null) {
            pendingInit = callback;
        }
        if (initializing) {
            return;
        }
        initializing = true;

        mainHandler.post(new SdkTask(13, this, activity, sdkKey));
    }

    @Override
    public void loadConnectAd() {
        connectAd.load();
    }

    @Override
    public void loadDisconnectAd() {
        disconnectAd.load();
    }

    @Override
    public void loadRewardAd() {
        rewardedListener.loadRewardedAd();
    }

    @Override
    public void loadBanner(Activity activity) {
        this.activity = activity;
        // Before SDK start only bannerPending is set and nothing is built.
        if (!sdkInitialized) {
            bannerPending = true;
            return;
        }

        // At most one banner exists; attachBanner moves an existing one instead of building
        // another.
        if (bannerView != null) return;

        Context ctx = activity.getApplicationContext();
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        // A non-empty config campaign overrides the bundled banner unit id, and an empty result
        // means no banner.
        String adUnitId = !TextUtils.isEmpty(cfg.campaign) ? cfg.campaign : ctx.getString(R.string.ads_applovin_banner_ad_unit_id);
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        try {
            MaxAdView view = new MaxAdView(adUnitId, activity);
            // Banner height is 90dp on tablets and 50dp otherwise, converted to pixels for this
            // screen.
            int heightDp = AppLovinSdkUtils.isTablet(activity) ? 90 : 50;
            int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
            view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx
            ));

            // Match the theme's background colour, falling back to black
            int bg;
            try {
                TypedValue tv = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
                    // A resolved attribute either points at a colour resource, which must be
                    // looked up, or carries the colour inline in data.
                    bg = tv.resourceId != 0 ? ColorResolver.getColor(activity, tv.resourceId) : tv.data;
                } else {
                    bg = Color.BLACK;
                }
            } catch (Throwable ignored) {
                bg = Color.BLACK;
            }
            view.setBackgroundColor(bg);

            view.setListener(bannerListener);
            bannerView = view;
        } catch (Throwable t) {
            t.getMessage();
            return;
        }

        // The container is held weakly. If it is gone or not attached, the banner still loads and
        // is placed on the next attachBanner.
        ViewGroup container = bannerContainer != null ? bannerContainer.get() : null;
        if (container != null && container.isAttachedToWindow()) {
            placeBanner(bannerView, container);
        }
        bannerView.loadAd();
    }

    @Override
    public void showConnectInterstitial(MainActivity activity, FreeExtendTask callback) {
        // When the ad is not ready, the caller hears at once that no ad is available and a reload
        // starts for next time. When it is ready, the callback is stored on the helper before
        // showAd so its listener can answer it.
        MaxInterstitialAd ad = (MaxInterstitialAd) connectAd.ad;
        if (ad != null && ad.isReady()) {
            connectAd.callback = callback;
            ad.showAd(activity);
        } else {
            callback.handleAdUnavailable();
            connectAd.load();
        }
    }

    @Override
    public void showDisconnectInterstitial(MainActivity activity, FreeExtendTask callback) {
        MaxInterstitialAd ad = (MaxInterstitialAd) disconnectAd.ad;
        if (ad != null && ad.isReady()) {
            disconnectAd.callback = callback;
            ad.showAd(activity);
        } else {
            callback.handleAdUnavailable();
            disconnectAd.load();
        }
    }

    @Override
    public void showRewardAd(MainActivity activity, FreeExtendTask callback) {
        MaxRewardedAd ad = rewardedListener.rewardedAd;
        if (ad != null && ad.isReady()) {
            // Cleared so a reward from an earlier showing cannot carry over to this one.
            rewardedListener.pendingCallback = callback;
            rewardedListener.rewardGranted = false;
            ad.showAd(activity);
        } else {
            callback.handleAdUnavailable();
            rewardedListener.loadRewardedAd();
        }
    }

    @Override
    public boolean isConnectAdReady() {
        MaxInterstitialAd ad = (MaxInterstitialAd) connectAd.ad;
        return ad != null && ad.isReady();
    }

    @Override
    public boolean isDisconnectAdReady() {
        MaxInterstitialAd ad = (MaxInterstitialAd) disconnectAd.ad;
        return ad != null && ad.isReady();
    }

    @Override
    public boolean hasRewarded() {
        MaxRewardedAd ad = rewardedListener.rewardedAd;
        return ad != null && ad.isReady();
    }

    /**
     * Weak, so this provider does not keep a closed screen's banner slot alive.
     */
    public WeakReference<ViewGroup> bannerContainer;

    @Override
    public void attachBanner(BaseActivity activity, ViewGroup container) {
        bannerContainer = new WeakReference<>(container);
        if (bannerView == null) {
            loadBanner(activity);
        } else {
            placeBanner(bannerView, container);
        }
    }

    @Override
    public void destroyBanner() {
        bannerContainer = null;
        MaxAdView banner = bannerView;
        // Cleared before destroying, so even if destroy throws the next load builds a new banner.
        bannerView = null;
        if (banner != null) {
            try {
                if (banner.getParent() instanceof ViewGroup) {
                    ((ViewGroup) banner.getParent()).removeView(banner);
                }
                banner.destroy();
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void destroy() {
        // Cancels every task posted on this handler, including the SDK start task and rewarded
        // retries, so none run against torn-down state.
        mainHandler.removeCallbacksAndMessages(null);
        destroyBanner();

        AppLovinInterstitial connect = connectAd;
        MaxInterstitialAd connectInterAd = (MaxInterstitialAd) connect.ad;
        connect.ad = null;
        connect.callback = null;
        connect.loadPending = false;
        connect.retryCount = 0;
        if (connectInterAd != null) {
            try {
                // The listener is removed before destroy so no further events reach the helper.
                // Failures are ignored so teardown goes on.
                connectInterAd.setListener(null);
                connectInterAd.destroy();
            } catch (Throwable ignored) {}
        }

        AppLovinInterstitial disconnect = disconnectAd;
        MaxInterstitialAd disconnectInterAd = (MaxInterstitialAd) disconnect.ad;
        disconnect.ad = null;
        disconnect.callback = null;
        disconnect.loadPending = false;
        disconnect.retryCount = 0;
        if (disconnectInterAd != null) {
            try {
                disconnectInterAd.setListener(null);
                disconnectInterAd.destroy();
            } catch (Throwable ignored) {}
        }

        RewardedAdListener rewarded = rewardedListener;
        MaxRewardedAd rewardAd = rewarded.rewardedAd;
        rewarded.rewardedAd = null;
        rewarded.pendingCallback = null;
        rewarded.loadPending = false;
        rewarded.rewardGranted = false;
        rewarded.retryCount = 0;
        if (rewardAd != null) {
            try {
                rewardAd.setListener(null);
                rewardAd.destroy();
            } catch (Throwable ignored) {}
        }

        // Resetting these lets a later initialize start the SDK again instead of returning early.
        bannerPending = false;
        sdkInitialized = false;
        initializing = false;
        initRetries = 0;
        pendingInit = null;
        activity = null;
    }
}

/*
 * StartApp SDK implementation of AdsController. It owns three full-screen ad slots (connect and
 * disconnect interstitials and a rewarded ad) and one banner, with work driven through a
 * main-thread Handler. initialize resolves an app id and posts one SdkTask; a banner asked for
 * before sdkInitialized is set is only noted in pendingBanner. Each show call gives its slot the
 * FreeExtendTask callback, or reports the ad unavailable and starts a load. destroy cancels posted
 * work and resets every slot and flag so initialize can start again.
 */
package app.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.prefs.AdConfigStore;

import app.dispatch.BaseActivity;
import app.dispatch.FreeExtendTask;
import app.listeners.BannerEventListener;

import com.startapp.sdk.ads.banner.Banner;
import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.MainActivity;

import java.lang.ref.WeakReference;

public final class StartAppAdManager implements AdsController {
    /**
     * Init callbacks and the SdkTask are posted here, and destroy removes whatever is still
     * queued.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StartAppInterstitial connectAd = new StartAppInterstitial(this, "connect");
    public final StartAppInterstitial disconnectAd = new StartAppInterstitial(this, "disconnect");
    public final StartAppRewardedLoader rewardedAd = new StartAppRewardedLoader(this);
    public Activity activity;

    public volatile boolean sdkInitialized = false;
    public volatile boolean initInProgress = false;
    public int retryCount = 0;
    public Runnable pendingInit;
    public Banner banner;
    public boolean pendingBanner = false;
    /**
     * Held weakly so this manager does not keep a destroyed screen's layout in memory.
     */
    public WeakReference<ViewGroup> bannerContainer;

    /**
     * Moves the banner into container. It is detached from any old parent first, because a View can have
     * only one parent and addView would throw otherwise. container is then cleared, so the banner is its
     * only child, full width with wrapped height.
     */
    public static void addBannerTo(Banner banner, ViewGroup container) {
        if (banner.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) banner.getParent();
            parent.removeView(banner);
        }
        container.removeAllViews();
        banner.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadConnectAd() {
        connectAd.load();
    }

    @Override
    public void loadBanner(Activity activity) {
        this.activity = activity;
        if (!sdkInitialized) {
            // Banner is created once initialization has completed
            pendingBanner = true;
            return;
        }
        if (banner == null) {
            // If creation fails, banner stays null, so the next loadBanner or attachBanner tries
            // again.
            try {
                Banner created = new Banner(activity);
                created.setBannerListener(new BannerEventListener());
                banner = created;
            } catch (Throwable e) {
                e.getMessage();
                return;
            }
            if (bannerContainer != null) {
                ViewGroup container = bannerContainer.get();
                // A container that was collected or is off the window is skipped; a later
                // attachBanner call places the banner.
                if (container != null && container.isAttachedToWindow()) addBannerTo(banner, container);
            }
        }
    }

    @Override
    public void attachBanner(BaseActivity activity, ViewGroup container) {
        // Stored before loadBanner runs so a banner created there can find this container.
        bannerContainer = new WeakReference<>(container);
        if (banner == null) {
            loadBanner(activity);
            return;
        }
        addBannerTo(banner, container);
    }

    @Override
    public void loadRewardAd() {
        rewardedAd.load();
    }

    @Override
    public void loadDisconnectAd() {
        disconnectAd.load();
    }

    @Override
    public boolean isConnectAdReady() {
        // Ready means both the loaded flag and a held ad object; destroy clears both.
        return connectAd.loaded && connectAd.ad != null;
    }

    @Override
    public boolean isDisconnectAdReady() {
        return disconnectAd.loaded && disconnectAd.ad != null;
    }

    @Override
    public boolean hasRewarded() {
        return rewardedAd.loaded && rewardedAd.ad != null;
    }

    @Override
    public void initialize(Activity activity, final Runnable callback) {
        this.activity = activity;
        AdConfigStore settings = new AdConfigStore(activity);
        // The id comes from AdConfigStore.e().buildId, falling back to the app string resource.
        // With neither, initialize returns without ever running callback.
        String id = AdConfigStore.e().buildId;
        if (TextUtils.isEmpty(id)) id = settings.context.getString(R.string.ads_startio_app_id);
        if (TextUtils.isEmpty(id)) {
            retryCount = 0;
            return;
        }

        if (sdkInitialized) {
            // When already initialized, callback is posted to run later on the main thread, not
            // called directly.
            if (callback != null) mainHandler.post(callback);
            return;
        }

        // Only the latest non-null callback is kept; a call made while init is running replaces an
        // earlier one.
        if (callback != null) pendingInit = callback;

        if (initInProgress) {
            return;
        }

        // Set before posting, so a second call made before SdkTask runs returns early instead of
        // posting another.
        initInProgress = true;
        mainHandler.post(new SdkTask(this, activity, settings, id));
    }

    @Override
    public void showConnectInterstitial(final MainActivity activity, final FreeExtendTask callback) {
        if (!connectAd.loaded || connectAd.ad == null) {
            // With no ad ready, the caller is told at once and a load starts for the next attempt.
            callback.handleAdUnavailable();
            connectAd.load();
            return;
        }
        connectAd.callback = callback;
        connectAd.ad.showAd(connectAd);
    }

    @Override
    public void showDisconnectInterstitial(final MainActivity activity, final FreeExtendTask callback) {
        if (!disconnectAd.loaded || disconnectAd.ad == null) {
            callback.handleAdUnavailable();
            disconnectAd.load();
            return;
        }
        disconnectAd.callback = callback;
        disconnectAd.ad.showAd(disconnectAd);
    }

    @Override
    public void showRewardAd(final MainActivity activity, final FreeExtendTask callback) {
        if (!rewardedAd.loaded || rewardedAd.ad == null) {
            callback.handleAdUnavailable();
            rewardedAd.load();
            return;
        }
        rewardedAd.callback = callback;
        // Cleared before each show so only this showing can set it.
        rewardedAd.rewardEarned = false;
        rewardedAd.ad.setVideoListener(rewardedAd);
        rewardedAd.ad.showAd(rewardedAd);
    }

    @Override
    public void destroyBanner() {
        // References are dropped before removal, so the manager lets go of the banner even if
        // detaching it throws.
        bannerContainer = null;
        View view = banner;
        banner = null;
        if (view != null) {
            try {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } catch (Throwable t) {}
        }
    }

    @Override
    public void destroy() {
        // Clearing the queue first stops a pending SdkTask or init callback from running after the
        // reset.
        mainHandler.removeCallbacksAndMessages(null);
        destroyBanner();
        connectAd.ad = null;
        connectAd.callback = null;
        connectAd.loading = false;
        connectAd.loaded = false;
        connectAd.retryCount = 0;
        disconnectAd.ad = null;
        disconnectAd.callback = null;
        disconnectAd.loading = false;
        disconnectAd.loaded = false;
        disconnectAd.retryCount = 0;
        rewardedAd.ad = null;
        rewardedAd.callback = null;
        rewardedAd.loading = false;
        rewardedAd.loaded = false;
        rewardedAd.rewardEarned = false;
        rewardedAd.retryCount = 0;
        pendingBanner = false;
        // With both flags false, the next initialize posts a fresh SdkTask.
        sdkInitialized = false;
        initInProgress = false;
        retryCount = 0;
        pendingInit = null;
        activity = null;
    }
}

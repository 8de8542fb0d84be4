/*
 * Picks the ad network from the stored config and drives it as one shared instance. With a
 * mediation network, initAds builds the matching AdsController and waits for its initialize
 * callback, then dispatchLifecycle preloads ads as the config flags allow. Without one, banners go
 * through the AdMob view and AdMobManager. Banner attachment and preloading do nothing until
 * adsInitialized is set, so initAds must run first.
 */
package app.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import app.prefs.AppConfig;
import app.prefs.AdConfigStore;
import checks.ActivityChecks;
import app.dispatch.BaseActivity;

public final class AdController {
    public static final AdController instance = new AdController();

    /**
     * Set only by the provider's initialize callback and cleared before each new initialization.
     */
    public boolean adsInitialized;
    public AdsController adProvider;
    public String adNetwork;

    /**
     * With mediation off this returns without running onReady. With a provider already
     * initialized, ads are preloaded again and onReady runs on the calling thread; otherwise
     * onReady waits for the provider's callback.
     */
    public final void initAds(Activity context, boolean includeRewarded, Runnable onReady) {
        if (!isAdsEnabled(context)) {
            return;
        }
        if (adsInitialized && adProvider != null) {
            dispatchLifecycle(context, includeRewarded);
            onReady.run();
            return;
        }
        context.getApplicationContext();
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        // A fresh provider is created on every (re)initialisation
        if (adProvider != null) {
            adProvider.destroy();
            adProvider = null;
        }
        if (adProvider == null) {
            adProvider = createProvider(cfg);
        }
        // Cleared before initialize so nothing uses the new provider until its callback arrives.
        adsInitialized = false;
        adProvider.initialize(context, () -> {
            adsInitialized = true;
            dispatchLifecycle(context, includeRewarded);
            onReady.run();
        });
    }

    /**
     * Does nothing before initialization. The config is reread for each ad type. Both
     * interstitials share the showInterstitials flag, and the rewarded ad loads only when the
     * caller asks and showRewarded is set.
     */
    public final void dispatchLifecycle(Activity context, boolean loadRewarded) {
        AdsController provider = adProvider;
        if (provider == null || !adsInitialized) return;
        context.getApplicationContext();
        AppConfig bannerCfg = AdConfigStore.e();
        if (bannerCfg.enabled && bannerCfg.showBanners) {
            provider.loadBanner(context);
        }
        AppConfig connectCfg = AdConfigStore.e();
        if (connectCfg.enabled && connectCfg.showInterstitials) {
            provider.loadConnectAd();
        }
        AppConfig disconnectCfg = AdConfigStore.e();
        if (disconnectCfg.enabled && disconnectCfg.showInterstitials) {
            provider.loadDisconnectAd();
        }
        if (loadRewarded) {
            AppConfig rewardedCfg = AdConfigStore.e();
            if (rewardedCfg.enabled && rewardedCfg.showRewarded) {
                provider.loadRewardAd();
            }
        }
    }

    /**
     * Matching ignores case. A null, unknown or "unity" value all give UnityAdsManager, since
     * equalsIgnoreCase returns false for null. Example: "AppLovin" gives AppLovinAds.
     */
    public static AdsController createProvider(AppConfig config) {
        if ("levelplay".equalsIgnoreCase(config.provider)) {
            return new AdManager();
        } else if ("applovin".equalsIgnoreCase(config.provider)) {
            return new AppLovinAds();
        } else if ("startio".equalsIgnoreCase(config.provider)) {
            return new StartAppAdManager();
        } else if ("unity".equalsIgnoreCase(config.provider)) {
            return new UnityAdsManager();
        } else {
            return new UnityAdsManager();
        }
    }

    /**
     * Without mediation, the AdMob view is shown only when the activity allows ads, AdMob banners
     * are enabled and the config enables banners. A preloaded banner is reused when the SDK and
     * banner are both ready; otherwise a new one is requested. A failed check hides the view.
     */
    public final void showBanner(BaseActivity activity, AdView adView) {
        if (isAdsEnabled(activity)) {
            loadBanner(activity, adView);
            return;
        }
        if (adView != null) {
            if (ActivityChecks.shouldShowAds(activity) && AdMobManager.isBannerEnabled(activity)) {
                activity.getApplicationContext();
                AppConfig cfg = AdConfigStore.current;
                if (cfg == null) cfg = new AppConfig();
                if (cfg.enabled && cfg.showBanners) {
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                    if (AdMobManager.mobileAdsReady && AdMobManager.bannerReady) {
                        if (!AdMobManager.canShowBanner(activity)) {
                            return;
                        }
                        AdMobManager.showLoadedBanner(activity, adView);
                        return;
                    }
                    AdMobManager.showBanner(activity, adView);
                    return;
                }
            }
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * On the AdMob path, children other than the AdMob view are removed before the banner is
     * requested. When the gates fail, the view is hidden and those children are still removed.
     */
    public final void loadBanner(BaseActivity activity, AdView adView) {
        if (ActivityChecks.shouldShowAds(activity)) {
            activity.getApplicationContext();
            AppConfig cfg = AdConfigStore.current;
            if (cfg == null) cfg = new AppConfig();
            if (cfg.enabled && cfg.showBanners) {
                // Mediation networks hide the AdMob view and place their own banner in its parent
                if (isAdsEnabled(activity)) {
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    // Before initialization the AdMob view stays hidden and no mediation banner is
                    // attached.
                    if (adsInitialized && adProvider != null) {
                        ViewGroup container = getAdContainer(adView);
                        if (container != null) {
                            adProvider.attachBanner(activity, container);
                        }
                    }
                    return;
                }
                removeNonAdChildren(adView);
                AdMobManager.showBanner(activity, adView);
                return;
            }
        }
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        removeNonAdChildren(adView);
    }


    /**
     * Walks from the last child down so a removal does not shift indices still to visit. Example:
     * children [AdView, other] remove index 1 and keep index 0.
     */
    public static void removeNonAdChildren(AdView adView) {
        ViewGroup container = getAdContainer(adView);
        if (container != null) {
            for (int k = container.getChildCount() - 1; k >= 0; k--) {
                if (!(container.getChildAt(k) instanceof com.google.android.gms.ads.AdView)) {
                    container.removeViewAt(k);
                }
            }
        }
    }

    /**
     * Returns the parent when it is any ViewGroup, FrameLayout included, and null for a null view
     * or a non-ViewGroup parent.
     */
    public static ViewGroup getAdContainer(AdView adView) {
        if (adView == null) return null;
        View parent = (View) adView.getParent();
        return parent instanceof FrameLayout
            ? (FrameLayout) parent
            : parent instanceof ViewGroup ? (ViewGroup) parent : null;
    }

    /**
     * A missing stored config falls back to a default AppConfig, whose isMediationProvider answer
     * decides.
     */
    public static boolean isAdsEnabled(Activity activity) {
        activity.getApplicationContext();
        AppConfig cfg = AdConfigStore.current;
        return (cfg == null ? new AppConfig() : cfg).isMediationProvider();
    }
}

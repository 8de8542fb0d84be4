package app.ads;

import com.google.android.gms.ads.AdView;

import app.dispatch.BaseActivity;

/**
 * Action 1 shows the banner again once the network is back; action 2 loads it once MobileAds has
 * initialised, unless the screen is closing.
 */
public final class BannerRunnable implements Runnable {
    public final BaseActivity activity;
    public final AdView adView;
    public final int action;

    public BannerRunnable(BaseActivity activity, AdView adView, int action) {
        this.activity = activity;
        this.adView = adView;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 1) {
            AdMobManager.showBanner(activity, adView);
        } else if (!activity.isFinishing()) {
            AdMobManager.loadBanner(activity, adView);
        }
    }
}

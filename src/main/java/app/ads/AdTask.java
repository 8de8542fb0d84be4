/*
 * Deferred ad step for a BaseActivity, queued by ActivityActionRunnable through
 * AdMobManager.whenConsentReady. Code 0 treats payload as an UpdateCheckListener and starts Mobile
 * Ads init, with an ActivityActionRunnable as the follow-up. Other codes treat payload as an
 * AdView and either prepare the banner or hide it when ads can't be requested.
 */
package app.ads;

import android.view.View;

import com.google.android.gms.ads.AdView;

import app.dispatch.BaseActivity;
import app.dispatch.UpdateCheckListener;

import hyper.rex.vultravpn.ui.MainActivity;

public final class AdTask {
    public final int action;
    public final BaseActivity activity;
    public final Object payload;

    public AdTask(BaseActivity activity, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    public void run() {
        switch (action) {
            case 0: {
                // Code 0 needs activity to be a MainActivity; any other type fails this cast.
                MainActivity act = (MainActivity) activity;
                UpdateCheckListener cb = (UpdateCheckListener) payload;
                if (AdMobManager.canRequestAds(act)) {
                    AdMobManager.initMobileAds(act, new ActivityActionRunnable(0, act, cb));
                }
                return;
            }
            default: {
                AdView adView = (AdView) payload;
                BaseActivity act = activity;
                if (!AdMobManager.canRequestAds(act)) {
                    // A null adView is allowed here; otherwise the view is hidden so no empty
                    // banner space stays on screen.
                    if (adView != null) adView.setVisibility(View.GONE);
                } else {
                    AdMobManager.prepareBanner(act, adView);
                }
            }
        }
    }
}

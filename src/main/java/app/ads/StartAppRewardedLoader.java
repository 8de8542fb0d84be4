package app.ads;

import android.app.Activity;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

import app.dispatch.FreeExtendTask;
import compat.TaskRunnable;

/**
 * The Start.io rewarded video of StartAppAdManager. A completed video earns the reward, which is
 * handed to the waiting task when the ad closes; load failures back off like the interstitials.
 */
public final class StartAppRewardedLoader implements AdEventListener, AdDisplayListener, VideoListener {
    public final StartAppAdManager manager;
    public StartAppAd ad;
    public FreeExtendTask callback;
    public boolean loaded;
    // Also set for a load requested before the SDK was ready; the init replays it.
    public boolean loading;
    public boolean rewardEarned;
    public int retryCount;

    public StartAppRewardedLoader(StartAppAdManager manager) {
        this.manager = manager;
    }

    public final void load() {
        if (!manager.sdkInitialized) {
            loading = true;
            return;
        }
        if (loaded || (loading && ad != null)) return;
        Activity activity = manager.activity;
        if (activity == null) return;
        if (ad == null) ad = new StartAppAd(activity);
        loading = true;
        ad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, this);
    }

    @Override
    public void onReceiveAd(Ad received) {
        loading = false;
        loaded = true;
        retryCount = 0;
    }

    @Override
    public void onFailedToReceiveAd(Ad received) {
        loaded = false;
        int exp = Math.min(6, Math.max(1, ++retryCount));
        long delay = (long) (Math.pow(2.0, exp) * 1000.0);
        manager.mainHandler.postDelayed(new TaskRunnable(this, 22), delay);
    }

    @Override
    public void onVideoCompleted() {
        rewardEarned = true;
    }

    @Override
    public void adDisplayed(Ad shown) {
        loaded = false;
    }

    // The task and the reward flag are taken and cleared before posting; then the next ad loads.
    @Override
    public void adHidden(Ad shown) {
        loaded = false;
        FreeExtendTask cb = callback;
        callback = null;
        boolean earned = rewardEarned;
        rewardEarned = false;
        if (cb != null) manager.mainHandler.post(new RewardCallbackRunnable(earned, cb, 1));
        load();
    }

    @Override
    public void adNotDisplayed(Ad shown) {
        loaded = false;
        FreeExtendTask cb = callback;
        callback = null;
        if (cb != null) manager.mainHandler.post(new AdCallbackRunnable(cb, "not displayed"));
        load();
    }

    @Override
    public void adClicked(Ad shown) {
    }
}

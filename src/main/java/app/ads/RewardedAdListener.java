/*
 * Loads and tracks the single AppLovin rewarded ad for AppLovinAds and turns its events into
 * FreeExtendTask calls. showRewardAd stores pendingCallback and clears rewardGranted, and
 * onUserRewarded sets rewardGranted. onAdHidden or onAdDisplayFailed then takes and clears the
 * callback, posts the outcome to the main handler and starts the next load.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.zuri.vpn.R;

import app.prefs.AdConfigStore;
import app.prefs.AppConfig;
import app.dispatch.FreeExtendTask;

public final class RewardedAdListener implements MaxRewardedAdListener {
    public MaxRewardedAd rewardedAd;
    public FreeExtendTask pendingCallback;
    public boolean loadPending;
    public boolean rewardGranted;
    public int retryCount;

    public final AppLovinAds owner;

    public RewardedAdListener(AppLovinAds owner) {
        this.owner = owner;
    }

    /**
     * Before SDK start only loadPending is set. The ad object is created once and reused. A load
     * starts only when no ad is ready, so repeated calls do not stack loads.
     */
    public final void loadRewardedAd() {
        if (!owner.sdkInitialized) {
            loadPending = true;
            return;
        }
        Activity activity = owner.activity;
        if (activity == null) return;
        Context applicationContext = activity.getApplicationContext();
        AppConfig cfg = AdConfigStore.current;
        if (cfg == null) cfg = new AppConfig();
        String adUnitId = !TextUtils.isEmpty(cfg.sessionId) ? cfg.sessionId : applicationContext.getString(R.string.ads_applovin_reward_ad_unit_id);
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            rewardedAd.setListener(this);
        }
        if (!rewardedAd.isReady()) {
            rewardedAd.loadAd();
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        retryCount = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Exponential backoff: 2s, 4s, ... capped at 64s
        int exp = Math.min(6, Math.max(1, ++retryCount));
        // retryCount grows first and is then clamped to 1..6. The first failure waits 2000 ms, the
        // third 8000 ms, and the sixth and later 64000 ms. onAdLoaded resets the count.
        long delay = (long) (Math.pow(2.0, exp) * 1000.0);
        error.getMessage();
        owner.mainHandler.postDelayed(this::loadRewardedAd, delay);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        FreeExtendTask cb = pendingCallback;
        if (cb != null) {
            // Variant 1 of AdCallbackRunnable does nothing, so the callback stays waiting for hide
            // or display failure.
            owner.mainHandler.post(new AdCallbackRunnable(cb, 1));
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {}

    @Override
    public void onAdHidden(MaxAd ad) {
        FreeExtendTask cb = pendingCallback;
        pendingCallback = null;
        // Both fields are read and cleared before posting, so a later showing starts fresh.
        boolean rewarded = rewardGranted;
        rewardGranted = false;
        if (cb != null) owner.mainHandler.post(new RewardCallbackRunnable(rewarded, cb, 0));
        loadRewardedAd();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        FreeExtendTask cb = pendingCallback;
        pendingCallback = null;
        String msg = error.getMessage();
        // The String constructor selects the unavailable variant, so the task learns no ad was
        // shown.
        if (cb != null) owner.mainHandler.post(new AdCallbackRunnable(cb, msg));
        loadRewardedAd();
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        rewardGranted = true;
        reward.getAmount();
        reward.getLabel();
    }
}

package callbacks;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import app.ads.AdCallbackRunnable;
import app.ads.AdManager;
import app.ads.RewardCallbackRunnable;
import app.dispatch.FreeExtendTask;

/**
 * Listener of a shown LevelPlay rewarded ad. The reward is noted in the shared flag and handed to
 * the task when the ad closes; a failed show reports the ad unavailable. Either way the next ad
 * loads.
 */
public final class RewardShowListener implements LevelPlayRewardedAdListener {
    public final AdManager owner;
    public final FreeExtendTask callback;
    public final boolean[] rewarded;

    public RewardShowListener(AdManager owner, FreeExtendTask callback, boolean[] rewarded) {
        this.owner = owner;
        this.callback = callback;
        this.rewarded = rewarded;
    }

    @Override
    public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
        rewarded[0] = true;
    }

    @Override
    public void onAdClosed(LevelPlayAdInfo adInfo) {
        owner.handler.post(new RewardCallbackRunnable(rewarded[0], callback, 1));
        owner.loadRewardAd();
    }

    @Override
    public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
        owner.handler.post(new AdCallbackRunnable(callback, "display failed"));
        owner.loadRewardAd();
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo adInfo) {
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError error) {
    }

    @Override
    public void onAdDisplayed(LevelPlayAdInfo adInfo) {
    }

    @Override
    public void onAdClicked(LevelPlayAdInfo adInfo) {
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
    }
}

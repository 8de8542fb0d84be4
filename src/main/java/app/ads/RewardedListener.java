/*
 * Listens to the rewarded ad's load phase and only updates the owning AdManager's rewarded flags.
 * Every display callback is left empty, because showRewardAd swaps in a RewardShowListener before
 * showing.
 */
package app.ads;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.Objects;

public final class RewardedListener implements LevelPlayRewardedAdListener {

    public final AdManager owner;

    public RewardedListener(AdManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo) {
        AdManager adManager = owner;
        adManager.rewardedLoading = false;
        adManager.rewardedReady = true;
    }

    @Override
    public final void onAdLoadFailed(LevelPlayAdError levelPlayAdError) {
        AdManager adManager = owner;
        adManager.rewardedLoading = false;
        adManager.rewardedReady = false;
        Objects.toString(levelPlayAdError);
    }

    @Override
    public final void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo) {
    }

    @Override
    public final void onAdDisplayFailed(LevelPlayAdError levelPlayAdError, LevelPlayAdInfo levelPlayAdInfo) {
    }

    @Override
    public final void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {
    }

    @Override
    public final void onAdRewarded(LevelPlayReward levelPlayReward, LevelPlayAdInfo levelPlayAdInfo) {
    }

    @Override
    public final void onAdClosed(LevelPlayAdInfo levelPlayAdInfo) {
    }

    @Override
    public final void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo) {
    }
}

package app.ads;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

import java.util.Objects;

/**
 * Only a load failure acts on a banner event: it destroys the banner through the owner and
 * schedules no retry here, so a new banner needs another load request.
 */
public final class LevelPlayBannerListener implements LevelPlayBannerAdViewListener {
    public final AdManager owner;

    public LevelPlayBannerListener(AdManager owner) {
        this.owner = owner;
    }

    @Override public void onAdLoaded(LevelPlayAdInfo adInfo) { }
    @Override public void onAdLoadFailed(LevelPlayAdError error) {
        Objects.toString(error);
        owner.destroyBanner();
    }
    @Override public void onAdDisplayed(LevelPlayAdInfo adInfo) {}
    @Override public void onAdDisplayFailed(LevelPlayAdInfo adInfo, LevelPlayAdError error) {}
    @Override public void onAdClicked(LevelPlayAdInfo adInfo) {}
    @Override public void onAdExpanded(LevelPlayAdInfo adInfo) {}
    @Override public void onAdCollapsed(LevelPlayAdInfo adInfo) {}
    @Override public void onAdLeftApplication(LevelPlayAdInfo adInfo) {}
}

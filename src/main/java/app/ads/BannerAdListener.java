package app.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/**
 * Banner events change nothing. A load failure triggers no retry or hiding here, and interaction
 * events are ignored.
 */
public final class BannerAdListener implements MaxAdViewAdListener {
    @Override
    public void onAdLoaded(MaxAd ad) {
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        error.getMessage();
    }

    @Override
    public void onAdClicked(MaxAd ad) {}

    @Override
    public void onAdExpanded(MaxAd ad) {}

    @Override
    public void onAdCollapsed(MaxAd ad) {}

    @Override
    public void onAdDisplayed(MaxAd ad) {}

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {}

    @Override
    public void onAdHidden(MaxAd ad) {}
}

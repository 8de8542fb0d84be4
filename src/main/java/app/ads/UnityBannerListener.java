/*
 * Unity Ads banner listener for a UnityAdsManager. It reacts only to a load failure, by having the
 * manager destroy the banner; the other events are ignored.
 */
package app.ads;

import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;

public final class UnityBannerListener implements BannerView.IListener {
    public final UnityAdsManager owner;

    public UnityBannerListener(UnityAdsManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBannerLoaded(BannerView view) {
    }

    @Override
    public void onBannerFailedToLoad(BannerView view, BannerErrorInfo err) {
        if (err != null) {
            // Reading the error code is guarded and falls back to the error's string form. Either
            // value is discarded, and the banner is destroyed in both cases.
            try {
                String.valueOf(err.errorCode);
            } catch (Throwable t) {
                String.valueOf(err);
            }
        }
        owner.destroyBanner();
    }

    @Override
    public void onBannerClick(BannerView view) {
    }

    @Override
    public void onBannerLeftApplication(BannerView view) {
    }

    @Override
    public void onBannerShown(BannerView view) {
    }
}

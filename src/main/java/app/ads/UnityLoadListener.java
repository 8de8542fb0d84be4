/*
 * Turns a Unity Ads load result into one of two runnables, onLoaded or onFailed, posted to the
 * owner's main handler so they run on that handler's thread.
 */
package app.ads;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

import java.util.Objects;

public final class UnityLoadListener implements IUnityAdsLoadListener {
    public final Runnable onLoaded;
    public final Runnable onFailed;
    public final UnityAdsManager owner;

    public UnityLoadListener(UnityAdsManager owner, Runnable onLoaded, Runnable onFailed) {
        this.onLoaded = onLoaded;
        this.onFailed = onFailed;
        this.owner = owner;
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        owner.mainHandler.post(onLoaded);
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        // The error is turned into a string and dropped; only the outcome reaches onFailed.
        Objects.toString(error);
        owner.mainHandler.post(onFailed);
    }
}

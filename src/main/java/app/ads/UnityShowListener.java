/*
 * Show listener for one Unity Ads display. Each outcome is passed to the caller's FreeExtendTask
 * through a runnable posted on the owner's main handler. A failure posts DispatchRunnable code 5,
 * the start posts AdCallbackRunnable code 1, and completion posts SdkTask code 20 along with the
 * shared completed flag.
 */
package app.ads;

import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import app.dispatch.FreeExtendTask;

import java.util.Objects;

public final class UnityShowListener implements IUnityAdsShowListener {
    public final FreeExtendTask callback;
    /**
     * One-element array shared with whoever built the listener, so a COMPLETED result is visible
     * outside; this listener only ever sets it to true.
     */
    public final boolean[] completed;
    public final UnityAdsManager owner;

    public UnityShowListener(UnityAdsManager owner, FreeExtendTask callback, boolean[] completed) {
        this.callback = callback;
        this.completed = completed;
        this.owner = owner;
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        Objects.toString(error);
        owner.mainHandler.post(new DispatchRunnable(this, callback, message));
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        owner.mainHandler.post(new AdCallbackRunnable(callback, 1));
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            // Other completion states leave the flag as it was, but SdkTask is still posted.
            completed[0] = true;
        }
        owner.mainHandler.post(new SdkTask(20, this, completed, callback));
    }
}

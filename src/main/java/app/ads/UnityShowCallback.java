/*
 * Forwards Unity show events to the main thread through the manager's handler: completion posts a
 * CallbackRunnable with the FreeExtendTask and the onFinish runnable, failure does the same and
 * also passes the SDK message, start posts a TaskRunnable for the task, and clicks are ignored.
 */
package app.ads;

import app.dispatch.FreeExtendTask;
import compat.TaskRunnable;

import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Objects;

public final class UnityShowCallback implements IUnityAdsShowListener {
    public final FreeExtendTask callback;
    public final Runnable onFinish;

    public final UnityAdsManager manager;

    public UnityShowCallback(final UnityAdsManager manager, final FreeExtendTask callback, final Runnable onFinish) {
        this.manager = manager;
        this.callback = callback;
        this.onFinish = onFinish;
    }

    @Override
    public final void onUnityAdsShowClick(final String placementId) {
    }

    @Override
    public final void onUnityAdsShowComplete(final String placementId, final UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
        // Every completion state, including a skipped ad, is handled the same way.
        this.manager.mainHandler.post(new CallbackRunnable(this.callback, this.onFinish));
    }

    @Override
    public final void onUnityAdsShowFailure(final String placementId, final UnityAds.UnityAdsShowError unityAdsShowError, final String message) {
        Objects.toString(unityAdsShowError);
        this.manager.mainHandler.post(new CallbackRunnable(this.callback, message, this.onFinish));
    }

    @Override
    public final void onUnityAdsShowStart(final String placementId) {
        this.manager.mainHandler.post(new TaskRunnable(this.callback, 17));
    }
}

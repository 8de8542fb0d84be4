/*
 * Receives the Unity Ads initialization result and updates the manager's initializing, initialized
 * and initRetries fields. On success, or once retries run out, the waiting pendingInitCallback is
 * taken, cleared and posted to the main handler. Earlier failures are retried through
 * DispatchRunnable code 4, which calls initialize again.
 */
package app.ads;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import compat.TaskRunnable;

import java.util.Objects;

public final class UnityInitListener implements IUnityAdsInitializationListener {
    public final UnityAdsManager owner;

    public UnityInitListener(UnityAdsManager owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationComplete() {
        UnityAdsManager manager = owner;
        manager.initializing = false;
        manager.initialized = true;
        manager.initRetries = 0;
        Runnable pending = manager.pendingInitCallback;
        // Cleared before posting so this result posts the callback only once.
        manager.pendingInitCallback = null;
        if (pending != null) manager.mainHandler.post(pending);
        // Half a second after success, a TaskRunnable with code 23 is posted for this listener.
        manager.mainHandler.postDelayed(new TaskRunnable(this, 23), 500L);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        UnityAdsManager manager = owner;
        manager.initializing = false;
        manager.initialized = false;
        Objects.toString(error);
        // Up to three retries with a growing delay
        if (manager.initRetries < 3) {
            manager.initRetries++;
            // The delay grows with each retry: 4000, 8000, then 12000 ms for retries 1 to 3.
            long delay = manager.initRetries * 4000L;
            Activity act = manager.getActivity();
            // With no activity, no retry is posted and pendingInitCallback stays queued.
            if (act != null) {
                manager.mainHandler.postDelayed(new DispatchRunnable(this, delay, act), delay);
            }
        } else {
            // The fourth failure in a row lands here: the count resets and the waiting callback is
            // posted anyway.
            manager.initRetries = 0;
            Runnable pending = manager.pendingInitCallback;
            manager.pendingInitCallback = null;
            if (pending != null) manager.mainHandler.post(pending);
        }
    }
}

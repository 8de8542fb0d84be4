package app.ads;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import compat.TaskRunnable;

import hyper.rex.vultravpn.util.DebugLog;

import java.util.ArrayList;
import java.util.Objects;

public final class UnityInitListener implements IUnityAdsInitializationListener {
    public final UnityAdsManager owner;

    public UnityInitListener(UnityAdsManager owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationComplete() {
        UnityAdsManager outer = owner;
        outer.initializing = false;
        outer.initialized = true;
        // Success resets the retry counter, so a later failure starts again at the first delay.
        outer.initState = 0;
        ArrayList entries = DebugLog.entries;
        Runnable pending = outer.pendingInitCallback;
        // The callback is taken and cleared before posting, so it runs only once.
        outer.pendingInitCallback = null;
        if (pending != null) outer.mainHandler.post(pending);
        outer.mainHandler.postDelayed(new TaskRunnable(this, 23), 500L);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        UnityAdsManager outer = owner;
        outer.initializing = false;
        outer.initialized = false;
        Objects.toString(error);
        UnityAdsManager c = outer;
        ArrayList entries = DebugLog.entries;
        // Up to three retries with a growing delay
        if (c.initState < 3) {
            c.initState++;
            // The retries wait 4000, 8000 and 12000 ms.
            long delay = c.initState * 4000L;
            Activity act = c.getActivity();
            // With no activity, no retry is scheduled, and the callback stays stored.
            if (act != null) {
                c.mainHandler.postDelayed(new DispatchRunnable(this, delay, act), delay);
            }
        } else {
            // After the third failure the counter resets and the callback still runs, so the
            // caller can go on without ads.
            c.initState = 0;
            Runnable pending = c.pendingInitCallback;
            c.pendingInitCallback = null;
            if (pending != null) c.mainHandler.post(pending);
        }
    }
}

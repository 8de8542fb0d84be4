// Stand-in for Unity Ads (unity-ads), which is not served here. Like an SDK that always has a test
// ad: initialisation completes and loads succeed on the main thread; a show reports its start,
// then completion (COMPLETED, so a rewarded placement earns its reward).
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { }

    public enum UnityAdsShowError { }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener l) {
        main.post(() -> {
            initialized = true;
            l.onInitializationComplete();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String placementId, IUnityAdsLoadListener l) {
        main.post(() -> l.onUnityAdsAdLoaded(placementId));
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener l) {
        main.post(() -> l.onUnityAdsShowStart(placementId));
        main.post(() -> l.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
    }
}

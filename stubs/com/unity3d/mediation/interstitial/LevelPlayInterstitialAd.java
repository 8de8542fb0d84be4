// Stand-in for LevelPlay (Unity's ironSource mediation SDK), which is not served here. Like an SDK
// that always has a test ad: a load succeeds on the main thread; a show reports displayed, then
// closed.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayInterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private LevelPlayInterstitialAdListener listener;

    public LevelPlayInterstitialAd(String adUnitId) {
    }

    public void setListener(LevelPlayInterstitialAdListener l) {
        listener = l;
    }

    public void loadAd() {
        main.post(() -> listener.onAdLoaded(new LevelPlayAdInfo()));
    }

    public void showAd(Activity activity) {
        LevelPlayAdInfo info = new LevelPlayAdInfo();
        main.post(() -> listener.onAdDisplayed(info));
        main.post(() -> listener.onAdClosed(info));
    }
}

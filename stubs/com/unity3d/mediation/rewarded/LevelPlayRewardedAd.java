// Stand-in for LevelPlay (Unity's ironSource mediation SDK), which is not served here. Like an SDK
// that always has a test ad: a load succeeds on the main thread; a show reports displayed, the
// reward, then closed.
package com.unity3d.mediation.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayRewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private LevelPlayRewardedAdListener listener;

    public LevelPlayRewardedAd(String adUnitId) {
    }

    public void setListener(LevelPlayRewardedAdListener l) {
        listener = l;
    }

    public void loadAd() {
        main.post(() -> listener.onAdLoaded(new LevelPlayAdInfo()));
    }

    public void showAd(Activity activity) {
        LevelPlayAdInfo info = new LevelPlayAdInfo();
        main.post(() -> listener.onAdDisplayed(info));
        main.post(() -> listener.onAdRewarded(new LevelPlayReward(), info));
        main.post(() -> listener.onAdClosed(info));
    }
}

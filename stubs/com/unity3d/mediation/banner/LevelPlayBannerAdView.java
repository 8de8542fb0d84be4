// Stand-in for LevelPlay (Unity's ironSource mediation SDK), which is not served here. The banner
// is a plain view; a load reports loaded, then displayed, on the main thread.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayBannerAdView extends FrameLayout {
    private LevelPlayBannerAdViewListener listener;

    public LevelPlayBannerAdView(Context context, String adUnitId) {
        super(context);
    }

    public void setBannerListener(LevelPlayBannerAdViewListener l) {
        listener = l;
    }

    public void loadAd() {
        Handler h = new Handler(Looper.getMainLooper());
        LevelPlayAdInfo info = new LevelPlayAdInfo();
        h.post(() -> {
            if (listener != null) listener.onAdLoaded(info);
        });
        h.post(() -> {
            if (listener != null) listener.onAdDisplayed(info);
        });
    }

    public void destroy() {
        listener = null;
    }
}

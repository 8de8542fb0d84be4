// Stand-in for Google Mobile Ads (play-services-ads), which is not served here. The banner is a
// plain view; like an SDK that always has a test ad, a load reports success on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    // Like the SDK, the unit id can be set only once.
    public void setAdUnitId(String id) {
        if (adUnitId != null) throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        adUnitId = id;
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onAdLoaded();
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        destroyed = true;
    }
}

// Stand-in for AppLovin MAX (applovin-sdk), which is not served here. Like an SDK that always has
// a test ad: a load succeeds on the main thread; a show reports displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener l) {
        listener = l;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        main.post(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(new MaxAd() { });
        });
    }

    public void showAd(Activity activity) {
        ready = false;
        MaxAd ad = new MaxAd() { };
        main.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        main.post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}

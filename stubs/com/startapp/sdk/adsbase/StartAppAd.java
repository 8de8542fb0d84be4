// Stand-in for the Start.io SDK (inapp-sdk), which is not served here. Like an SDK that always has
// a test ad: a load succeeds on the main thread; a show reports displayed, the completed video
// (rewarded mode) and hidden.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd implements Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private final Handler main = new Handler(Looper.getMainLooper());
    private VideoListener videoListener;
    private AdMode mode = AdMode.AUTOMATIC;
    private boolean ready;

    public StartAppAd(Context context) {
    }

    public void loadAd(AdEventListener listener) {
        loadAd(AdMode.AUTOMATIC, listener);
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        this.mode = mode;
        main.post(() -> {
            ready = true;
            listener.onReceiveAd(this);
        });
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    // With no ad loaded it reports the ad as not displayed and returns false, as the SDK does.
    public boolean showAd(AdDisplayListener listener) {
        if (!ready) {
            main.post(() -> listener.adNotDisplayed(this));
            return false;
        }
        ready = false;
        main.post(() -> listener.adDisplayed(this));
        if (mode == AdMode.REWARDED_VIDEO) {
            main.post(() -> {
                if (videoListener != null) videoListener.onVideoCompleted();
            });
        }
        main.post(() -> listener.adHidden(this));
        return true;
    }
}

// Stand-in for Google Mobile Ads (play-services-ads), which is not served here. Like an SDK that
// always has a test ad: a load succeeds on the main thread, a show reports shown, then closed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) {
        callback = cb;
    }

    public void show(Activity activity) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
        });
        h.post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}

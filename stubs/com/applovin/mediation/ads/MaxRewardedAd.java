// Stand-in for AppLovin MAX (applovin-sdk), which is not served here. Like an SDK that always has
// a test ad: a load succeeds on the main thread; a show reports displayed, the reward, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private boolean ready;

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd();
    }

    public void setListener(MaxRewardedAdListener l) {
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
            if (listener != null) listener.onUserRewarded(ad, new MaxReward() {
                @Override
                public int getAmount() {
                    return 1;
                }

                @Override
                public String getLabel() {
                    return "reward";
                }
            });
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

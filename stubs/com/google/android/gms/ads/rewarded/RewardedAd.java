// Stand-in for Google Mobile Ads (play-services-ads), which is not served here. Like an SDK that
// always has a test ad: a load succeeds on the main thread; a show reports shown, the reward,
// then closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) {
        callback = cb;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
        });
        h.post(() -> rewardListener.onUserEarnedReward(new RewardItem() {
        }));
        h.post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}

// Stand-in for Unity Ads (unity-ads), which is not served here. The banner is a plain view; a load
// reports loaded, then shown, on the main thread.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView view);

        void onBannerFailedToLoad(BannerView view, BannerErrorInfo error);

        void onBannerClick(BannerView view);

        void onBannerLeftApplication(BannerView view);

        void onBannerShown(BannerView view);
    }

    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
    }

    public void setListener(IListener l) {
        listener = l;
    }

    public void load() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            if (listener != null) listener.onBannerLoaded(this);
        });
        h.post(() -> {
            if (listener != null) listener.onBannerShown(this);
        });
    }

    public void destroy() {
        listener = null;
    }
}

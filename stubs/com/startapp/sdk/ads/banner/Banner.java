// Stand-in for the Start.io SDK (inapp-sdk), which is not served here. The banner is a plain view
// that loads itself once it has a listener, reporting the ad and its impression on the main thread.
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Activity activity) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> listener.onReceiveAd(this));
        h.post(() -> listener.onImpression(this));
    }
}

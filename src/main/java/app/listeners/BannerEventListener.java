/*
 * Implements the Start.io BannerListener callbacks. A loaded or failed banner writes one info line
 * under the "ads" tag, and impressions or clicks do nothing.
 */
package app.listeners;

import android.view.View;

import com.startapp.sdk.ads.banner.BannerListener;

import hyper.rex.vultravpn.util.DebugLog;

/**
 * Start.io banner events are only logged; the SDK refreshes its banner itself.
 */
public final class BannerEventListener implements BannerListener {
    @Override
    public void onReceiveAd(View banner) {
        // The banner view is not used, and only the event is recorded.
        DebugLog.logInfo("ads", "Start.io banner loaded");
    }

    @Override
    public void onFailedToReceiveAd(View banner) {
        DebugLog.logInfo("ads", "Start.io banner failed to load");
    }

    @Override
    public void onImpression(View banner) {
    }

    @Override
    public void onClick(View banner) {
    }
}

package app.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Default-network callback: once the network has INTERNET and is VALIDATED, the ad work that waited
 * for it (consent request, queued banners and init) resumes on the main thread.
 */
public final class NetworkWaitCallback extends ConnectivityManager.NetworkCallback {
    public final Context appContext;

    public NetworkWaitCallback(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            AdMobManager.mainHandler.post(() -> AdMobManager.resumeAdLoading(appContext));
        }
    }
}

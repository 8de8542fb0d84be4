/*
 * Completion hook for Google Mobile Ads initialization. It sets AdMobManager.mobileAdsReady and
 * then runs the callbacks queued in AdMobManager.mobileAdsCallbacks.
 */
package app.ads;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public final class AdsInitListener implements OnInitializationCompleteListener {
    public AdsInitListener() {}

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        AdMobManager.mobileAdsReady = true;
        List<Runnable> pending;
        // The list is copied and cleared under its lock and run outside it. A callback can
        // therefore add to the list without a ConcurrentModificationException, and this call runs
        // each queued callback once.
        synchronized (AdMobManager.mobileAdsCallbacks) {
            pending = new ArrayList<>(AdMobManager.mobileAdsCallbacks);
            AdMobManager.mobileAdsCallbacks.clear();
        }
        for (Runnable runnable : pending) {
            // Each callback is guarded, so one that throws does not stop the rest.
            try {
                runnable.run();
            } catch (Throwable t) {
                t.getMessage();
            }
        }
    }
}

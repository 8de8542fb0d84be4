/*
 * Holds an initialization listener, the error and a mode so the failure can be handed to a
 * Runnable-accepting executor or handler and run later; run branches on the mode.
 */
package ads;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

public final class InitFailureTask implements Runnable {
    /**
     * Kept for the Runnable's later run; the branches of run do not read the listener or error.
     */
    public final IUnityAdsInitializationListener listener;
    public final Throwable error;
    public final int mode;

    public InitFailureTask(IUnityAdsInitializationListener listener, Throwable error, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public final void run() {
        // Mode 0 and every other mode each leave the switch at once with no further work.
        switch (mode) {
            case 0:
                break;
            default:
                break;
        }
    }
}

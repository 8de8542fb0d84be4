/*
 * Carries a load listener, a failure message, the error and a mode into a Runnable so the load
 * failure can be processed later on whatever thread runs it.
 */
package ads;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

public final class LoadFailureTask implements Runnable {
    public final IUnityAdsLoadListener listener;
    public final String message;
    public final Throwable error;
    public final int mode;

    public LoadFailureTask(IUnityAdsLoadListener listener, String message, Throwable error, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.message = message;
        this.error = error;
    }

    @Override
    public final void run() {
        // Both branches copy the message and error into locals and then end, so mode 0 and any
        // other mode reach the same state.
        switch (mode) {
            case 0:
                String message = this.message;
                Throwable error = this.error;
                break;
            default:
                message = this.message;
                error = this.error;
                break;
        }
    }
}

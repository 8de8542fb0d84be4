package app.dispatch;

/**
 * Runs once the ads SDK may load (AdMobManager.requestWhenOnline); UpdateCheckListener is the
 * MainActivity continuation.
 */
public interface AdsReadyCallback {
    void onCheckComplete();
}

/*
 * Mutable per-AdView bookkeeping that AdMobManager keeps in adStates to throttle, gate and retry
 * banner loads.
 */
package app.ads;

public final class AdBannerState {
    public int failureCount;
    public BannerLoadListener adListener;
    public long lastLoadTime;
    public long retryAfter;
    public boolean loading;
    public AdRetryRunnable reloadTask, retryTask;
    public boolean retryScheduled;
    public boolean disabled;
}

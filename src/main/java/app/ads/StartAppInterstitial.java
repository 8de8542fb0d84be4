package app.ads;

import android.app.Activity;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import app.dispatch.FreeExtendTask;
import compat.TaskRunnable;

/**
 * One Start.io interstitial slot ("connect" or "disconnect") of StartAppAdManager. It listens to
 * its own loads (failures back off 2 s, 4 s, ... capped at 64 s) and to its shows, which it reports
 * to the waiting task on the main thread.
 */
public final class StartAppInterstitial implements AdEventListener, AdDisplayListener {
    public final StartAppAdManager manager;
    public final String placement;
    public StartAppAd ad;
    public FreeExtendTask callback;
    public boolean loaded;
    // Also set for a load requested before the SDK was ready; the init replays it.
    public boolean loading;
    public int retryCount;

    public StartAppInterstitial(StartAppAdManager manager, String placement) {
        this.manager = manager;
        this.placement = placement;
    }

    public final void load() {
        if (!manager.sdkInitialized) {
            loading = true;
            return;
        }
        if (loaded || (loading && ad != null)) return;
        Activity activity = manager.activity;
        if (activity == null) return;
        if (ad == null) ad = new StartAppAd(activity);
        loading = true;
        ad.loadAd(this);
    }

    @Override
    public void onReceiveAd(Ad received) {
        loading = false;
        loaded = true;
        retryCount = 0;
    }

    @Override
    public void onFailedToReceiveAd(Ad received) {
        loaded = false;
        // Stays loading until the retry runs, so no second load starts meanwhile.
        int exp = Math.min(6, Math.max(1, ++retryCount));
        long delay = (long) (Math.pow(2.0, exp) * 1000.0);
        manager.mainHandler.postDelayed(new TaskRunnable(this, 21), delay);
    }

    @Override
    public void adDisplayed(Ad shown) {
        // A shown ad is used up.
        loaded = false;
        FreeExtendTask cb = callback;
        if (cb != null) manager.mainHandler.post(new TaskRunnable(cb, 17));
    }

    @Override
    public void adHidden(Ad shown) {
        loaded = false;
        FreeExtendTask cb = callback;
        callback = null;
        if (cb != null) manager.mainHandler.post(new ConsumerRunnable(new CallbackConsumer(0), cb, 0));
        load();
    }

    @Override
    public void adNotDisplayed(Ad shown) {
        loaded = false;
        FreeExtendTask cb = callback;
        callback = null;
        if (cb != null) manager.mainHandler.post(new ConsumerRunnable(new CallbackConsumer(placement), cb, 1));
        load();
    }

    @Override
    public void adClicked(Ad shown) {
    }
}

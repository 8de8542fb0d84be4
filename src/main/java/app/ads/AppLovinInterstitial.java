package app.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.zuri.vpn.R;

import app.dispatch.FreeExtendTask;
import app.prefs.AdConfigStore;
import app.prefs.AppConfig;
import compat.TaskRunnable;

/**
 * One AppLovin interstitial slot ("connect" or "disconnect") of AppLovinAds. It loads its ad, keeps
 * the task waiting on a show and reports to it; load failures back off like the rewarded ad.
 */
public final class AppLovinInterstitial implements MaxAdListener {
    // Load requested before the SDK was ready; replayed after its init.
    public boolean loadPending;
    // Failed loads in a row, for the back-off.
    public int retryCount;
    // The MaxInterstitialAd, created on the first load.
    public Object ad;
    // The task waiting on the ad being shown.
    public FreeExtendTask callback;
    // The owning AppLovinAds.
    public final Object owner;
    public final String placement;

    public AppLovinInterstitial(AppLovinAds owner, String placement) {
        this.owner = owner;
        this.placement = placement;
    }

    /**
     * Loads the slot's ad unless one is ready. The unit comes from config (medium for connect,
     * referrer for disconnect), else from the string resource; a blank unit means no load.
     */
    public final void load() {
        AppLovinAds ads = (AppLovinAds) owner;
        if (!ads.sdkInitialized) {
            loadPending = true;
            return;
        }
        Activity activity = ads.activity;
        if (activity == null) return;
        if (ad == null) {
            AppConfig cfg = AdConfigStore.e();
            boolean connect = "connect".equals(placement);
            String unit = connect ? cfg.medium : cfg.referrer;
            if (TextUtils.isEmpty(unit)) {
                unit = activity.getString(connect ? R.string.ads_applovin_interstitial_connect_ad_unit_id
                        : R.string.ads_applovin_interstitial_disconnect_ad_unit_id);
            }
            if (TextUtils.isEmpty(unit)) return;
            MaxInterstitialAd created = new MaxInterstitialAd(unit, activity);
            created.setListener(this);
            ad = created;
        }
        MaxInterstitialAd interstitial = (MaxInterstitialAd) ad;
        if (!interstitial.isReady()) interstitial.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        retryCount = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Back-off 2 s, 4 s, ... capped at 64 s, on the owner's handler so destroy cancels it.
        int exp = Math.min(6, Math.max(1, ++retryCount));
        long delay = (long) (Math.pow(2.0, exp) * 1000.0);
        ((AppLovinAds) owner).mainHandler.postDelayed(new TaskRunnable(this, 16), delay);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        FreeExtendTask cb = callback;
        if (cb != null) ((AppLovinAds) owner).mainHandler.post(new TaskRunnable(cb, 17));
    }

    // The task is taken and cleared before posting, so a later show starts clean; then the next
    // ad is loaded.
    @Override
    public void onAdHidden(MaxAd ad) {
        FreeExtendTask cb = callback;
        callback = null;
        if (cb != null) ((AppLovinAds) owner).mainHandler.post(new ConsumerRunnable(new CallbackConsumer(0), cb, 0));
        load();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        FreeExtendTask cb = callback;
        callback = null;
        if (cb != null) ((AppLovinAds) owner).mainHandler.post(new ConsumerRunnable(new CallbackConsumer(error.getMessage()), cb, 1));
        load();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }
}

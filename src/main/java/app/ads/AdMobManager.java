/*
 * Static coordinator for AdMob banners that gates each load on activity usability, UMP consent,
 * config flags, a validated network and per-view throttling held in AdBannerState entries. Work
 * requested before consent settles waits in consentCallbacks until flushConsentCallbacks releases
 * it; work requested offline waits in networkCallbacks until runNetworkQueue drains it. The usual
 * path is showBanner, then whenConsentReady while consent is pending, then prepareBanner, which
 * hands a BannerRunnable to initMobileAds. bannerPending allows one banner request in flight; a
 * request arriving meanwhile is parked in pendingAdView and pendingActivity, and destroyBanner
 * reopens the gate and posts it.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import app.prefs.AdConfigStore;

import app.dispatch.AdsReadyCallback;
import app.dispatch.BaseActivity;
import app.dispatch.UpdateCheckListener;
import app.prefs.AppConfig;
import checks.ActivityChecks;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public abstract class AdMobManager {
    /**
     * Global one-request gate: loadBanner sets it just before loadAd and parks any other request
     * while it is true; destroyBanner clears it.
     */
    public static volatile boolean bannerPending;
    /**
     * loadBanner does nothing while the wall-clock time is below this; the default 0 never blocks.
     */
    public static volatile long nextBannerTime = 0;

    /**
     * Set by the first flushConsentCallbacks, whether consent succeeded or failed; once true,
     * whenConsentReady runs tasks immediately and showBanner goes straight to prepareBanner.
     */
    public static volatile boolean consentDone;
    /**
     * True while a consent info update is outstanding, so only one request is started and tasks
     * added meanwhile just join consentCallbacks.
     */
    public static volatile boolean consentRequesting;
    /**
     * initMobileAds runs its runnable at once when mobileAdsReady is true; mobileAdsInitializing
     * lets only the first caller start MobileAds.initialize while later callers only queue.
     */
    public static volatile boolean mobileAdsReady;
    public static volatile boolean mobileAdsInitializing;
    /**
     * Set only after registerDefaultNetworkCallback succeeds, so a failed registration is
     * attempted again on the next call.
     */
    public static volatile boolean networkCallbackRegistered;
    /**
     * Set by the first resumeAdLoading that passes the network check; after that, repeat calls
     * return early when nothing is queued and consent is done or already requested.
     */
    public static volatile boolean consentFlushing;

    /**
     * Each of these lists is modified only inside a block synchronized on that same list, and
     * queued work is run from a copy outside the lock.
     */
    public static final ArrayList<AdTask> consentCallbacks = new ArrayList<>();
    public static final ArrayList<Runnable> mobileAdsCallbacks = new ArrayList<>();
    public static final ArrayList<Runnable> networkCallbacks = new ArrayList<>();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keyed weakly by AdView, so an entry disappears once its view is garbage-collected; having a
     * key is what showLoadedBanner treats as already tracked.
     */
    public static final WeakHashMap<AdView, AdBannerState> adStates = new WeakHashMap<>();

    /**
     * Ends the in-flight request for adView by clearing its loading flag and the global
     * bannerPending gate, then starts the one request loadBanner parked while the gate was closed.
     * The gate is cleared even when adView has no state entry.
     */
    public static void destroyBanner(final AdView adView) {
        final AdBannerState state = adStates.get(adView);
        if (state != null) {
            state.loading = false;
        }
        bannerPending = false;
        // Start the banner load that was deferred while this one was in flight
        if (pendingAdView != null && pendingActivity != null) {
            final AdView pending = pendingAdView;
            final Activity pendingAct = pendingActivity;
            pendingAdView = null;
            pendingActivity = null;
            // A parked request whose activity is finishing is dropped; both parked fields are
            // already cleared, so nothing retries it from here.
            if (!pendingAct.isFinishing()) {
                mainHandler.post(new DispatchRunnable(0, pendingAct, pending));
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failing one returns; only usability, consent
     * permission and config flags hide the view, while network, timing and state checks leave its
     * visibility as it was.
     */
    public static void loadBanner(final Activity activity, final AdView adView) {
        if (adView == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (!ActivityChecks.isActivityUsable(activity)) {
            adView.setVisibility(View.GONE);
            return;
        }
        if (!canRequestAds(activity)) {
            adView.setVisibility(View.GONE);
            return;
        }
        activity.getApplicationContext();
        AppConfig settings = AdConfigStore.current;
        if (settings == null) {
            settings = new AppConfig();
        }
        if (!settings.enabled || !settings.showBanners) {
            adView.setVisibility(View.GONE);
            return;
        }
        if (!isNetworkAvailable(activity)) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (System.currentTimeMillis() < nextBannerTime) {
            return;
        }
        // Created lazily, so a view never passed to trackAdView still gets its own counters.
        AdBannerState state = adStates.get(adView);
        if (state == null) {
            state = new AdBannerState();
            adStates.put(adView, state);
        }
        if (state.disabled) {
            return;
        }
        if (state.loading) {
            return;
        }
        if (state.retryAfter > now) {
            return;
        }
        // Too many failures: stop loading and retry later
        if (state.failureCount >= 3) {
            // The retryScheduled check keeps repeated calls from stacking retries.
            if (!state.retryScheduled) {
                scheduleBannerRetry(activity, adView);
            }
            return;
        }
        // At most one load per view every 15 s: with lastLoadTime 100000, a call at 110000 returns
        // and one at 116000 proceeds; lastLoadTime 0 means never loaded and skips the check.
        if (state.lastLoadTime > 0 && now - state.lastLoadTime < 15000L) {
            return;
        }
        // Only one banner loads at a time; remember this one for later
        if (bannerPending) {
            // There is one parked slot, so a newer request replaces an older one that has not
            // started yet.
            pendingAdView = adView;
            pendingActivity = activity;
            return;
        }
        try {
            final Context appContext = activity.getApplicationContext();
            AppConfig latestSettings = AdConfigStore.current;
            if (latestSettings == null) {
                latestSettings = new AppConfig();
            }
            String adUnitId;
            // A non-empty bannerId from config wins over the ads_banner_unit_id resource, and the
            // unit is only set on a view that has none yet.
            if (!TextUtils.isEmpty(latestSettings.bannerId)) {
                adUnitId = latestSettings.bannerId;
            } else {
                adUnitId = appContext.getString(R.string.ads_banner_unit_id);
            }
            final String currentId = adView.getAdUnitId();
            if (currentId == null || currentId.isEmpty()) {
                adView.setAdUnitId(adUnitId);
            }
        } catch (IllegalStateException ex) {
            ex.getMessage();
        }
        adView.setVisibility(View.VISIBLE);
        // Set before loadAd so a later call sees loading and bannerPending and backs off;
        // lastLoadTime marks request time, not completion, as the start of the 15 s window.
        state.loading = true;
        state.lastLoadTime = now;
        bannerPending = true;
        // Created once per state, so each view keeps the same BannerLoadListener across loads.
        if (state.adListener == null) {
            state.adListener = new BannerLoadListener(activity, adView);
            adView.setAdListener(state.adListener);
        }
        adView.loadAd(buildAdRequest());
    }

    /**
     * Posts one AdRetryRunnable for the view after 300000 ms (5 minutes); an untracked or disabled
     * view, one with a retry pending, or a finishing activity gets nothing.
     */
    public static void scheduleBannerRetry(final Activity activity, final AdView adView) {
        final AdBannerState state = adStates.get(adView);
        if (state == null || state.disabled || state.retryScheduled) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        // Called before retryScheduled is set because cancelScheduledReloads clears that flag when
        // it removes an old retry task.
        cancelScheduledReloads(adView);
        state.retryScheduled = true;
        state.retryTask = new AdRetryRunnable(state, activity, adView, 1);
        mainHandler.postDelayed(state.retryTask, 300000L);
    }

    /**
     * Removes any posted reload and retry runnables and forgets them; clearing retryScheduled lets
     * scheduleBannerRetry post again.
     */
    public static void cancelScheduledReloads(final AdView adView) {
        final AdBannerState state = adStates.get(adView);
        if (state == null) {
            return;
        }
        if (state.reloadTask != null) {
            mainHandler.removeCallbacks(state.reloadTask);
            state.reloadTask = null;
        }
        if (state.retryTask != null) {
            mainHandler.removeCallbacks(state.retryTask);
            state.retryTask = null;
            state.retryScheduled = false;
        }
    }

    /**
     * Adds an empty state only when none exists, so counters, timers and listener survive repeat
     * calls.
     */
    public static void trackAdView(final AdView adView) {
        if (adView == null) {
            return;
        }
        if (!adStates.containsKey(adView)) {
            adStates.put(adView, new AdBannerState());
        }
    }

    public static void whenConsentReady(final BaseActivity activity, final AdTask task) {
        currentActivityRef = new WeakReference<>(activity);
        if (consentDone) {
            canRequestAds(activity);
            task.run();
            return;
        }
        synchronized (consentCallbacks) {
            consentCallbacks.add(task);
            // The task is already queued, so a request in flight will run it on flush.
            if (consentRequesting) {
                return;
            }
        }
        // Offline: the task stays queued and no request is made; resumeAdLoading starts one later
        // if it finds consent still pending.
        if (!isNetworkAvailable(activity)) {
            registerNetworkCallback(activity.getApplicationContext());
            return;
        }
        requestConsentUpdate(activity);
    }

    /**
     * Checks usability and config, tracks the view and makes it visible, then routes the load
     * through the network queue, the consent queue or straight to prepareBanner, whichever applies
     * first.
     */
    public static void showBanner(final BaseActivity activity, final AdView adView) {
        if (activity.isFinishing() || adView == null) {
            return;
        }
        if (!ActivityChecks.isActivityUsable(activity)) {
            adView.setVisibility(View.GONE);
            return;
        }
        final Context appContext = activity.getApplicationContext();
        AppConfig settings = AdConfigStore.current;
        if (settings == null) {
            settings = new AppConfig();
        }
        if (!settings.enabled || !settings.showBanners) {
            adView.setVisibility(View.GONE);
            return;
        }
        currentActivityRef = new WeakReference<>(activity);
        trackAdView(adView);
        // Only the first successful call registers; later calls return on
        // networkCallbackRegistered.
        registerNetworkCallback(activity.getApplicationContext());
        adView.setVisibility(View.VISIBLE);
        if (!isNetworkAvailable(activity)) {
            queueForNetwork(new BannerRunnable(activity, adView, 1));
            return;
        }
        if (!consentDone) {
            whenConsentReady(activity, new AdTask(activity, adView, 1));
            return;
        }
        prepareBanner(activity, adView);
    }

    /**
     * consentRequesting is raised before the request so calls arriving while it is outstanding
     * only queue their tasks.
     */
    public static void requestConsentUpdate(final Activity activity) {
        consentRequesting = true;
        try {
            final ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(activity);
            consentInfo.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(), new ConsentListener(activity, consentInfo), new ConsentListener(activity, consentInfo));
        } catch (Throwable t) {
            t.getMessage();
            consentRequesting = false;
            flushConsentCallbacks(activity, true);
        }
    }

    /**
     * Only the first call runs tasks, because consentDone is set first; tasks that call
     * whenConsentReady during the loop run at once instead of requeueing. Every call then drains
     * the network queue when online.
     */
    public static void flushConsentCallbacks(final Activity activity, final boolean failed) {
        if (!consentDone) {
            consentDone = true;
            ArrayList<AdTask> callbacks;
            synchronized (consentCallbacks) {
                callbacks = new ArrayList<>(consentCallbacks);
                consentCallbacks.clear();
            }
            for (final AdTask task : callbacks) {
                if (task != null) {
                    canRequestAds(activity);
                    task.run();
                }
            }
        }
        if (isNetworkAvailable(activity)) {
            runNetworkQueue();
        }
    }

    /**
     * Only the caller that finds no initialization in progress calls MobileAds.initialize, with
     * the application context.
     */
    public static void initMobileAds(final Context context, final Runnable runnable) {
        if (mobileAdsReady) {
            runnable.run();
            return;
        }
        synchronized (mobileAdsCallbacks) {
            mobileAdsCallbacks.add(runnable);
            if (mobileAdsInitializing) {
                return;
            }
            mobileAdsInitializing = true;
            final Context applicationContext = context.getApplicationContext();
            try {
                MobileAds.initialize(applicationContext, new AdsInitListener());
            } catch (Throwable t) {
                mobileAdsInitializing = false;
                mobileAdsCallbacks.clear();
                t.getMessage();
            }
        }
    }

    /**
     * Uses the application context so the callback holds no activity; a null ConnectivityManager
     * or a thrown registration leaves the flag unset.
     */
    public static void registerNetworkCallback(final Context context) {
        if (networkCallbackRegistered) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        final NetworkWaitCallback cb = new NetworkWaitCallback(appContext);
        try {
            cm.registerDefaultNetworkCallback(cb);
            networkCallbackRegistered = true;
        } catch (Throwable t) {
            t.getMessage();
        }
    }

    /**
     * Duplicates are not checked; runnables run in insertion order on the next drain.
     */
    public static void queueForNetwork(final Runnable runnable) {
        synchronized (networkCallbacks) {
            networkCallbacks.add(runnable);
        }
    }

    /**
     * Snapshots and clears under the lock, then runs outside it; a runnable that queues itself
     * again waits for a later drain, and one that throws does not stop the rest.
     */
    public static void runNetworkQueue() {
        ArrayList<Runnable> toRun;
        synchronized (networkCallbacks) {
            if (networkCallbacks.isEmpty()) {
                return;
            }
            toRun = new ArrayList<>(networkCallbacks);
            networkCallbacks.clear();
        }
        for (final Runnable r : toRun) {
            try {
                r.run();
            } catch (Throwable t) {
                t.getMessage();
            }
        }
    }

    /**
     * On a validated network, picks a live activity, starts a consent request if consent is
     * unsettled and none is outstanding, then drains the network queue.
     */
    public static void resumeAdLoading(final Context context) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        if (consentFlushing) {
            if (networkCallbacks.isEmpty() && (consentDone || consentRequesting)) {
                return;
            }
        }
        consentFlushing = true;
        Activity activity = null;
        Activity current = null;
        if (currentActivityRef != null) {
            current = currentActivityRef.get();
        }
        // Fall back to any live activity hosting a tracked banner
        if (current == null || current.isFinishing()) {
            // Weak map iteration order is unspecified, so with tracked banners in several
            // activities any non-finishing one may be chosen.
            for (final AdView view : adStates.keySet()) {
                if (view == null) {
                    continue;
                }
                final Context viewContext = view.getContext();
                if (viewContext instanceof Activity) {
                    final Activity viewActivity = (Activity) viewContext;
                    if (!viewActivity.isFinishing()) {
                        activity = viewActivity;
                        break;
                    }
                }
            }
        } else {
            activity = current;
        }
        // With no live activity the consent request is skipped, but the queue still runs.
        if (activity != null && !consentDone) {
            if (!consentRequesting) {
                requestConsentUpdate(activity);
            }
        }
        runNetworkQueue();
    }

    public static void requestWhenOnline(final MainActivity activity, final AdsReadyCallback callback) {
        if (!ActivityChecks.isActivityUsable(activity)) {
            return;
        }
        currentActivityRef = new WeakReference<>(activity);
        registerNetworkCallback(activity.getApplicationContext());
        final ActivityActionRunnable task = new ActivityActionRunnable(1, activity, (UpdateCheckListener) callback);
        // Offline, the task waits in networkCallbacks; otherwise it runs now on this thread.
        if (!isNetworkAvailable(activity)) {
            queueForNetwork(task);
            return;
        }
        task.run();
    }

    public static void prepareBanner(final BaseActivity activity, final AdView adView) {
        if (activity.isFinishing() || adView == null) {
            return;
        }
        if (!ActivityChecks.isActivityUsable(activity)) {
            adView.setVisibility(View.GONE);
            return;
        }
        trackAdView(adView);
        // initMobileAds runs this BannerRunnable at once if MobileAds is ready, otherwise queues
        // it.
        initMobileAds(activity, new BannerRunnable(activity, adView, 2));
    }

    /**
     * Any exception from the UMP lookup counts as not allowed.
     */
    public static boolean canRequestAds(final Context context) {
        try {
            return UserMessagingPlatform.getConsentInformation(context).canRequestAds();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Online means the active network has INTERNET and is VALIDATED; a connected but unvalidated
     * network, such as one behind a captive portal, counts as offline, as does any exception.
     */
    public static boolean isNetworkAvailable(final Context context) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            final Network net = cm.getActiveNetwork();
            if (net == null) {
                return false;
            }
            final NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) {
                return false;
            }
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return false;
            }
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) {
            return false;
        }
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    // Set once any banner has loaded, so a screen coming back keeps its banner.
    public static volatile boolean bannerReady;

    /**
     * True only when both enabled and showBanners are set in the config from AdConfigStore.e().
     */
    public static boolean isBannerEnabled(final Context context) {
        AppConfig settings = AdConfigStore.e();
        return settings.enabled && settings.showBanners;
    }

    /**
     * Config flags and network state are not consulted here.
     */
    public static boolean canShowBanner(final Activity activity) {
        return ActivityChecks.isActivityUsable(activity) && canRequestAds(activity);
    }

    /**
     * A view this helper already tracks keeps its banner (loaded, loading or waiting for a retry);
     * a new view gets its first load.
     */
    public static void showLoadedBanner(final BaseActivity activity, final AdView adView) {
        // showBanner adds the key only after its usability and config checks pass, so a view
        // rejected there is tried again next call, while one waiting on network or consent is left
        // alone.
        if (!adStates.containsKey(adView)) {
            showBanner(activity, adView);
        }
    }

    /**
     * Weak so this static field does not keep a closed activity alive; read by resumeAdLoading.
     */
    public static WeakReference<Activity> currentActivityRef;
    /**
     * Strong references to the parked request, held until destroyBanner takes them.
     */
    public static Activity pendingActivity;
    public static AdView pendingAdView;
}

/*
 * A single Runnable that carries out many small deferred jobs, picking the job by an integer kind
 * and casting the stored target to the type that job needs. Jobs include showing the keyboard,
 * closing drawers, finishing update checks, starting ad loads once their SDK is ready, building
 * the sorted launcher-app list for the exclusion screen, and scrolling a result view to its end. A
 * kind paired with the wrong target type fails with ClassCastException when run, and any kind
 * without its own case reports a failure to an InviteResultCallback.
 */
package compat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.applovin.mediation.ads.MaxInterstitialAd;
import app.ads.AppLovinInterstitial;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.startapp.sdk.adsbase.StartAppAd;

import app.ads.AdController;
import app.ads.AppLovinAds;
import app.ads.DispatchRunnable;
import app.ads.StartAppInterstitial;
import app.ads.RewardedAdListener;
import app.ads.StartAppRewardedLoader;
import app.ads.UnityAdsManager;
import app.ads.UnityInitListener;
import app.dispatch.ExcludedAppEntry;
import app.dispatch.FreeExtendTask;
import app.dispatch.InviteResultCallback;
import app.dispatch.MainActivityTask;
import app.dispatch.UpdateCheckListener;
import app.prefs.ErrorListener;
import androidx.core.content.ContextCompat;
import functions.EntryFunction;

import hyper.rex.vultravpn.ui.ExcludedAppsActivity;
import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.ui.TestActivity;
import hyper.rex.vultravpn.util.DebugLog;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

public final class TaskRunnable implements Runnable {
	/**
	 * Selects the branch in run; it must match the runtime type of target.
	 */
	public final int kind;
	public final Object target;

	/**
	 * The MainActivity argument is not stored; only the listener becomes the target.
	 */
	public TaskRunnable(int kind, MainActivity mainActivity, UpdateCheckListener updateCheckListener) {
		this.kind = kind;
		this.target = updateCheckListener;
	}

	public TaskRunnable(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch(kind) {
			case 1: {
				View view = (View) target;
				// Flag 1 is InputMethodManager.SHOW_IMPLICIT, asking for the keyboard without
				// forcing it.
				ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
				return;
			}
			case 2:
				((DrawerLayout) target).closeDrawers();
				return;
			case 11: {
				UpdateCheckListener updateCheckListener = (UpdateCheckListener) target;
				updateCheckListener.onCheckComplete();
				return;
			}
			case 12:
				((UpdateCheckListener) target).onCheckComplete();
				return;
			case 13: {
				UpdateCheckListener updateCheckListener = (UpdateCheckListener) target;
				updateCheckListener.onCheckComplete();
				return;
			}
			case 14: {
				AdController adController = AdController.instance;
				MainActivityTask mainActivityTask = (MainActivityTask) target;
				// The shared flag is set before the task runs, so the task already sees ads as
				// initialized.
				adController.adsInitialized = true;
				mainActivityTask.run();
				return;
			}
			case 15: {
				AppLovinAds appLovinAds = (AppLovinAds) target;
				Activity activity = appLovinAds.activity;
				if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
					ArrayList<String> logBuffer = DebugLog.logBuffer;
				}
				return;
			}
			case 16: {
				AppLovinInterstitial interstitial = (AppLovinInterstitial) target;
				// The load starts only when the ad object exists and its owning SDK has finished
				// initializing; the same guard is used for the other ad kinds below.
				if(interstitial.ad != null && ((AppLovinAds) interstitial.owner).sdkInitialized) {
					((MaxInterstitialAd) interstitial.ad).loadAd();
				}
				return;
			}
			case 17:
				((FreeExtendTask) target).recordLaunchTime();
				return;
			case 18: {
				RewardedAdListener rewardedAdListener = (RewardedAdListener) target;
				if(rewardedAdListener.rewardedAd != null && rewardedAdListener.owner.sdkInitialized) {
					rewardedAdListener.rewardedAd.loadAd();
				}
				return;
			}
			case 19:
				((FreeExtendTask) target).recordLaunchTime();
				return;
			case 20:
				((FreeExtendTask) target).recordLaunchTime();
				return;
			case 21: {
				StartAppInterstitial interstitialAdLoader = (StartAppInterstitial) target;
				if(interstitialAdLoader.ad != null && interstitialAdLoader.manager.sdkInitialized) {
					interstitialAdLoader.ad.loadAd(interstitialAdLoader);
				}
				return;
			}
			case 22: {
				StartAppRewardedLoader rewardedLoader = (StartAppRewardedLoader) target;
				if(rewardedLoader.ad != null && rewardedLoader.manager.sdkInitialized) {
					rewardedLoader.ad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, rewardedLoader);
				}
				return;
			}
			case 23: {
				UnityAdsManager unityAdsManager = ((UnityInitListener) target).owner;
				Activity activity = unityAdsManager.getActivity();
				// If the activity is gone, the pending flags stay set and nothing loads.
				if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
					// Each flag is cleared before its load call, so each pending load runs at most
					// once per run.
					if(unityAdsManager.pendingConnectLoad) {
						unityAdsManager.pendingConnectLoad = false;
						unityAdsManager.loadConnectAd();
					}
					if(unityAdsManager.pendingRewardLoad) {
						unityAdsManager.pendingRewardLoad = false;
						unityAdsManager.loadRewardAd();
					}
					if(unityAdsManager.pendingBannerLoad) {
						unityAdsManager.pendingBannerLoad = false;
						unityAdsManager.loadBanner(activity);
					}
					if(unityAdsManager.pendingDisconnectLoad) {
						unityAdsManager.pendingDisconnectLoad = false;
						unityAdsManager.loadDisconnectAd();
					}
				}
				return;
			}
			case 25: {
				ExcludedAppsActivity excludedAppsActivity = (ExcludedAppsActivity) target;
				PackageManager packageManager = excludedAppsActivity.getPackageManager();
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				// Flags 0 means no extra match filtering; the result holds one ResolveInfo per
				// launcher activity.
				List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
				LinkedHashMap entriesByPackage = new LinkedHashMap();
				for(ResolveInfo resolveInfo : queryIntentActivities) {
					ActivityInfo activityInfo = resolveInfo.activityInfo;
					if(activityInfo != null) {
						String packageName = activityInfo.packageName;
						// The LinkedHashMap keeps only the first launcher activity per package, so
						// an app with two launcher entries appears once with the first one's
						// label.
						if(packageName != null && !entriesByPackage.containsKey(packageName)) {
							CharSequence loadLabel = resolveInfo.loadLabel(packageManager);
							// Falls back to the package name when no label can be loaded.
							String label = loadLabel != null ? loadLabel.toString() : packageName;
							Drawable drawable = null;
							try {
								// The icon stays null if the package disappeared between the query
								// and this lookup.
								drawable = packageManager.getApplicationIcon(packageName);
							}
							catch(PackageManager.NameNotFoundException ignored) {
							}
							Set stringSet = ((SharedPreferences) excludedAppsActivity.excludedAppsStore.prefs).getStringSet("excluded_packages", null);
							// The stored set is copied before use; a missing or empty set means no
							// package is marked excluded.
							Set excludedPackages = (stringSet == null || stringSet.isEmpty()) ? new LinkedHashSet() : new LinkedHashSet(stringSet);
							entriesByPackage.put(packageName, new ExcludedAppEntry(packageName, label, drawable, excludedPackages.contains(packageName)));
						}
					}
				}
				ArrayList entries = new ArrayList(entriesByPackage.values());
				Collator collator = Collator.getInstance(Locale.getDefault());
				// Entries are ordered by the key from EntryFunction(2), compared with a collator
				// for the default locale, so the order follows locale rules rather than raw
				// character codes.
				Collections.sort(entries, Comparator.comparing(new EntryFunction(2), collator));
				// The list is built on the calling thread and only the result is handed to the UI
				// thread.
				excludedAppsActivity.runOnUiThread(new DispatchRunnable(8, excludedAppsActivity, entries));
				return;
			}
			case 26:
				MainActivity.enableMarqueeSelection((TextView) target);
				return;
			case 27: {
				TestActivity testActivity = (TestActivity) ((ErrorListener) target).value;
				// getLineTop(lineCount) gives the bottom of the last line, so lineTop is how far
				// the text overflows; e.g. 900 px of text in a 400 px view scrolls to 500.
				int lineTop = testActivity.resultText.getLayout().getLineTop(testActivity.resultText.getLineCount()) - testActivity.resultText.getHeight();
				// Text that fits gives zero or less, and the view is not scrolled.
				if(lineTop > 0) {
					testActivity.resultText.scrollTo(0, lineTop);
				}
				return;
			}
			// Every kind without its own case, 24 included, lands here and reports failure with no
			// payload.
			default:
				((InviteResultCallback) target).onResult("json build failed", null, false);
				return;
		}
	}
}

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
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.internal.ads.iv0;
import com.google.android.gms.internal.ads.qn0;
import com.google.android.gms.internal.ads.x12;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd;
import com.startapp.sdk.adsbase.StartAppAd;

import actions.DispatchAction;
import app.ads.AdController;
import app.ads.AdMobManager;
import app.ads.AppLovinAds;
import app.ads.DispatchRunnable;
import app.ads.InterstitialAdLoader;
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
import content.ColorResolver;
import dragging.DragHelper;
import drawer.DrawerDragCallback;
import drawer.DrawerParams;
import endicon.DropdownEndIcon;
import endicon.EndIconToggle;
import functions.EntryFunction;
import holder.Triple;
import jobs.JobRunner;
import keyvalue.KeyValueMap;
import keyvalue.KeyValueWriter;
import navigation.NavigationTransition;
import persistence.WriteTarget;
import queue.TaskQueue;
import scheduling.TaskScheduler;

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
	public final int kind;
	public final Object target;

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
		int kind = this.kind;
		Object target = this.target;
		switch(kind) {
			case 0: {
				Activity activity = (Activity) target;
				if(!activity.isFinishing()) {
					Handler handler = NoticeClient.mainHandler;
					Method relaunchMethod = NoticeClient.relaunchMethod;
					int sdkInt = Build.VERSION.SDK_INT;
					if(sdkInt >= 28) {
						activity.recreate();
					}
					else {
						boolean legacyRelaunch = sdkInt == 26 || sdkInt == 27;
						if((!legacyRelaunch || relaunchMethod != null) && (NoticeClient.stopHook != null || NoticeClient.fallbackStopHook != null)) {
							try {
								Object token = NoticeClient.tokenField.get(activity);
								if(token != null) {
									Object mainThread = NoticeClient.mainThreadField.get(activity);
									if(mainThread != null) {
										Application application = activity.getApplication();
										ActivityRecreateCallbacks callbacks = new ActivityRecreateCallbacks(activity);
										application.registerActivityLifecycleCallbacks(callbacks);
										handler.post(new iv0(15, callbacks, token));
										try {
											if(legacyRelaunch) {
												relaunchMethod.invoke(mainThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
											}
											else {
												activity.recreate();
											}
										}
										finally {
											handler.post(new qn0(21, application, callbacks));
										}
										return;
									}
								}
							}
							catch(Throwable th) {
								// any failure falls back to a plain recreate below
							}
						}
						activity.recreate();
					}
				}
				return;
			}
			case 1: {
				View view = (View) target;
				ColorResolver.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
				return;
			}
			case 2:
				((DrawerLayout) target).e(false);
				return;
			case 3: {
				// peeks the drawer at the callback's edge and cancels touches on the children
				DrawerDragCallback callback = (DrawerDragCallback) target;
				DrawerLayout drawerLayout = callback.drawerLayout;
				int edgeSize = callback.dragHelper.edgeSize;
				int gravity = callback.gravity;
				boolean leftEdge = gravity == 3;
				View drawer;
				int childLeft;
				if(leftEdge) {
					drawer = drawerLayout.f(3);
					childLeft = (drawer != null ? -drawer.getWidth() : 0) + edgeSize;
				}
				else {
					drawer = drawerLayout.f(5);
					childLeft = drawerLayout.getWidth() - edgeSize;
				}
				if(drawer != null && ((leftEdge && drawer.getLeft() < childLeft) || (!leftEdge && drawer.getLeft() > childLeft)) && drawerLayout.i(drawer) == 0) {
					DrawerParams layoutParams = (DrawerParams) drawer.getLayoutParams();
					callback.dragHelper.smoothSlideViewTo(drawer, childLeft, drawer.getTop());
					layoutParams.peeking = true;
					drawerLayout.invalidate();
					View otherDrawer = drawerLayout.f(gravity == 3 ? 5 : 3);
					if(otherDrawer != null) {
						drawerLayout.c(otherDrawer, true);
					}
					if(!drawerLayout.t) {
						long uptimeMillis = SystemClock.uptimeMillis();
						MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
						int childCount = drawerLayout.getChildCount();
						for(int i = 0; i < childCount; i++) {
							drawerLayout.getChildAt(i).dispatchTouchEvent(cancelEvent);
						}
						cancelEvent.recycle();
						drawerLayout.t = true;
					}
				}
				return;
			}
			case 4: {
				Triple triple = (Triple) target;
				NavigationTransition transition = (NavigationTransition) triple.first;
				if(transition != null) {
					transition.apply((NavigationView) triple.second, (NavigationView) triple.third, true);
				}
				return;
			}
			case 5: {
				JobRunner jobRunner = (JobRunner) target;
				TaskQueue taskQueue = (TaskQueue) jobRunner.executor;
				DispatchAction action = new DispatchAction(jobRunner, 21);
				((TaskScheduler) taskQueue).enqueue(action);
				return;
			}
			case 6: {
				com.google.android.gms.common.api.internal.m_2 settleTask = (com.google.android.gms.common.api.internal.m_2) target;
				settleTask.c = false;
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settleTask.b;
				DragHelper dragHelper = sideSheetBehavior.i;
				if(dragHelper != null && dragHelper.continueSettling()) {
					settleTask.c(settleTask.d);
				}
				else if(sideSheetBehavior.h == 2) {
					sideSheetBehavior.x(settleTask.d);
				}
				return;
			}
			case 7: {
				com.google.android.gms.common.api.internal.c0_2 writeTask = (com.google.android.gms.common.api.internal.c0_2) target;
				((AtomicReference) writeTask.c).set(null);
				Map map = null;
				synchronized(writeTask) {
					if(((AtomicMarkableReference) writeTask.b).isMarked()) {
						KeyValueMap keyValueMap = (KeyValueMap) ((AtomicMarkableReference) writeTask.b).getReference();
						synchronized(keyValueMap) {
							map = Collections.unmodifiableMap(new HashMap<>(keyValueMap.values));
						}
						AtomicMarkableReference atomicMarkableReference = (AtomicMarkableReference) writeTask.b;
						atomicMarkableReference.set((KeyValueMap) atomicMarkableReference.getReference(), false);
					}
				}
				if(map != null) {
					WriteTarget writeTarget = (WriteTarget) writeTask.d;
					((KeyValueWriter) writeTarget.writer).write((String) writeTarget.name, map, writeTask.a);
				}
				return;
			}
			case 8:
				((EndIconToggle) target).setIconShown(true);
				return;
			case 9: {
				DropdownEndIcon dropdownEndIcon = (DropdownEndIcon) target;
				boolean popupShowing = dropdownEndIcon.autoCompleteView.isPopupShowing();
				dropdownEndIcon.updateDropdownState(popupShowing);
				dropdownEndIcon.dropdownShowing = popupShowing;
				return;
			}
			case 10:
				((TextInputLayout) target).d.requestLayout();
				return;
			case 11: {
				UpdateCheckListener updateCheckListener = (UpdateCheckListener) target;
				Handler handler = AdMobManager.mainHandler;
				updateCheckListener.onCheckComplete();
				return;
			}
			case 12:
				((UpdateCheckListener) target).onCheckComplete();
				return;
			case 13: {
				UpdateCheckListener updateCheckListener = (UpdateCheckListener) target;
				Handler handler = AdMobManager.mainHandler;
				updateCheckListener.onCheckComplete();
				return;
			}
			case 14: {
				AdController adController = AdController.instance;
				MainActivityTask mainActivityTask = (MainActivityTask) target;
				adController.initialized = true;
				ArrayList<String> logBuffer = DebugLog.logBuffer;
				mainActivityTask.run();
				return;
			}
			case 15: {
				AppLovinAds appLovinAds = (AppLovinAds) target;
				Activity activity = appLovinAds.activity;
				if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
					ArrayList<String> logBuffer = DebugLog.logBuffer;
					appLovinAds.show(activity, appLovinAds.placement);
				}
				return;
			}
			case 16: {
				x12 reloadTask = (x12) target;
				if((MaxInterstitialAd) reloadTask.d != null && ((AppLovinAds) reloadTask.f).enabled) {
					((MaxInterstitialAd) reloadTask.d).loadAd();
				}
				return;
			}
			case 17:
				((FreeExtendTask) target).execute();
				return;
			case 18: {
				RewardedAdListener rewardedAdListener = (RewardedAdListener) target;
				if(rewardedAdListener.rewardedAd != null && rewardedAdListener.manager.enabled) {
					rewardedAdListener.rewardedAd.loadAd();
				}
				return;
			}
			case 19:
				((FreeExtendTask) target).execute();
				return;
			case 20:
				((FreeExtendTask) target).execute();
				return;
			case 21: {
				InterstitialAdLoader interstitialAdLoader = (InterstitialAdLoader) target;
				if(interstitialAdLoader.ad != null && interstitialAdLoader.manager.enabled) {
					interstitialAdLoader.ad.loadAd(interstitialAdLoader);
				}
				return;
			}
			case 22: {
				StartAppRewardedLoader rewardedLoader = (StartAppRewardedLoader) target;
				if(rewardedLoader.startAppAd != null && rewardedLoader.manager.enabled) {
					rewardedLoader.startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, rewardedLoader);
				}
				return;
			}
			case 23: {
				UnityAdsManager unityAdsManager = ((UnityInitListener) target).manager;
				Activity activity = unityAdsManager.currentActivity();
				if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
					if(unityAdsManager.pendingInterstitialLoad) {
						ArrayList<String> logBuffer = DebugLog.logBuffer;
						unityAdsManager.pendingInterstitialLoad = false;
						unityAdsManager.loadInterstitial(activity);
					}
					if(unityAdsManager.pendingRewardedLoad) {
						ArrayList<String> logBuffer = DebugLog.logBuffer;
						unityAdsManager.pendingRewardedLoad = false;
						unityAdsManager.loadRewarded();
					}
					if(unityAdsManager.pendingBannerLoad) {
						ArrayList<String> logBuffer = DebugLog.logBuffer;
						unityAdsManager.pendingBannerLoad = false;
						unityAdsManager.loadBanner();
					}
					if(unityAdsManager.pendingAppOpenLoad) {
						ArrayList<String> logBuffer = DebugLog.logBuffer;
						unityAdsManager.pendingAppOpenLoad = false;
						unityAdsManager.loadAppOpen();
					}
				}
				return;
			}
			case 24:
				LevelPlayNativeAd.c((LevelPlayNativeAd) target);
				return;
			case 25: {
				ExcludedAppsActivity excludedAppsActivity = (ExcludedAppsActivity) target;
				int listVersion = ExcludedAppsActivity.listVersion;
				PackageManager packageManager = excludedAppsActivity.getPackageManager();
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
				LinkedHashMap entriesByPackage = new LinkedHashMap();
				for(ResolveInfo resolveInfo : queryIntentActivities) {
					ActivityInfo activityInfo = resolveInfo.activityInfo;
					if(activityInfo != null) {
						String packageName = activityInfo.packageName;
						if(packageName != null && !entriesByPackage.containsKey(packageName)) {
							CharSequence loadLabel = resolveInfo.loadLabel(packageManager);
							String label = loadLabel != null ? loadLabel.toString() : packageName;
							Drawable drawable = null;
							try {
								drawable = packageManager.getApplicationIcon(packageName);
							}
							catch(PackageManager.NameNotFoundException ignored) {
							}
							Set stringSet = ((SharedPreferences) excludedAppsActivity.excludedAppsStore.preferences).getStringSet("excluded_packages", null);
							Set excludedPackages = (stringSet == null || stringSet.isEmpty()) ? new LinkedHashSet() : new LinkedHashSet(stringSet);
							entriesByPackage.put(packageName, new ExcludedAppEntry(packageName, label, drawable, excludedPackages.contains(packageName)));
						}
					}
				}
				ArrayList entries = new ArrayList(entriesByPackage.values());
				Collator collator = Collator.getInstance(Locale.getDefault());
				Collections.sort(entries, Comparator.comparing(new EntryFunction(2), collator));
				excludedAppsActivity.runOnUiThread(new DispatchRunnable(8, excludedAppsActivity, entries));
				return;
			}
			case 26:
				MainActivity.enableMarqueeSelection((TextView) target);
				return;
			case 27: {
				TestActivity testActivity = (TestActivity) ((ErrorListener) target).activity;
				int lineTop = testActivity.resultText.getLayout().getLineTop(testActivity.resultText.getLineCount()) - testActivity.resultText.getHeight();
				if(lineTop > 0) {
					testActivity.resultText.scrollTo(0, lineTop);
				}
				return;
			}
			case 28:
				((CarouselLayoutManager) target).l0();
				return;
			default:
				((InviteResultCallback) target).onResult("json build failed", null, false);
				return;
		}
	}
}

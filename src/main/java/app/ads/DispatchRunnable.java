/*
 * Carries many small deferred calls in one Runnable, chosen by an integer action with two untyped
 * arguments that each case casts. Posting an instance to a handler or UI thread moves the call
 * there: banner loads, ad outcome callbacks followed by a reload, Unity Ads init retries, list
 * refreshes, and result callbacks. Each code must be built with argument types that match its
 * case, or run throws a ClassCastException.
 */
package app.ads;

import android.app.Activity;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.common.util.concurrent.ListenableFuture;

import app.callbacks.InterstitialShowListener;
import app.dispatch.AppListAdapter;
import app.dispatch.FreeExtendTask;
import app.dispatch.UpdateCheckListener;
import app.serverlist.AdminNoticeManager;
import app.serverlist.LineListener;
import app.serverlist.NoticeWebViewClient;
import app.serverlist.ResultCallback;
import app.serverlist.SubscriptionCallback;

import compat.TaskRunnable;

import hyper.rex.vultravpn.ui.ExcludedAppsActivity;
import hyper.rex.vultravpn.ui.InviteFriendsActivity;
import hyper.rex.vultravpn.ui.LogViewerActivity;
import hyper.rex.vultravpn.ui.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object arg1;
    public final Object arg2;

    /**
     * General constructor, used for every code except 4 and 5.
     */
    public DispatchRunnable(int action, Object arg1, Object arg2) {
        this.action = action;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public void run() {
        int code = action;
        switch (code) {
            // Code 0: arg1 is the Activity and arg2 the AdView the banner loads into.
            case 0: {
                Activity act = (Activity) arg1;
                AdView view = (AdView) arg2;
                AdMobManager.loadBanner(act, view);
                return;
            }
            case 1: {
                MainActivity act = (MainActivity) arg1;
                UpdateCheckListener cb = (UpdateCheckListener) arg2;
                act.runOnUiThread(new TaskRunnable(11, act, cb));
                return;
            }
            case 2: {
                InterstitialShowListener listener = (InterstitialShowListener) arg1;
                FreeExtendTask task = (FreeExtendTask) arg2;
                // The caller hears the result first, then the connect interstitial is reloaded so
                // one is ready for next time.
                task.handleRewardResult();
                AdManager manager = (AdManager) listener.target;
                manager.loadConnectAd();
                return;
            }
            case 3: {
                InterstitialShowListener listener = (InterstitialShowListener) arg1;
                FreeExtendTask task = (FreeExtendTask) arg2;
                task.handleRewardResult();
                AdManager manager = (AdManager) listener.target;
                // Same order as code 2, but the disconnect interstitial is reloaded.
                manager.loadDisconnectAd();
                return;
            }
            case 4: {
                // Code 4 comes from the (UnityInitListener, long, Activity) constructor, which
                // puts the activity in arg1 and the listener in arg2.
                UnityInitListener listener = (UnityInitListener) arg2;
                Activity act = (Activity) arg1;
                UnityAdsManager manager = listener.owner;
                int retryCount = manager.initRetries;
                // Passes the callback still held in pendingInitCallback, which UnityInitListener
                // leaves in place while retrying.
                manager.initialize(act, manager.pendingInitCallback);
                return;
            }
            case 5: {
                UnityShowListener listener = (UnityShowListener) arg1;
                FreeExtendTask cb = (FreeExtendTask) arg2;
                // Code 5 follows a Unity show failure: the caller is told no ad was available,
                // then loadRewardAd is called.
                cb.handleAdUnavailable();
                UnityAdsManager manager = listener.owner;
                manager.loadRewardAd();
                return;
            }
            case 8: {
                ExcludedAppsActivity act = (ExcludedAppsActivity) arg1;
                ArrayList apps = (ArrayList) arg2;
                // Code 8 stores the loaded app list on the activity and marks it loaded before
                // refreshing the adapter.
                act.allApps = apps;
                act.loaded = true;
                AppListAdapter adapter = (AppListAdapter) act.adapter;
                ArrayList src = (ArrayList) adapter.source;
                // The adapter's source list is refilled in place rather than replaced, so the
                // adapter keeps the same list object.
                src.clear();
                src.addAll(apps);
                ExcludedAppsActivity host = (ExcludedAppsActivity) adapter.host;
                // Re-applies the current search text, or an empty filter when the field has no
                // text, so the new list shows already filtered.
                adapter.filterItems(host.searchInput.getText() != null ? host.searchInput.getText().toString() : "");
                act.updateEmptyState();
                return;
            }
            // Code 9: arg1's target must be an InviteFriendsActivity, and arg2 is the text put in
            // its code field.
            case 9:
                ((InviteFriendsActivity) ((InterstitialShowListener) arg1).target).codeInput.setText((String) arg2);
                return;
            case 10:
                LogViewerActivity.reportCaptureError((LogViewerActivity) arg1, (Exception) arg2);
                return;
            case 11:
                LogViewerActivity.runLogcatCapture((LogViewerActivity) arg1, (String) arg2);
                return;
            case 12:
                MainActivity.runHandleUpdateInfo((MainActivity) arg1, (AppUpdateInfo) arg2);
                return;
            case 13:
                // As in code 9, the listener's target supplies the activity.
                MainActivity.runTryAutoBindInviteCode((MainActivity) ((InterstitialShowListener) arg1).target, (String) arg2);
                return;
            case 16: {
                NoticeWebViewClient client = (NoticeWebViewClient) arg1;
                WebView view = (WebView) arg2;
                AdminNoticeManager manager = client.manager;
                // Code 16 measures the notice WebView's content for the manager that owns the
                // client.
                AdminNoticeManager.measureContentHeight(manager, view);
                return;
            }
            case 17: {
                LineListener cb = (LineListener) arg1;
                String line = (String) arg2;
                cb.onNewLine(line);
                return;
            }
            // Codes 18 and 19 are a pair: 18 reports "ok" with arg2 as the value and true, 19
            // reports the exception's message with null and false.
            case 18:
                ((ResultCallback) arg1).onResult("ok", (String) arg2, true);
                return;
            case 19:
                ((ResultCallback) arg1).onResult(((Exception) arg2).getMessage(), null, false);
                return;
            // Code 20 is the success half for SubscriptionCallback; the default branch is its
            // failure half.
            case 20:
                ((SubscriptionCallback) arg1).report("ok", (String) arg2, true);
                return;
            // Every code above 20 ends here and casts arg2 to Exception.
            default: {
                // Codes 6, 7, 14 and 15 have no case either, so they also reach this branch.
                Exception e = (Exception) arg2;
                ((SubscriptionCallback) arg1).report(e.getMessage(), null, false);
            }
        }
    }

    /**
     * Builds code 4. The delay is not stored; UnityInitListener passes the same value to
     * postDelayed.
     */
    public DispatchRunnable(UnityInitListener listener, long delay, Activity activity) {
        this.action = 4;
        this.arg2 = listener;
        this.arg1 = activity;
    }

    /**
     * Builds code 5; the message is not stored.
     */
    public DispatchRunnable(UnityShowListener listener, FreeExtendTask callback, String message) {
        this.action = 5;
        this.arg1 = listener;
        this.arg2 = callback;
    }
}

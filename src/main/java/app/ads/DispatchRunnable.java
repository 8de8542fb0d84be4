package app.ads;

import android.app.Activity;
import android.os.Handler;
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
import app.serverlist.ResultCallback2;

import compat.TaskRunnable;

import hyper.rex.vultravpn.ui.ExcludedAppsActivity;
import hyper.rex.vultravpn.ui.InviteFriendsActivity;
import hyper.rex.vultravpn.ui.LogViewerActivity;
import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.util.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Shared runnable type. action picks the branch, and arg1 and arg2 are cast to the types that
 * branch expects. A mismatched pair throws ClassCastException when run.
 */
public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object arg1;
    public final Object arg2;

    /**
     * General constructor, used for every code except 4, 5 and 14.
     */
    public DispatchRunnable(int action, Object arg1, Object arg2) {
        this.action = action;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public void run() {
        int code = action;
        Object a1 = arg1;
        Object a2 = arg2;
        switch (code) {
            case 0: {
                Activity act = (Activity) a1;
                AdView view = (AdView) a2;
                AdMobManager.loadBanner(act, view);
                return;
            }
            case 1: {
                MainActivity act = (MainActivity) a1;
                UpdateCheckListener cb = (UpdateCheckListener) a2;
                Handler handler = AdMobManager.mainHandler;
                act.runOnUiThread(new TaskRunnable(11, act, cb));
                return;
            }
            case 2: {
                InterstitialShowListener outer = (InterstitialShowListener) a1;
                FreeExtendTask c = (FreeExtendTask) a2;
                // The result goes to the caller first, then the next connect ad is loaded for the
                // following show. Case 3 does the same for disconnect.
                c.handleRewardResult();
                AdManager manager = (AdManager) outer.target;
                manager.loadConnectAd();
                return;
            }
            case 3: {
                InterstitialShowListener outer = (InterstitialShowListener) a1;
                FreeExtendTask c = (FreeExtendTask) a2;
                c.handleRewardResult();
                AdManager manager = (AdManager) outer.target;
                manager.loadDisconnectAd();
                return;
            }
            case 4: {
                UnityInitListener l = (UnityInitListener) a2;
                Activity act = (Activity) a1;
                UnityAdsManager outer = l.owner;
                int state = outer.initState;
                ArrayList entries = DebugLog.entries;
                // Retries Unity initialization with the callback still stored on the manager, so
                // the waiting caller is kept.
                outer.initialize(act, outer.pendingInitCallback);
                return;
            }
            case 5: {
                UnityShowListener outer = (UnityShowListener) a1;
                FreeExtendTask cb = (FreeExtendTask) a2;
                // The caller learns the ad is unavailable, then a rewarded ad is reloaded.
                cb.handleAdUnavailable();
                UnityAdsManager manager = outer.owner;
                manager.loadRewardAd();
                return;
            }
            case 8: {
                ExcludedAppsActivity act = (ExcludedAppsActivity) a1;
                ArrayList apps = (ArrayList) a2;
                // The adapter's source list is refilled in place. The current search text is
                // applied again, or an empty string when the text is null, and the empty state is
                // then refreshed.
                act.allApps = apps;
                act.loaded = true;
                AppListAdapter adapter = (AppListAdapter) act.adapter;
                ArrayList src = (ArrayList) adapter.source;
                src.clear();
                src.addAll(apps);
                ExcludedAppsActivity host = (ExcludedAppsActivity) adapter.host;
                adapter.filterItems(host.searchInput.getText() != null ? host.searchInput.getText().toString() : "");
                act.updateEmptyState();
                return;
            }
            case 9:
                ((InviteFriendsActivity) ((InterstitialShowListener) a1).target).codeInput.setText((String) a2);
                return;
            case 10:
                LogViewerActivity.reportCaptureError((LogViewerActivity) a1, (Exception) a2);
                return;
            case 11:
                LogViewerActivity.runLogcatCapture((LogViewerActivity) a1, (String) a2);
                return;
            case 12:
                MainActivity.runHandleUpdateInfo((MainActivity) a1, (AppUpdateInfo) a2);
                return;
            case 13:
                MainActivity.runTryAutoBindInviteCode((MainActivity) ((InterstitialShowListener) a1).target, (String) a2);
                return;
            case 16: {
                NoticeWebViewClient outer = (NoticeWebViewClient) a1;
                WebView view = (WebView) a2;
                AdminNoticeManager m = outer.manager;
                AdminNoticeManager.measureContentHeight(m, view);
                return;
            }
            case 17: {
                LineListener cb = (LineListener) a1;
                String line = (String) a2;
                ArrayList entries = DebugLog.entries;
                cb.onNewLine(line);
                return;
            }
            case 18:
                ((ResultCallback) a1).onResult("ok", (String) a2, true);
                return;
            case 19:
                ((ResultCallback) a1).onResult(((Exception) a2).getMessage(), null, false);
                return;
            case 20:
                ((ResultCallback2) a1).report("ok", (String) a2, true);
                return;
            // Every code above 20 ends here and casts a2 to Exception.
            default: {
                Exception e = (Exception) a2;
                ((ResultCallback2) a1).report(e.getMessage(), null, false);
            }
        }
    }

    /**
     * The delay is applied by the caller's postDelayed and is not stored here.
     */
    public DispatchRunnable(UnityInitListener o, long delay, Activity act) {
        this.action = 4;
        this.arg2 = o;
        this.arg1 = act;
    }

    /**
     * The message is not kept, since case 5 needs only the listener and the callback.
     */
    public DispatchRunnable(UnityShowListener o, FreeExtendTask cb, String msg) {
        this.action = 5;
        this.arg1 = o;
        this.arg2 = cb;
    }
}

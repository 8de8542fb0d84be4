package app.callbacks;

import android.content.SharedPreferences;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import app.ads.AdCallbackRunnable;
import app.ads.AdManager;
import app.ads.DispatchRunnable;
import app.dispatch.FreeExtendTask;
import compat.TaskRunnable;
import hyper.rex.vultravpn.ui.InviteFriendsActivity;
import hyper.rex.vultravpn.util.DebugLog;

/**
 * Listener with a target and a payload, its use picked by kind. Kinds 3 and 4 listen to a shown
 * LevelPlay connect / disconnect interstitial of the AdManager target, reporting to the
 * FreeExtendTask payload. Kind 15 reads the install referrer for the InviteFriendsActivity target
 * and keeps its invite code in the SharedPreferences payload.
 */
public final class InterstitialShowListener implements LevelPlayInterstitialAdListener, InstallReferrerStateListener {
    public final Object target;
    public final Object payload;
    public final int kind;

    public InterstitialShowListener(Object target, boolean flag, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void onAdDisplayed(LevelPlayAdInfo adInfo) {
        ((AdManager) target).handler.post(new TaskRunnable(payload, 17));
    }

    // The result goes to the caller, then the slot's next ad loads (DispatchRunnable 2 / 3).
    @Override
    public void onAdClosed(LevelPlayAdInfo adInfo) {
        ((AdManager) target).handler.post(new DispatchRunnable(kind == 3 ? 2 : 3, this, payload));
    }

    @Override
    public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
        AdManager manager = (AdManager) target;
        manager.handler.post(new AdCallbackRunnable((FreeExtendTask) payload, "display failed"));
        if (kind == 3) {
            manager.loadConnectAd();
        } else {
            manager.loadDisconnectAd();
        }
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo adInfo) {
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError error) {
    }

    @Override
    public void onAdClicked(LevelPlayAdInfo adInfo) {
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
    }

    /**
     * The referrer is read once: any answer marks it read. A code found in it is kept and put
     * into the activity's code input on the UI thread (DispatchRunnable 9).
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        InviteFriendsActivity activity = (InviteFriendsActivity) target;
        String code = null;
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK && activity.installReferrerClient != null) {
                code = InviteFriendsActivity.extractReferrerCode(activity.installReferrerClient.getInstallReferrer().getInstallReferrer());
            }
        } catch (Exception e) {
            DebugLog.logMessage("InstallReferrer failed", e);
        }
        ((SharedPreferences) payload).edit().putString("referrer_code", code).putBoolean("referrer_read", true).apply();
        if (code != null) {
            activity.runOnUiThread(new DispatchRunnable(9, this, code));
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}

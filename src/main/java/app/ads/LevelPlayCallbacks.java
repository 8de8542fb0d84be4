/*
 * Receives LevelPlay init results and interstitial events for AdManager. Init success, or the
 * final failure, hands the waiting pendingAction to the owner's handler. Success also schedules
 * the replay of flagged loads, while earlier failures schedule retries. Interstitial events only
 * set the owner's disconnect flags.
 */
package app.ads;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.Objects;

public final class LevelPlayCallbacks implements LevelPlayInitListener, LevelPlayInterstitialAdListener {
    public final AdManager owner;

    public LevelPlayCallbacks(AdManager owner) {
        this.owner = owner;
    }

    @Override
    public void onInitSuccess(LevelPlayConfiguration configuration) {
        owner.initializing = false;
        owner.initialized = true;
        owner.retryCount = 0;

        Runnable pending = owner.pendingAction;
        owner.pendingAction = null;
        if (pending != null) {
            // Posted to the owner's handler rather than run inside the callback.
            owner.handler.post(pending);
        }

        // Posted after the pending action on the same handler and delayed 500 ms, so the pending
        // action runs before the flagged loads are replayed.
        owner.handler.postDelayed(new InitRunnable(this, 0), 500);
    }

    @Override
    public void onInitFailed(LevelPlayInitError error) {
        owner.initializing = false;
        owner.initialized = false;
        Objects.toString(error);

        // Retry up to three times, five seconds apart, then release the waiting callback
        if (owner.retryCount < 3) {
            owner.retryCount++;
            owner.handler.postDelayed(new InitRunnable(this, 1), 5000);
        } else {
            owner.retryCount = 0;
            Runnable pending = owner.pendingAction;
            owner.pendingAction = null;
            if (pending != null) {
                owner.handler.post(pending);
            }
        }
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo adInfo) {
        // Only the disconnect ad's state is tracked here.
        owner.disconnectLoading = false;
        owner.disconnectReady = true;
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError error) {
        owner.disconnectLoading = false;
        owner.disconnectReady = false;
        Objects.toString(error);
    }

    @Override
    public void onAdDisplayed(LevelPlayAdInfo adInfo) {}
    @Override
    public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {}
    @Override
    public void onAdClicked(LevelPlayAdInfo adInfo) {}
    @Override
    public void onAdClosed(LevelPlayAdInfo adInfo) {}
    @Override
    public void onAdInfoChanged(LevelPlayAdInfo adInfo) {}
}

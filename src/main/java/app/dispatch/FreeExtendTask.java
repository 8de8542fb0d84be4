/*
 * Holds one deferred outcome of an ad flow tied to MainActivity and reacts to it through three
 * entry points: a reward result, the ad's launch, and the ad being unavailable. Kinds 0 and 1 just
 * run their Runnable on a result or on unavailability, and stamp the last interstitial time on
 * launch. Other kinds drive the free-session extension. They clear the extend wait state and the
 * button's loading state, then either grant the extension or show a toast.
 */
package app.dispatch;

import android.widget.Toast;

import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.util.DebugLog;

// Kinds 0 and 1 carry a Runnable; any other kind carries a one-element reward flag.
public final class FreeExtendTask {
    public final MainActivity activity;
    public final Object payload;
    public final int kind;

    public FreeExtendTask(MainActivity activity,
                   Object payload,
                   int kind) {
        this.kind = kind;
        this.payload = payload;
        this.activity = activity;
    }

    public final void handleRewardResult() {
        switch (kind) {
            case 0:
                ((Runnable) payload).run();
                break;
            case 1:
                ((Runnable) payload).run();
                break;
            default:
        MainActivity mainActivity = activity;
        // The array is read when handleRewardResult runs, not when the task was built, so whatever
        // wrote granted[0] before this call decides the outcome; an empty array throws
        // ArrayIndexOutOfBoundsException.
        boolean[] granted = (boolean[]) payload;
        // Wait and loading state are cleared before the branch, so the button recovers whether or
        // not the reward was granted.
        MainActivity.clearExtendAdWaitActive(mainActivity);
        MainActivity.runSetExtendButtonLoadingFalse(mainActivity);
                if (granted[0]) {
                    MainActivity.runGrantFreeSessionExtension(mainActivity);
                } else {
                    Toast.makeText(mainActivity,
                        R.string.free_extend_no_reward,
                        Toast.LENGTH_SHORT).show();
                }
        }
    }

    public final void recordLaunchTime() {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = activity;
        MainActivity.setLastInterstitialShownAtMs(mainActivity, System.currentTimeMillis());
                if (DebugLog.logBuffer != null) {
        }
                break;
            }
            case 1: {
                MainActivity mainActivity = activity;
        MainActivity.setLastInterstitialShownAtMs(mainActivity, System.currentTimeMillis());
                if (DebugLog.logBuffer != null) {
        }
                break;
            }
            default: {
                if (DebugLog.logBuffer != null) {
        }
            }
        }
    }

    public final void handleAdUnavailable() {
        switch (kind) {
            case 0:
                ((Runnable) payload).run();
                break;
            case 1:
                ((Runnable) payload).run();
                break;
            default:
        MainActivity mainActivity = activity;
        MainActivity.clearExtendAdWaitActive(mainActivity);
        MainActivity.runSetExtendButtonLoadingFalse(mainActivity);
                Toast.makeText(mainActivity,
                    R.string.free_extend_ad_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }
}

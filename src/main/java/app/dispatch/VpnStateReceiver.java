/*
 * Updates MainActivity from VPN start and stop broadcasts. A mode 0 instance reacts only to the
 * VPN_STOPPED action and any other mode only to VPN_STARTED. Stop handling clears the running and
 * connected flags, drops any pending connect interstitial, stops polling, sync and the
 * free-session tick, then refreshes the UI.
 */
package app.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hyper.rex.vultravpn.ui.MainActivity;

public final class VpnStateReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int mode;

    public VpnStateReceiver(MainActivity activity,
                     int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0: {
                // The action string is the receiver of equals, so a null action simply fails the
                // match.
                boolean stopped = "hyper.rex.vultravpn.VPN_STOPPED".equals(intent.getAction());
                if (stopped) {
                    MainActivity mainActivity = activity;
        MainActivity.setVpnRunning(mainActivity, false);
        MainActivity.setVpnConnected(mainActivity, false);
        MainActivity.clearPendingConnectInterstitial(mainActivity);
        MainActivity.runStopSpeedPolling(mainActivity);
        MainActivity.runStopConnectionSync(mainActivity);
        MainActivity.runStopFreeSessionTick(mainActivity);
        MainActivity.runUpdateUI(mainActivity);
                }
                break;
            }
            default: {
                boolean started = "hyper.rex.vultravpn.VPN_STARTED".equals(intent.getAction());
                if (started) {
                    // runOnUiThread runs the task at once when already on the UI thread and posts
                    // it otherwise.
                    activity.runOnUiThread(new VpnConnectedTask(this, 0));
                }
            }
        }
    }
}

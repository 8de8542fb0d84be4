/*
 * Routes clicks on MainActivity controls by a fixed action code. 0 opens the extend dialog, 1
 * copies the log, 2 toggles the connection, 3 opens the speed test screen, 4 and 5 open the add
 * and delete config dialogs, 6 refreshes the log, and any other code clears the log.
 */
package app.dispatch;

import android.content.Intent;
import android.view.View;

import checks.ActivityChecks;

import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.ui.SpeedTestActivity;
import hyper.rex.vultravpn.util.DebugLog;

import java.util.ArrayList;

public final class MainClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final MainActivity host;

    public MainClickListener(MainActivity owner, int action) {
        this.action = action;
        this.host = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity.runShowExtendChoiceDialog(this.host);
                break;
            case 1:
                MainActivity.runCopyLogToClipboard(this.host);
                break;
            case 2:
                MainActivity mainActivity = this.host;
                // A running VPN is stopped through runDoStopVpn when ActivityChecks.isActive
                // reports the activity as active, and through runDisconnectVpn otherwise. When the
                // VPN is not running, connecting goes ahead here only if the
                // notification-permission step returns false.
                if (MainActivity.isVpnRunning(mainActivity)) {
                    if (ActivityChecks.isActive(mainActivity)) {
                        MainActivity.runDoStopVpn(mainActivity);
                    } else {
                        MainActivity.runDisconnectVpn(mainActivity);
                    }
                } else if (!MainActivity.runRequestNotificationPermissionBeforeConnect(mainActivity)) {
                    MainActivity.runConnectFromButton(mainActivity);
                }
                break;
            case 3:
                MainActivity currentActivity = this.host;
                currentActivity.startActivity(new Intent(currentActivity, (Class<?>) SpeedTestActivity.class));
                break;
            case 4:
                MainActivity.runShowV2RayConfigDialog(this.host);
                break;
            case 5:
                MainActivity.runShowDeleteSelectedV2RayConfigDialog(this.host);
                break;
            case 6:
                MainActivity.runRefreshLogScroll(this.host);
                break;
            default:
                MainActivity owner = this.host;
                owner.getClass();
                ArrayList logBuffer = DebugLog.logBuffer;
                // The shared log buffer is cleared while holding its own monitor, and then the
                // view is refreshed to show the empty log.
                synchronized (logBuffer) {
                    logBuffer.clear();
                }
                MainActivity.runRefreshLogScroll(owner);
                break;
        }
    }
}

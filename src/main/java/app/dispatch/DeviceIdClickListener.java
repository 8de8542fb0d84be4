/*
 * Sends clicks on the device ID screen to one of two static handlers on DeviceIdActivity, passing
 * the activity, the device ID captured at construction and the clicked view.
 */
package app.dispatch;

import android.view.View;

import hyper.rex.vultravpn.ui.DeviceIdActivity;

/**
 * Kind 0 runs onRevealClick with the activity and device ID. Any other kind runs
 * onCopyClick.
 */
public final class DeviceIdClickListener implements View.OnClickListener {

    /**
     * Captured once, so later clicks use the ID known when the listener was made.
     */
    public final String deviceId;
    public final DeviceIdActivity activity;
    public final int kind;

    public DeviceIdClickListener(DeviceIdActivity activity, String deviceId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.deviceId = deviceId;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                DeviceIdActivity.onRevealClick(activity, deviceId, view);
                return;
            default:
                DeviceIdActivity.onCopyClick(activity, deviceId, view);
                return;
        }
    }
}

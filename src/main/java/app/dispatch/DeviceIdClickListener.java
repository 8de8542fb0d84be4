package app.dispatch;

import android.view.View;

import hyper.rex.vultravpn.ui.DeviceIdActivity;

/**
 * Kind 0 runs onResume$lambda$2 with the activity and device ID. Any other kind runs
 * onResume$lambda$3.
 */
public final class DeviceIdClickListener implements View.OnClickListener {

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
                DeviceIdActivity.onResume$lambda$2(activity, deviceId, view);
                return;
            default:
                DeviceIdActivity.onResume$lambda$3(activity, deviceId, view);
                return;
        }
    }
}

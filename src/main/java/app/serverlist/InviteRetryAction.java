package app.serverlist;

import org.json.JSONObject;

/**
 * Posted once the device id is known (InviteRewardManager.label): announces the device to the
 * invite server with an info request, so its invite code exists before the invite screen asks.
 * The reply is not needed here.
 */
public final class InviteRetryAction implements Runnable, ResultCallback {
    public final InviteRewardManager manager;

    public InviteRetryAction(InviteRewardManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (!manager.configured || manager.label == null) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("device_id", manager.label);
        } catch (Exception e) {
            return;
        }
        manager.send(18, payload, this);
    }

    @Override
    public final void onResult(String message, String body, boolean success) {
    }
}

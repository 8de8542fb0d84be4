/*
 * Takes the reply to an invite request and updates the invite screen; mode 0 handles a reward
 * claim, any other mode a refresh of invite info. A reply is usable only when success is true and
 * body is non-null, and the body is parsed as a JSON object. Claim replies toast the result and
 * then request fresh info. Refresh replies hand the JSON to renderInviteInfo. Errors become a
 * toast for claims and status text for refreshes.
 */
package app.dispatch;

import android.widget.Toast;

import com.zuri.vpn.R;

import app.serverlist.ResultCallback;

import hyper.rex.vultravpn.ui.InviteFriendsActivity;

import org.json.JSONObject;

public final class InviteResultCallback implements ResultCallback {
    public final InviteFriendsActivity activity;
    public final int mode;

    public InviteResultCallback(InviteFriendsActivity activity,
                         int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResult(String errorMsg, String body, boolean success) {
        int mode = this.mode;
        InviteFriendsActivity inviteFriendsActivity = this.activity;
        switch (mode) {
            case 0: { // claimButton
                if (success && body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // A missing claimed_ms becomes 0 and counts as nothing claimed:
                        // {"claimed_ms": 7200000} toasts the formatted duration, while {} shows
                        // the nothing-to-claim message.
                        long claimedMs = json.optLong("claimed_ms", 0L);
                        boolean hasClaimed = claimedMs > 0;
                        if (hasClaimed) {
                            String durationStr = InviteFriendsActivity.formatDurationHours(claimedMs);
                            Toast.makeText(inviteFriendsActivity, inviteFriendsActivity.getString(R.string.invite_claimed_toast, durationStr), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(inviteFriendsActivity, R.string.invite_nothing_to_claim, Toast.LENGTH_SHORT).show();
                        }
                        inviteFriendsActivity.requestInviteInfo();
                    } catch (Exception e) {
                        inviteFriendsActivity.claimButton.setEnabled(true);
                        Toast.makeText(inviteFriendsActivity, R.string.invite_error, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                inviteFriendsActivity.claimButton.setEnabled(true);
                // A null errorMsg falls back to the generic invite error string.
                String toastMsg = errorMsg != null ? errorMsg : inviteFriendsActivity.getString(R.string.invite_error);
                Toast.makeText(inviteFriendsActivity, toastMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            default: { // refresh
                if (success && body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        inviteFriendsActivity.renderInviteInfo(json);
                    } catch (Exception e) {
                        String errorText = inviteFriendsActivity.getString(R.string.invite_error);
                        inviteFriendsActivity.statusText.setText(errorText);
                    }
                } else {
                    String displayText = errorMsg != null ? errorMsg : inviteFriendsActivity.getString(R.string.invite_error);
                    inviteFriendsActivity.statusText.setText(displayText);
                }
            }
        }
    }
}

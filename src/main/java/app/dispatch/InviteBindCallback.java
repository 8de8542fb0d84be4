package app.dispatch;

import android.widget.Toast;

import com.zuri.vpn.R;

import app.serverlist.ResultCallback;

import hyper.rex.vultravpn.ui.InviteFriendsActivity;

/**
 * Result of binding an invite code: on success the code is stored and the input locked, as the
 * screen does for a stored code; on failure the bind button comes back with the error shown.
 */
public final class InviteBindCallback implements ResultCallback {
    public final InviteFriendsActivity activity;
    public final String code;

    public InviteBindCallback(InviteFriendsActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onResult(String errorMsg, String body, boolean success) {
        if (success) {
            activity.inviteStore.setBoundInviteCode(code);
            activity.codeInput.setEnabled(false);
            activity.bindButton.setEnabled(false);
            activity.statusText.setText(R.string.invite_already_bound);
            // The inviter's reward shows in a fresh info reply.
            activity.requestInviteInfo();
            return;
        }
        activity.bindButton.setEnabled(true);
        Toast.makeText(activity, errorMsg != null ? errorMsg : activity.getString(R.string.invite_error), Toast.LENGTH_SHORT).show();
    }
}

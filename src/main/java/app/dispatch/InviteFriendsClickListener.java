/*
 * Handles every invite-screen button through one listener whose mode picks the action: back, copy
 * code, share code, claim rewards, or, for any other mode, bind a friend's code. Copy and share
 * refuse to act while the invite code is empty. Claim and bind first check that the invite service
 * is ready, disable their button, and hand the request to inviteUdp with a callback.
 */
package app.dispatch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.InviteFriendsActivity;

import java.util.Locale;

public final class InviteFriendsClickListener implements View.OnClickListener {
    public final InviteFriendsActivity activity;
    public final int mode;

    public InviteFriendsClickListener(InviteFriendsActivity activity,
                               int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        InviteFriendsActivity inviteFriendsActivity = this.activity;
        switch (mode) {
            case 0: { // backButton
                inviteFriendsActivity.getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            case 1: { // copyButton
                // inviteCode must be non-null; an empty string is treated as still loading and
                // shows a toast instead.
                boolean isEmpty = inviteFriendsActivity.inviteCode.isEmpty();
                if (isEmpty) {
                    Toast.makeText(inviteFriendsActivity, R.string.invite_code_loading, Toast.LENGTH_SHORT).show();
                    return;
                }
                // getSystemService may return null, in which case nothing is copied and no toast
                // appears.
                ClipboardManager clipboardManager = (ClipboardManager) inviteFriendsActivity.getSystemService("clipboard");
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("invite", inviteFriendsActivity.inviteCode));
                    Toast.makeText(inviteFriendsActivity, R.string.invite_copied, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 2: { // shareButton
                boolean isEmpty = inviteFriendsActivity.inviteCode.isEmpty();
                if (isEmpty) {
                    Toast.makeText(inviteFriendsActivity, R.string.invite_code_loading, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", inviteFriendsActivity.getString(R.string.invite_share_text, inviteFriendsActivity.inviteCode));
                inviteFriendsActivity.startActivity(Intent.createChooser(intent, inviteFriendsActivity.getString(R.string.invite_share)));
                return;
            }
            case 3: { // claimButton
                boolean checkInviteServiceReady = inviteFriendsActivity.checkInviteServiceReady();
                if (checkInviteServiceReady) {
                    // The button is disabled before the request goes out and is re-enabled by the
                    // result callback on its error paths, so a second tap cannot send a duplicate
                    // claim meanwhile.
                    inviteFriendsActivity.claimButton.setEnabled(false);
                    inviteFriendsActivity.inviteUdp.claimRewards(inviteFriendsActivity.deviceId, new InviteResultCallback(inviteFriendsActivity, 0));
                    return;
                }
                return;
            }
        }
        // Any mode other than 0 to 3 reaches this bind path, because each of those cases returns.
        CharSequence text = inviteFriendsActivity.codeInput.getText();
        // Trimming and upper-casing with Locale.ROOT makes the result independent of the device
        // language: " ab12c " becomes "AB12C" (5 chars, accepted), while "ab1" is rejected as
        // shorter than 4.
        String code = text != null ? text.toString().trim().toUpperCase(Locale.ROOT) : "";
        boolean tooShort = code.length() < 4;
        if (tooShort) {
            Toast.makeText(inviteFriendsActivity, R.string.invite_enter_code_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean checkInviteServiceReady = inviteFriendsActivity.checkInviteServiceReady();
        if (checkInviteServiceReady) {
            inviteFriendsActivity.bindButton.setEnabled(false);
            inviteFriendsActivity.inviteUdp.bindInviteCode(code, inviteFriendsActivity.deviceId, new InviteBindCallback(inviteFriendsActivity, code));
        }
    }
}

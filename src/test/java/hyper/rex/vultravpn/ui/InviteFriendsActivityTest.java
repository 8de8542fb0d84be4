/*
 * Checks InviteFriendsActivity against a LocalAppServer stub that is started before each test and
 * stopped after it. Each screen is opened as a given device, by writing ANDROID_ID first, and is
 * ready once the server has returned its invite code. One test runs a whole referral: the inviter
 * copies the code, a second device binds it, and the inviter reopens the screen and claims the
 * reward. The other checks that a code from a deep link is upper-cased, filled in and stored as
 * the referrer.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.zuri.vpn.R;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.LocalAppServer;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new stub for each test, so no invites or bindings carry over between tests.
     */
    private LocalAppServer srv;

    @Before
    public void startServer() throws Exception {
        srv = LocalAppServer.start(app);
    }

    @After
    public void stopServer() {
        srv.stop();
    }

    /**
     * Sets the device identity before building the screen, then waits up to 15 seconds for the
     * server to return an invite code.
     */
    private InviteFriendsActivity open(String device, Intent intent) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        InviteFriendsActivity a = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
        ScreenTestSupport.waitFor("the invite info", 15000, () -> !a.inviteCode.isEmpty());
        return a;
    }

    @Test
    public void aFriendBindsMyCodeAndIClaimTheReward() {
        InviteFriendsActivity mine = open("inviter-device-01", null);
        String code = mine.inviteCode;
        assertEquals(code, mine.codeText.getText().toString());
        // Claiming stays disabled until some friend has bound this code.
        assertFalse(mine.claimButton.isEnabled());
        mine.findViewById(R.id.copy_code_button).performClick();
        assertEquals(code, ScreenTestSupport.clipboardText());

        InviteFriendsActivity friend = open("invitee-device-02", null);
        // The code is typed in lower case with spaces around it; the bound value below equals the
        // original code, so input is trimmed and upper-cased.
        friend.codeInput.setText(" " + code.toLowerCase() + " ");
        friend.bindButton.performClick();
        ScreenTestSupport.waitFor("the bind", 15000, () -> friend.inviteStore.getBoundCode() != null);
        assertEquals(code, friend.inviteStore.getBoundCode());
        // Once a code is bound, the input is locked.
        assertFalse(friend.codeInput.isEnabled());

        // Reopening as the inviter fetches fresh invite info that now includes the friend's
        // binding.
        InviteFriendsActivity again = open("inviter-device-01", null);
        assertTrue(again.claimButton.isEnabled());
        // The history row shows the reward and the date the friend bound the code.
        TextView meta = again.historyList.getChildAt(0).findViewById(R.id.invite_row_meta);
        // The row's meta text joins the reward "1.0 h" and the UTC date of binding with a middle
        // dot.
        assertEquals("1.0 h · " + LocalDate.now(ZoneOffset.UTC), meta.getText().toString());
        again.claimButton.performClick();
        // The claim answers asynchronously, so the test waits for the toast built from the reward
        // amount.
        ScreenTestSupport.waitFor("the claim", 15000, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.invite_claimed_toast, "1.0")));
    }

    @Test
    public void aDeepLinkCodeIsPrefilledAndRemembered() {
        // The code arrives in lower case as the code query parameter of a VIEW link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/invite?code=ab12cd"));
        InviteFriendsActivity a = open("deeplink-device-03", link);

        assertEquals("AB12CD", a.codeInput.getText().toString());
        // The normalised code is stored in "invite_referrer" as well as filled into the input.
        assertEquals("AB12CD", app.getSharedPreferences("invite_referrer", 0).getString("referrer_code", null));
    }
}

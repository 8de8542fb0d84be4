/*
 * Checks how DeviceIdActivity masks, reveals and copies the ANDROID_ID it reads from the secure
 * settings. Each test writes the ID first and then builds the screen, so the screen sees it during
 * setup. The reveal button toggles between the masked and the full text, and copying always puts
 * the full ID on the clipboard.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import com.zuri.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdActivityTest {

    /**
     * Writes ANDROID_ID before the activity is built, because the screen reads it during setup.
     */
    private static DeviceIdActivity start(String androidId) {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return Robolectric.buildActivity(DeviceIdActivity.class).setup().get();
    }

    @Test
    public void revealTogglesTheMaskedIdAndCopyPutsItOnTheClipboard() {
        DeviceIdActivity a = start("1a2b3c4d5e6f7a8b");
        TextView id = a.findViewById(R.id.deviceIdText);
        TextView reveal = a.findViewById(R.id.deviceIdRevealButton);
        // For the 16-character ID, the first two and last two characters stay visible and the 12
        // in between become bullets.
        assertEquals("1a••••••••••••8b", id.getText().toString());

        reveal.performClick();
        assertEquals("1a2b3c4d5e6f7a8b", id.getText().toString());
        // While the ID is revealed, the button offers to hide it again.
        assertEquals(a.getString(R.string.device_id_hide), reveal.getText().toString());
        reveal.performClick();
        assertEquals("1a••••••••••••8b", id.getText().toString());

        a.findViewById(R.id.deviceIdCopyButton).performClick();
        // The copy gives the full ID even though the text was masked again just before.
        assertEquals("1a2b3c4d5e6f7a8b", ScreenTestSupport.clipboardText());
        assertEquals(a.getString(R.string.device_id_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idsOfFourCharactersOrFewerAreMaskedWhole() {
        // With four characters there is nothing left between a two-character head and a
        // two-character tail, so every character becomes a bullet.
        DeviceIdActivity a = start("abcd");
        assertEquals("••••", ((TextView) a.findViewById(R.id.deviceIdText)).getText().toString());
    }
}

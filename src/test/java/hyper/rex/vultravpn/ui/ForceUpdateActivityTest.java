/*
 * Checks ForceUpdateActivity against an update policy stored in "app_update_policy". The screen
 * shows the stored message and the installed version. Its update button opens the store page for
 * this package, and its exit button finishes the screen.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zuri.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {

    @Test
    public void forcedUpdateShowsThePolicyOpensTheStoreAndExitLeaves() {
        Context app = RuntimeEnvironment.getApplication();
        // The policy is stored before the screen is built, because the screen reads it during
        // setup.
        app.getSharedPreferences("app_update_policy", 0).edit()
                .putInt("min_version_code", 5).putString("message", "Version 5 is required").commit();
        ForceUpdateActivity a = Robolectric.buildActivity(ForceUpdateActivity.class).setup().get();

        assertEquals("Version 5 is required", ((TextView) a.findViewById(R.id.forceUpdateMessage)).getText().toString());
        // "1.0" is the installed version name of the build under test.
        assertEquals("Installed version: 1.0", ((TextView) a.findViewById(R.id.forceUpdateVersion)).getText().toString());

        a.findViewById(R.id.forceUpdateButton).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        // The store link uses the market: scheme with this app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        a.findViewById(R.id.forceUpdateExitButton).performClick();
        // Exit only finishes this screen; the test starts nothing after it.
        assertTrue(a.isFinishing());
    }
}

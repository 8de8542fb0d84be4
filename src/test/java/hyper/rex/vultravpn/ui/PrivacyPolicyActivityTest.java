/*
 * Checks under Robolectric that the privacy policy screen, once set up, loads the policy page
 * shipped in the app's assets into its web view.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zuri.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void loadsTheBundledPolicyPage() {
        PrivacyPolicyActivity a = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = a.findViewById(R.id.web_view);
        // Robolectric's web view records requested URLs instead of rendering them, so the last
        // loaded URL is what gets compared.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
    }
}

/*
 * Checks the ThemeCompat helpers under Robolectric. The first test stores an accent colour in
 * "theme_prefs" and checks that a real screen picks it up. The second builds a view tree by hand
 * and checks which tints the recursive theming walk replaces and which it keeps. The third checks
 * that excludeLocalNetworks adds three private ranges to a VpnService.Builder only when sharing is
 * on and the SDK level is 33 or higher.
 */
package app.vpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.zuri.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.crypto.AeadCipher;
import hyper.rex.vultravpn.ui.DeviceIdActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemeCompatTest {
    /**
     * The accent used by all three tests; each assertion compares against this exact ARGB value.
     */
    private static final int PURPLE = 0xFF673AB7;
    /**
     * The connect button's own fill, which the theming walk must leave alone.
     */
    private static final int BRAND_GREEN = 0xFF4CAF50;

    @Test
    public void screenTakesTheAccentFromThemePrefs() {
        // commit() writes synchronously, so the accent is already stored when the activity below
        // runs its setup and reads "theme_prefs".
        RuntimeEnvironment.getApplication().getSharedPreferences("theme_prefs", 0).edit()
                .putInt("accent_color", PURPLE).commit();

        Activity activity = Robolectric.buildActivity(DeviceIdActivity.class).setup().get();

        // Light theme: the toolbar and the status bar take the accent, the action button its fill.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The cast expects the toolbar background to be a plain ColorDrawable; any other drawable
        // type fails the test with a ClassCastException.
        assertEquals(PURPLE, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(PURPLE, activity.getWindow().getStatusBarColor());
        MaterialButton copy = activity.findViewById(R.id.deviceIdCopyButton);
        assertEquals(PURPLE, copy.getBackgroundTintList().getDefaultColor());
        // The window background is expected to be a layered drawable rather than a single colour.
        assertTrue(activity.getWindow().getDecorView().getBackground() instanceof LayerDrawable);
    }

    @Test
    public void connectButtonKeepsItsBrandColourWhileFieldsAndButtonsTakeTheAccent() {
        // A plain Activity is used so that only the tree built below is themed, with nothing from
        // a real screen layout.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // setTheme is called before setup() because a theme only takes effect if it is set before
        // the activity creates its views.
        controller.get().setTheme(R.style.Theme_WGVPN);
        Activity activity = controller.setup().get();
        LinearLayout page = new LinearLayout(activity);
        MaterialButton connect = new MaterialButton(activity);
        connect.setId(R.id.connectButton);
        connect.setBackgroundTintList(ColorStateList.valueOf(BRAND_GREEN));
        MaterialButton filled = new MaterialButton(activity);
        filled.setBackgroundTintList(ColorStateList.valueOf(0xFF2196F3));
        MaterialButton custom = new MaterialButton(activity);
        custom.setBackgroundTintList(ColorStateList.valueOf(0xFF795548));
        TextInputLayout input = new TextInputLayout(activity);
        EditText field = new EditText(activity);
        input.addView(field);
        page.addView(connect);
        page.addView(filled);
        page.addView(custom);
        page.addView(input);

        // Walks the whole page: the connect button, both other buttons and the text field inside
        // the TextInputLayout.
        ThemeCompat.applyThemeRecursive(activity, page, PURPLE, 0xFFFFFFFF,
                AeadCipher.createBackgroundDrawable(activity, PURPLE));

        // The connect button keeps BRAND_GREEN because it carries R.id.connectButton and that
        // exact tint.
        assertEquals(BRAND_GREEN, connect.getBackgroundTintList().getDefaultColor());
        // A default tint is replaced, a custom one stays.
        assertEquals(PURPLE, filled.getBackgroundTintList().getDefaultColor());
        assertEquals(0xFF795548, custom.getBackgroundTintList().getDefaultColor());
        // The expected highlight is PURPLE's RGB 673AB7 with the alpha lowered from FF to 66, so
        // selected text stays readable under the accent.
        assertEquals(0x66673AB7, field.getHighlightColor());
        assertEquals(PURPLE, input.getBoxStrokeColor());

        // A connect button without the brand green takes the accent fill.
        connect.setBackgroundTintList(ColorStateList.valueOf(0xFF123B70));
        // The walk can start at a single view: passing the connect button alone still applies the
        // accent once its tint is no longer BRAND_GREEN.
        ThemeCompat.applyThemeRecursive(activity, connect, PURPLE, 0xFFFFFFFF,
                AeadCipher.createBackgroundDrawable(activity, PURPLE));
        assertEquals(PURPLE, connect.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void sharingExcludesTheThreeLocalRangesFromApi33() throws Exception {
        List<IpPrefix> excluded = new ArrayList<>();
        VpnService service = new VpnService();
        // An anonymous Builder subclass records each prefix passed to excludeRoute instead of
        // calling the platform, so the test can read the ranges and their order.
        VpnService.Builder builder = service.new Builder() {
            @Override
            public VpnService.Builder excludeRoute(IpPrefix prefix) {
                excluded.add(prefix);
                return this;
            }
        };

        // With sharing off, no route is excluded.
        ThemeCompat.excludeLocalNetworks(builder, false);
        assertEquals(0, excluded.size());

        ThemeCompat.excludeLocalNetworks(builder, true);
        assertEquals(3, excluded.size());
        assertEquals("192.168.0.0/16", excluded.get(0).toString());
        assertEquals("172.16.0.0/12", excluded.get(1).toString());
        assertEquals("169.254.0.0/16", excluded.get(2).toString());

        // Before API 33 the platform has no excludeRoute, so nothing is added.
        excluded.clear();
        // The real SDK level is saved so that the finally block can restore it.
        int sdk = Build.VERSION.SDK_INT;
        // Robolectric lets the static SDK_INT be overwritten; 32 is one below the level where
        // excludeRoute exists.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            ThemeCompat.excludeLocalNetworks(builder, true);
        } finally {
            // Restored in finally so that later tests in the same JVM do not run with the faked
            // level, even if the call throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(0, excluded.size());
    }
}

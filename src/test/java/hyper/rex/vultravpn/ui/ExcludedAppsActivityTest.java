/*
 * Checks ExcludedAppsActivity against launcher entries registered in Robolectric's package
 * manager. Each test waits until the screen reports its list loaded, then reads the adapter's
 * source list. Ticking a row's checkbox saves the package to "excluded_packages", and a new screen
 * shows that saved exclusion as checked. Typing in the search field filters the list by label or
 * package name, ignoring case, and toggles the empty view.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.AppViewHolder;

import com.zuri.vpn.R;

import java.util.ArrayList;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExcludedAppsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registers two apps for the MAIN/LAUNCHER query the screen lists; Robolectric keeps them only
     * for the current test.
     */
    @Before
    public void installLauncherApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String[] p : new String[][]{{"org.sample.notes", "Notes"}, {"com.example.maps", "Maps"}}) {
            ResolveInfo info = new ResolveInfo();
            // nonLocalizedLabel sets the label directly, so no string resource is needed for it.
            info.nonLocalizedLabel = p[1];
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = p[0];
            info.activityInfo.name = p[0] + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = p[0];
            // The same launcher intent is used for both entries, so both show up in the results of
            // that one query.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
    }

    private static ExcludedAppsActivity startLoaded() {
        ExcludedAppsActivity a = Robolectric.buildActivity(ExcludedAppsActivity.class).setup().get();
        // The list is filled asynchronously, so the test polls the loaded flag for up to 5 seconds
        // before reading it.
        ScreenTestSupport.waitFor("the app list", 5000, () -> a.loaded);
        return a;
    }

    private static ArrayList shown(ExcludedAppsActivity a) {
        // The raw cast gives the list the adapter currently shows, which is the filtered result
        // after a search.
        return (ArrayList) a.adapter.source;
    }

    // The first row as the list binds it on screen.
    private static AppViewHolder firstRow(ExcludedAppsActivity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // A RecyclerView binds rows only during layout, so the list is measured and laid out at
        // 1080×1920 before position 0 has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (AppViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void listsLauncherAppsByLabelAndTheCheckboxStoresTheExclusion() {
        ExcludedAppsActivity a = startLoaded();
        // The two apps and this app's own launcher entry.
        assertEquals(3, shown(a).size());
        AppViewHolder first = firstRow(a);
        // Maps is expected at position 0, ahead of Notes in label order.
        assertEquals("Maps", first.labelView.getText().toString());

        first.checkBox.performClick();
        Set<String> excluded = app.getSharedPreferences("excluded_apps_prefs", 0)
                .getStringSet("excluded_packages", null);
        // The stored set holds only the ticked package name.
        assertEquals(Set.of("com.example.maps"), excluded);

        // A new screen binds the stored exclusion as a checked box.
        assertTrue(firstRow(startLoaded()).checkBox.isChecked());
    }

    @Test
    public void searchMatchesLabelOrPackageIgnoringCaseAndShowsTheEmptyView() {
        ExcludedAppsActivity a = startLoaded();
        TextView search = a.findViewById(R.id.search_input);

        // "NOTE" matches only the label "Notes" once case is ignored.
        search.setText("NOTE");
        assertEquals(1, shown(a).size());
        // "com.example" matches no label, only the Maps package name.
        search.setText("com.example");
        assertEquals("Maps", ((app.dispatch.ExcludedAppEntry) shown(a).get(0)).label);
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());

        // With no match the list is empty and the empty view is shown instead.
        search.setText("zzz");
        assertEquals(0, shown(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }
}

/*
 * Saves a row's exclude checkbox to the excluded-packages set in preferences and mirrors it on the
 * row's entry.
 */
package app.dispatch;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.prefs.ExcludedAppsStore;
import hyper.rex.vultravpn.ui.ExcludedAppsActivity;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ExcludedAppToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final AppListAdapter adapter;
    public final ExcludedAppEntry entry;

    public ExcludedAppToggleListener(AppListAdapter adapter, ExcludedAppEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Updating the entry keeps the checkbox correct when the row is recycled and bound again.
        entry.excluded = checked;
        ExcludedAppsStore store = ((ExcludedAppsActivity) adapter.host).excludedAppsStore;
        String packageName = entry.packageName;
        // A missing key gives null, which is treated like an empty set.
        Set<String> stored = ((SharedPreferences) store.prefs).getStringSet("excluded_packages", null);
        // work on a copy; the set returned by SharedPreferences must not be modified
        Set<String> packages;
        if (stored != null && !stored.isEmpty()) {
            // LinkedHashSet keeps the stored order and drops duplicates.
            packages = new LinkedHashSet<>(stored);
        } else {
            packages = new LinkedHashSet<>();
        }
        // Adding a package already present, or removing one that is absent, leaves the set as it
        // was.
        if (checked) {
            packages.add(packageName);
        } else {
            packages.remove(packageName);
        }
        ((SharedPreferences) store.prefs).edit().putStringSet("excluded_packages", packages).apply();
    }
}

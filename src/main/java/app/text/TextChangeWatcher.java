/*
 * Connects the excluded-apps search field to the list. After each edit, the whole current text is
 * passed to the adapter's filterItems.
 */
package app.text;

import android.text.Editable;
import android.text.TextWatcher;

import hyper.rex.vultravpn.ui.ExcludedAppsActivity;

/** Mode 2: the excluded-apps search field, which filters the list as the user types. */
public final class TextChangeWatcher implements TextWatcher {

    public final ExcludedAppsActivity activity;
    public final int mode;

    public TextChangeWatcher(ExcludedAppsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * Only afterTextChanged acts, so the filter runs once per finished edit and never on text that
     * is still changing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null Editable filters by the empty string.
        activity.adapter.filterItems(s != null ? s.toString() : "");
    }
}

package app.dispatch;

import android.graphics.drawable.Drawable;

/**
 * One launcher app of the excluded-apps list; excluded follows its checkbox.
 */
public final class ExcludedAppEntry {
    public final String packageName;
    public final String label;
    public final Drawable icon;
    public boolean excluded;

    public ExcludedAppEntry(String packageName, String label, Drawable icon, boolean excluded) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.excluded = excluded;
    }
}

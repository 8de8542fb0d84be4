package app.dispatch;

import android.view.View;

import androidx.recyclerview.widget.g1_2;

/**
 * Adds no state of its own. The row view goes straight to the superclass.
 */
public final class LogEntryViewHolder extends g1_2 {
    public LogEntryViewHolder(View itemView) {
        super(itemView);
    }
}

/*
 * Bare RecyclerView holder wrapping an item view, with no cached child views.
 */
package app.dispatch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class LogEntryViewHolder extends RecyclerView.ViewHolder {
    public LogEntryViewHolder(View itemView) {
        super(itemView);
    }
}

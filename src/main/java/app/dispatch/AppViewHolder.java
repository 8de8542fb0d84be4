/*
 * Caches the four views of one app row (icon, label, package name and exclude checkbox) so the
 * list adapter can fill a recycled row without looking its views up again.
 */
package app.dispatch;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.zuri.vpn.R;

public final class AppViewHolder extends RecyclerView.ViewHolder {

    public final ImageView iconView;
    public final TextView labelView;
    public final TextView packageView;
    public final MaterialCheckBox checkBox;

    /**
     * Each lookup runs once per holder; a layout missing one of these ids leaves that field null.
     */
    public AppViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.app_icon);
        labelView = (TextView) itemView.findViewById(R.id.app_label);
        packageView = (TextView) itemView.findViewById(R.id.app_package);
        checkBox = (MaterialCheckBox) itemView.findViewById(R.id.check_exclude);
    }
}

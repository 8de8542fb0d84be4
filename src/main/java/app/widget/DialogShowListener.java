package app.widget;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.prefs.ThemePrefs;
import app.vpn.ui.ThemeCompat;

/**
 * Colours a themed dialog's buttons with the accent once the dialog is shown (the buttons exist
 * only from then on).
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public DialogShowListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface shown) {
        int accent = new ThemePrefs(dialog.getContext()).getAccentColor();
        // A button the dialog does not have is null, which setButtonTextColor ignores.
        ThemeCompat.setButtonTextColor(dialog.getButton(DialogInterface.BUTTON_POSITIVE), accent);
        ThemeCompat.setButtonTextColor(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), accent);
        ThemeCompat.setButtonTextColor(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), accent);
    }
}

/*
 * Routes a click on the import screen to one of four ImportConfigActivity handlers picked by mode,
 * passing the clicked view along.
 */
package app.dispatch;

import android.view.View;

import hyper.rex.vultravpn.ui.ImportConfigActivity;

public final class ImportConfigClickListener implements View.OnClickListener {
    public final ImportConfigActivity activity;
    /**
     * Final, so each listener instance always performs the same action; distinct buttons need
     * distinct instances.
     */
    public final int mode;

    public ImportConfigClickListener(ImportConfigActivity activity,
                              int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ImportConfigActivity.onSubscriptionRequestClick((ImportConfigActivity)activity, view);
                break;
            case 1:
                ImportConfigActivity.onRefreshSubscriptionClick((ImportConfigActivity)activity, view);
                break;
            case 2:
                ImportConfigActivity.launchDocumentPicker((ImportConfigActivity)activity, view);
                break;
            // Every mode other than 0, 1 and 2, out-of-range values included, opens the JSON
            // document picker.
            default:
                ImportConfigActivity.launchJsonDocumentPicker((ImportConfigActivity)activity, view);
        }
    }
}

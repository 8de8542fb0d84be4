/*
 * Takes the Uri returned by a document picker and forwards it to ImportConfigActivity: mode 0
 * imports a config from it, and any other mode updates the server list.
 */
package app.dispatch;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import hyper.rex.vultravpn.ui.ImportConfigActivity;

public final class UriResultCallback implements ActivityResultCallback<Uri> {
    public final ImportConfigActivity activity;
    public final int mode;

    public UriResultCallback(ImportConfigActivity activity,
                      int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Uri uri) {
        switch (mode) {
            case 0:
                // The Uri is passed on unchecked, including when it is null.
                ImportConfigActivity.importConfigFromUri((ImportConfigActivity)activity, (Uri)uri);
                break;
            default:
                ImportConfigActivity.updateServerListFromUri((ImportConfigActivity)activity, (Uri)uri);
        }
    }
}

/*
 * Handles the UMP consent form closing. It clears AdMobManager.consentRequesting and flushes the
 * queued consent callbacks for the activity with false. The consentInfo field is stored but not
 * read here.
 */
package app.ads;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

public final class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    public final Activity activity;
    public final ConsentInformation consentInfo;

    public ConsentDismissListener(Activity activity, ConsentInformation consentInfo) {
        this.activity = activity;
        this.consentInfo = consentInfo;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        AdMobManager.consentRequesting = false;
        // The form error is read but not acted on; the callbacks are flushed whether or not the
        // form failed.
        if (formError != null) {
            formError.getErrorCode();
            formError.getMessage();
        }
        AdMobManager.flushConsentCallbacks(activity, false);
    }
}

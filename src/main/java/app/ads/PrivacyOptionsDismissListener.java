package app.ads;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import hyper.rex.vultravpn.util.DebugLog;

/**
 * Closes the privacy options form; an error is only logged.
 */
public final class PrivacyOptionsDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    @Override
    public void onConsentFormDismissed(FormError formError) {
        if (formError != null) {
            DebugLog.logMessage("Privacy options form: " + formError.getMessage(), null);
        }
    }
}

package app.ads;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Result of the consent info request. On success the consent form is shown if one is required,
 * and its dismissal releases the waiting ad tasks; on failure they are released at once.
 */
public final class ConsentListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
        ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final Activity activity;
    public final ConsentInformation consentInfo;

    public ConsentListener(Activity activity, ConsentInformation consentInfo) {
        this.activity = activity;
        this.consentInfo = consentInfo;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentDismissListener(activity, consentInfo));
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
        AdMobManager.consentRequesting = false;
        AdMobManager.flushConsentCallbacks(activity, true);
    }
}

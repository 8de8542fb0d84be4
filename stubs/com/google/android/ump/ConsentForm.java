// Stand-in for Google's UMP consent SDK (user-messaging-platform), which is not served here.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}

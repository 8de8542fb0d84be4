// Stand-in for Google's UMP consent SDK (user-messaging-platform), which is not served here. No
// consent form is ever required: the form calls report a dismissal without error on the main
// thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final ConsentInformation info = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onConsentFormDismissed(null));
    }
}

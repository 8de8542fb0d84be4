package app.coroutines;

import android.content.Context;

/** The premium state of the running app, set when a subscription is approved or revoked. */
public final class CoroutineSupport {

    public static volatile boolean premium;

    private CoroutineSupport() {
    }

    // The stored state stays in the premium prefs; this flag only mirrors it for the session.
    public static void setPremiumFlag(Context context, boolean value) {
        premium = value;
    }
}

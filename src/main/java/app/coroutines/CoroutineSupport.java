package app.coroutines;

import android.content.Context;

/** Told of the premium state when a subscription is approved or revoked. */
public final class CoroutineSupport {

    private CoroutineSupport() {
    }

    // The state itself is stored in the premium prefs, which every screen reads; nothing in the
    // running app follows this call.
    public static void setPremiumFlag(Context context, boolean value) {
    }
}

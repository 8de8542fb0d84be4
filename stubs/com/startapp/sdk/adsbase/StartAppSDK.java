// Stand-in for the Start.io SDK (inapp-sdk), which is not served here: initialisation with the app
// id always succeeds.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAds) {
    }
}

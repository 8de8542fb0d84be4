// Stand-in for the Start.io SDK (inapp-sdk), which is not served here.
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}

// Stand-in for the Start.io SDK (inapp-sdk), which is not served here: a loaded or shown ad.
package com.startapp.sdk.adsbase;

public interface Ad {
}

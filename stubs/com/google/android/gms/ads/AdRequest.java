// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: an ad request.
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

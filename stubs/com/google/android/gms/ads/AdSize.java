// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: a banner size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}

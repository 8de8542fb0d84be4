// Stand-in for Unity Ads (unity-ads), which is not served here.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorCode;

    public BannerErrorInfo(String errorCode) {
        this.errorCode = errorCode;
    }
}

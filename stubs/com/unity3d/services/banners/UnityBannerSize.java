// Stand-in for Unity Ads (unity-ads), which is not served here: a banner size in dp.
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}

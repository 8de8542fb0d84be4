// Stand-in for Unity Ads (unity-ads), which is not served here.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}

// Stand-in for AppLovin MAX (applovin-sdk), which is not served here.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}

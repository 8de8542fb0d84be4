// Stand-in for AppLovin MAX (applovin-sdk), which is not served here: a shown or loaded ad.
package com.applovin.mediation;

public interface MaxAd {
}

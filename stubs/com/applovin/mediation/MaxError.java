// Stand-in for AppLovin MAX (applovin-sdk), which is not served here.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}

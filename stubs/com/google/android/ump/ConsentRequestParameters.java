// Stand-in for Google's UMP consent SDK (user-messaging-platform), which is not served here.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

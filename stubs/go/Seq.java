// Stand-in for the V2Ray core's Go-mobile runtime class go.Seq (libv2ray.aar, not served here):
// ConfigBuilder hands it the application context by reflection before using the core.
package go;

import android.content.Context;

public final class Seq {
    private Seq() {
    }

    public static void setContext(Context ctx) {
    }
}

// Stand-in for the V2Ray core library's entry class libv2ray.Libv2ray (libv2ray.aar, not served
// here): it sets up the core's environment and makes controllers. It carries no traffic.
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static void initCoreEnv(String envPath, String key) {
        if (envPath == null || envPath.isEmpty()) {
            throw new IllegalArgumentException("core env path is empty");
        }
    }

    public static CoreController newCoreController(CoreCallbackHandler callback) {
        return new CoreController(callback);
    }
}

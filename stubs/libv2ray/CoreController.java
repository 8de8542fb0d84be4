// Stand-in for the V2Ray core's controller (libv2ray.aar, not served here): startLoop checks that
// the config is core JSON with outbounds and a TUN descriptor is given, then reports running until
// stopLoop. It carries no traffic.
package libv2ray;

import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler callback;
    private volatile boolean running;

    CoreController(CoreCallbackHandler callback) {
        this.callback = callback;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        if (running) return;
        JSONObject root = new JSONObject(config);
        if (root.optJSONArray("outbounds") == null || root.getJSONArray("outbounds").length() == 0) {
            throw new IllegalArgumentException("config has no outbounds");
        }
        if (tunFd < 0) {
            throw new IllegalArgumentException("bad tun fd " + tunFd);
        }
        running = true;
        callback.startup();
        callback.onEmitStatus(0, "started, outbound " + root.getJSONArray("outbounds").getJSONObject(0).optString("protocol"));
    }

    public void stopLoop() {
        if (!running) return;
        running = false;
        callback.shutdown();
    }

    public boolean isRunning() {
        return running;
    }
}

// Stand-in for the V2Ray core's callback interface (libv2ray.aar, not served here): the core
// calls it when it starts, stops and emits a status line.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}

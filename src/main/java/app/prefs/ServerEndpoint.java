package app.prefs;

/**
 * The app's own server ("serverlist_server" in default_app_config), as ServerRepository reads it:
 * a port, the number of ports from it, the key in hex and the host.
 */
public final class ServerEndpoint {
    public int a;      // first UDP port
    public int b;      // number of ports
    public Object c;   // wrapperKeyHex (64 hex characters)
    public Object d;   // host name or IP literal
}

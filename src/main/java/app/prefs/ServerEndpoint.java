package app.prefs;

/**
 * The app's own server ("serverlist_server" in default_app_config), as ServerRepository reads it:
 * a port, the number of ports from it, the key in hex and the host.
 */
public final class ServerEndpoint {
    public int port;              // first UDP port
    public int portCount;         // number of ports
    public Object wrapperKeyHex;  // key (64 hex characters)
    public Object host;           // host name or IP literal
}

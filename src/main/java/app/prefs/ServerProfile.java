/*
 * Plain mutable holder of one server's fields, with no defaults or checks.
 */
package app.prefs;

public final class ServerProfile {
    public String protocol;
    public String name;
    public int portCount;
    public int basePort;
    public String country;
    public String wrapperKeyHex;
    public String host;
}

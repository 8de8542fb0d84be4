package app.prefs;

/**
 * Mutable holder with no constructor, so unset strings are null and ints 0.
 */
public final class ServerProfile {
    public String uuid;
    public String title;
    public int sortOrder;
    public int latencyMs;
    public String host;
    public String password;
    public String configText;
}

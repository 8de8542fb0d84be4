/*
 * Immutable value holding one stored config string, an optional display name, and whether it came
 * from the embedded list.
 */
package app.prefs;

public final class ConfigEntry {
    public final String config;
    public final String name;
    public final boolean embedded;

    public ConfigEntry(String config, String name, boolean embedded) {
        this.config = config;
        // Null or whitespace-only names become null, and other names are kept trimmed, so callers
        // only need to check for null.
        this.name = (name == null || name.trim().isEmpty()) ? null : name.trim();
        this.embedded = embedded;
    }
}

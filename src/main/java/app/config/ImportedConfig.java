package app.config;

/**
 * An imported config as VpnConfigStore reads it back: a shared subscription flag, the config text,
 * config id, bound device id, inner JSON and expiry date.
 */
public final class ImportedConfig {
    public boolean a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;
    public Object f;
}

package app.prefs;

/**
 * The excluded-apps store: a handle on the "excluded_apps_prefs" preferences, whose
 * "excluded_packages" string set lists the apps routed around the tunnel.
 */
public class ExcludedAppsStore {
    public Object prefs;
}

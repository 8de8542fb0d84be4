package app.config;

import org.json.JSONException;
import org.json.JSONObject;

import settings.DefaultSettingsTransform;

/**
 * Chosen per settings_version by VpnConfigStore.parseSettings.
 */
public interface SettingsTransform {

    /**
     * Implement this method to transform a JSONObject to Settings.
     */
    CachedSettings transform(DefaultSettingsTransform settingsSpi, JSONObject settingsJson) throws JSONException;
}

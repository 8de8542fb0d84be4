/*
 * Handles a server JSON response by recording the app update policy in shared preferences. Then it
 * either lets the force-update check take over or refreshes the server list and the ads config
 * from the same response.
 */
package app.dispatch;

import android.content.SharedPreferences;

import app.prefs.ServerEndpoint;

import hyper.rex.vultravpn.ui.MainActivity;

import org.json.JSONObject;

public final class ConfigUpdateCallback {
    public final MainActivity host;

    public ConfigUpdateCallback(MainActivity owner, ServerEndpoint serverConfig) {
        this.host = owner;
    }

    /**
     * Stores min_version_code, clamped so that negatives become 0 (-2 is saved as 0), and the
     * trimmed message. Malformed JSON or a missing app_update object leaves the earlier values in
     * place. An empty response skips parsing but still reaches the force-update check.
     */
    public void handleUpdatePolicy(String response) {
        MainActivity mainActivity = this.host;
        SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences("app_update_policy", 0);
        if (!response.isEmpty()) {
            try {
                JSONObject appUpdate = new JSONObject(response).optJSONObject("app_update");
                if (appUpdate != null) {
                    sharedPreferences.edit().putInt("min_version_code", Math.max(0, appUpdate.optInt("min_version_code", 0))).putString("message", appUpdate.optString("message", "").trim()).apply();
                }
            } catch (Exception ignored) {
            }
        }
        // If enforcement reports that it has acted, the server list and ads config are left alone.
        if (MainActivity.runEnforceServerForceUpdate(mainActivity)) {
            return;
        }
        MainActivity.runSetupServerList(mainActivity);
        MainActivity.runApplyAdsConfigFromServerListJson(mainActivity, response);
    }

    public ConfigUpdateCallback(MainActivity owner) {
        this.host = owner;
    }
}

/*
 * Persists two lists of config entries, user-added and embedded, as JSON arrays of {config, name}
 * objects under separate keys of one private preferences file, plus a selected index. Callers load
 * a whole list, change it, and save it back whole; addConfig does that load-then-save itself. The
 * embedded flag is never written: each load sets it from which key was read, false for the user
 * list and true for the embedded one. Entries with a blank config are dropped on both load and
 * save.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigStore {
    public final SharedPreferences prefs;

    public ConfigStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("v2ray_config_store", Context.MODE_PRIVATE);
    }

    /**
     * Appends to the user list unless the trimmed config is blank or already present, so adding
     * the same string twice leaves one entry. The config argument must not be null, since it is
     * trimmed before any check.
     */
    public final void addConfig(String config) {
        String configTrimmed = config.trim();
        if (configTrimmed.isEmpty()) {
            return;
        }
        // Stored configs come back trimmed from loadConfigList, so " abc " matches an existing
        // "abc" and is not added again.
        ArrayList<ConfigEntry> list = loadConfigList();
        for (ConfigEntry it : list) {
            if (configTrimmed.equals(it.config)) {
                return;
            }
        }
        list.add(new ConfigEntry(configTrimmed, null, false));
        saveConfigList(list);
    }

    public final void setSelectedIndex(int index) {
        // Only the index is stored; nothing here checks it against the current list size.
        this.prefs.edit().putInt("selected_index", index).apply();
    }

    /**
     * Returns an empty list when the key is missing or empty. If parsing throws partway, the
     * exception is dropped and the entries read before it are still returned.
     */
    public final ArrayList<ConfigEntry> loadConfigList() {
        ArrayList<ConfigEntry> list = new ArrayList<>();
        String json = this.prefs.getString("config_list_json", null);
        if (json == null || json.isEmpty()) {
            return list;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A missing "config" field defaults to "", which the check below skips.
                String cfg = o.optString("config", "").trim();
                if (!cfg.isEmpty()) {
                    String name = o.optString("name", "").trim();
                    String trimmedName = name.isEmpty() ? null : name;
                    list.add(new ConfigEntry(cfg, trimmedName, false));
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Builds a fresh array that replaces the whole stored value. Null items and blank configs are
     * skipped, and the name field is omitted when null or empty, so it loads back as null. If
     * building throws, nothing is written and the previous stored list stays.
     */
    public final void saveConfigList(ArrayList<ConfigEntry> list) {
        try {
            JSONArray arr = new JSONArray();
            for (ConfigEntry item : list) {
                if (item != null) {
                    String config = item.config;
                    String trimmed = config.trim();
                    if (!trimmed.isEmpty()) {
                        JSONObject o = new JSONObject();
                        o.put("config", item.config.trim());
                        String name = item.name;
                        if (!(name == null || name.isEmpty())) {
                            o.put("name", item.name);
                        }
                        arr.put(o);
                    }
                }
            }
            this.prefs.edit().putString("config_list_json", arr.toString()).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the same JSON format as loadConfigList, but from the embedded key, and marks every
     * entry as embedded.
     */
    public final ArrayList<ConfigEntry> loadEmbeddedList() {
        ArrayList<ConfigEntry> list = new ArrayList<>();
        String json = this.prefs.getString("embedded_list_json", null);
        if (json == null || json.isEmpty()) {
            return list;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String cfg = o.optString("config", "").trim();
                if (!cfg.isEmpty()) {
                    String nameRaw = o.optString("name", "");
                    String name = nameRaw.trim();
                    String trimmedName = name.isEmpty() ? null : name;
                    list.add(new ConfigEntry(cfg, trimmedName, true));
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Writes to the embedded key with the same rules as saveConfigList; the entries' embedded flag
     * is not stored.
     */
    public final void saveEmbeddedList(ArrayList<ConfigEntry> list) {
        try {
            JSONArray arr = new JSONArray();
            for (ConfigEntry item : list) {
                if (item != null) {
                    String config = item.config;
                    String trimmed = config.trim();
                    if (!trimmed.isEmpty()) {
                        JSONObject o = new JSONObject();
                        o.put("config", item.config.trim());
                        String name = item.name;
                        if (!(name == null || name.isEmpty())) {
                            o.put("name", item.name);
                        }
                        arr.put(o);
                    }
                }
            }
            this.prefs.edit().putString("embedded_list_json", arr.toString()).apply();
        } catch (Exception e) {
        }
    }
}

package app.json;

import org.json.JSONObject;

/** Reads optional text fields of the config JSON. */
public final class JsonFields {

    private JsonFields() {
    }

    // A missing key, a JSON null and the text "null" all read as "", so callers test isEmpty().
    public static String readString(String key, JSONObject json) {
        if (json == null || json.isNull(key)) return "";
        String value = json.optString(key, "").trim();
        return "null".equalsIgnoreCase(value) ? "" : value;
    }
}

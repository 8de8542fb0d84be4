package app.prefs;

import android.content.Context;

import org.json.JSONObject;

/**
 * Holds the ads config for the whole process. It is filled from the "ads" object of the server
 * list and of an imported config, whose keys are AppConfig's field names; a missing key keeps the
 * field's default.
 */
public final class AdConfigStore {
    // The current config; null until an "ads" object has been read.
    public static AppConfig current;

    public final Context context;

    public AdConfigStore(Context context) {
        this.context = context;
    }

    // The current config, or the defaults when none was read.
    public static AppConfig e() {
        AppConfig cfg = current;
        return cfg != null ? cfg : new AppConfig();
    }

    // Reads the "ads" object of a server list or imported config; other input leaves the config as is.
    public static void load(String json) {
        try {
            JSONObject ads = new JSONObject(json.trim()).optJSONObject("ads");
            if (ads != null) current = parse(ads);
        } catch (Exception ignored) {
        }
    }

    public static AppConfig parse(JSONObject o) {
        AppConfig c = new AppConfig();
        c.enabled = o.optBoolean("enabled", c.enabled);
        c.provider = o.optString("provider", c.provider);
        c.testMode = o.optBoolean("testMode", c.testMode);
        c.showBanners = o.optBoolean("showBanners", c.showBanners);
        c.showInterstitials = o.optBoolean("showInterstitials", c.showInterstitials);
        c.showRewarded = o.optBoolean("showRewarded", c.showRewarded);
        c.showNative = o.optBoolean("showNative", c.showNative);
        c.appId = o.optString("appId", null);
        c.bannerId = o.optString("bannerId", null);
        c.interstitialId = o.optString("interstitialId", null);
        c.rewardedId = o.optString("rewardedId", null);
        c.nativeId = o.optString("nativeId", null);
        c.timeoutMs = o.optLong("timeoutMs", c.timeoutMs);
        c.appOpenId = o.optString("appOpenId", null);
        c.consentRequired = o.optBoolean("consentRequired", c.consentRequired);
        c.privacyUrl = o.optString("privacyUrl", null);
        c.termsUrl = o.optString("termsUrl", null);
        c.supportEmail = o.optString("supportEmail", null);
        c.supportUrl = o.optString("supportUrl", null);
        c.contactUrl = o.optString("contactUrl", null);
        c.debugMode = o.optBoolean("debugMode", c.debugMode);
        c.notes = o.optString("notes", null);
        c.region = o.optString("region", null);
        c.locale = o.optString("locale", null);
        c.tag = o.optString("tag", null);
        c.source = o.optString("source", null);
        c.campaign = o.optString("campaign", null);
        c.medium = o.optString("medium", null);
        c.referrer = o.optString("referrer", null);
        c.sessionId = o.optString("sessionId", null);
        c.buildId = o.optString("buildId", null);
        c.verbose = o.optBoolean("verbose", c.verbose);
        return c;
    }
}

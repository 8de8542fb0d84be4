/*
 * Holds ad and app settings as public mutable fields with defaults, and flattens them into one
 * string. serialize writes every field in a fixed order, booleans as 1 or 0 and timeoutMs as its
 * decimal value, and hands string fields to FieldWriter.append with "|" as the separator. Any
 * reader that splits this string depends on that order. isMediationProvider sorts the provider
 * name into one of two groups.
 */
package app.prefs;

import app.util.FieldWriter;

public final class AppConfig {

    public boolean enabled = true;

    public String provider = "google";

    public boolean testMode = false;

    public boolean showBanners = true;
    public boolean showInterstitials = true;
    public boolean showRewarded = true;
    public boolean showNative = true;

    public String appId;
    public String bannerId;
    public String interstitialId;
    public String rewardedId;
    public String nativeId;
    /**
     * Timeout in milliseconds; the default of 90_000 is 90 seconds.
     */
    public long timeoutMs = 90_000L;
    public String appOpenId;
    public boolean consentRequired = false;

    public String privacyUrl;
    public String termsUrl;
    public String supportEmail;
    public String supportUrl;
    public String contactUrl;
    public boolean debugMode = false;
    public String notes;
    public String region;
    public String locale;
    public String tag;
    public String source;
    public String campaign;
    public String medium;
    public String referrer;
    public String sessionId;
    public String buildId;
    public boolean verbose = false;

    // Pipe-separated snapshot of all fields, booleans written as 1/0.
    public final String serialize() {
        StringBuilder s = new StringBuilder();
        s.append(enabled ? "1" : "0").append('|');
        FieldWriter.append(provider, "|", s);
        s.append(testMode ? "1" : "0").append('|');
        s.append(showBanners ? "1" : "0").append('|');
        s.append(showInterstitials ? "1" : "0").append('|');
        s.append(showRewarded ? "1" : "0").append('|');
        s.append(showNative ? "1" : "0").append('|');
        FieldWriter.append(appId, "|", s);
        FieldWriter.append(bannerId, "|", s);
        FieldWriter.append(interstitialId, "|", s);
        FieldWriter.append(rewardedId, "|", s);
        FieldWriter.append(nativeId, "|", s);
        // timeoutMs is written as a plain decimal long, so the default appears as 90000 between
        // its separators.
        s.append(timeoutMs).append('|');
        FieldWriter.append(appOpenId, "|", s);
        s.append(consentRequired ? "1" : "0").append('|');
        FieldWriter.append(privacyUrl, "|", s);
        FieldWriter.append(termsUrl, "|", s);
        FieldWriter.append(supportEmail, "|", s);
        FieldWriter.append(supportUrl, "|", s);
        FieldWriter.append(contactUrl, "|", s);
        s.append(debugMode ? "1" : "0").append('|');
        FieldWriter.append(notes, "|", s);
        FieldWriter.append(region, "|", s);
        FieldWriter.append(locale, "|", s);
        FieldWriter.append(tag, "|", s);
        FieldWriter.append(source, "|", s);
        FieldWriter.append(campaign, "|", s);
        FieldWriter.append(medium, "|", s);
        FieldWriter.append(referrer, "|", s);
        FieldWriter.append(sessionId, "|", s);
        FieldWriter.append(buildId, "|", s);
        // The last flag gets no separator after it, so this line never leaves a trailing '|'.
        s.append(verbose ? "1" : "0");
        return s.toString();
    }
    public final boolean isMediationProvider() {
        // Each check calls equalsIgnoreCase on the literal, so a null provider yields false
        // instead of throwing. Mixed case such as "Unity" or "APPLOVIN" matches, while the default
        // "google" yields false.
        return "unity".equalsIgnoreCase(provider)
                || "levelplay".equalsIgnoreCase(provider)
                || "applovin".equalsIgnoreCase(provider)
                || "startio".equalsIgnoreCase(provider);
    }
}

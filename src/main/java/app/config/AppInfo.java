/*
 * Immutable record of identifiers and version strings describing the running app, plus an integer
 * delivery-mechanism code. Each field is public final and assigned once in the constructor, with
 * no null or format checks.
 */
package app.config;

public final class AppInfo {
    public final String appIdentifier;
    public final String versionCode;
    public final String versionName;
    public final String installIdentifier;
    public final String unityVersion;
    public final String developmentPlatformVersion;
    public final String buildId;
    /**
     * A plain integer code whose meaning is not defined here.
     */
    public final int deliveryMechanism;

    public AppInfo(
            String appIdentifier,
            String versionCode,
            String versionName,
            String installIdentifier,
            String unityVersion,
            String developmentPlatformVersion,
            String buildId,
            int deliveryMechanism) {
        this.appIdentifier = appIdentifier;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.installIdentifier = installIdentifier;
        this.unityVersion = unityVersion;
        this.developmentPlatformVersion = developmentPlatformVersion;
        this.buildId = buildId;
        this.deliveryMechanism = deliveryMechanism;
    }
}

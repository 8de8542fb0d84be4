/*
 * Immutable snapshot of a timestamp, a sample rate, a threshold and a settings version, each set
 * once in the constructor with no range checks.
 */
package app.config;

public final class CachedSettings {

    public final long timestamp;
    public final double sampleRate;
    public final double threshold;
    public final int settingsVersion;

    public CachedSettings(long timestamp, double sampleRate, double threshold, int settingsVersion) {
        this.timestamp = timestamp;
        this.sampleRate = sampleRate;
        this.threshold = threshold;
        this.settingsVersion = settingsVersion;
    }
}

package app.config;

import androidx.work.u_2;

import com.google.android.gms.internal.ads.f6_2;

/**
 * Immutable snapshot of settings fields; all values are stored exactly as passed, with no
 * validation or copying.
 */
public final class CachedSettings {

    public final long timestamp;
    public final u_2 settings;
    public final f6_2 identifiers;
    public final double sampleRate;
    public final double threshold;
    public final int settingsVersion;

    public CachedSettings(long timestamp, u_2 settings, f6_2 identifiers, double sampleRate, double threshold, int settingsVersion) {
        this.timestamp = timestamp;
        this.settings = settings;
        this.identifiers = identifiers;
        this.sampleRate = sampleRate;
        this.threshold = threshold;
        this.settingsVersion = settingsVersion;
    }
}

// Stand-in for LevelPlay (Unity's ironSource mediation SDK), which is not served here: the app key
// to start with.
package com.unity3d.mediation;

public final class LevelPlayInitRequest {
    public final String appKey;

    private LevelPlayInitRequest(String appKey) {
        this.appKey = appKey;
    }

    public static final class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(appKey);
        }
    }
}

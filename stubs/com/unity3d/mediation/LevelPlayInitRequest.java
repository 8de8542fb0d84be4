// Stand-in for LevelPlay (Unity's ironSource mediation SDK), which is not served here: the app key
// to start with.
package com.unity3d.mediation;

public final class LevelPlayInitRequest {
    private LevelPlayInitRequest() {
    }

    public static final class Builder {
        public Builder(String appKey) {
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest();
        }
    }
}

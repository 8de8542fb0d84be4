// Stand-in for LevelPlay (Unity's ironSource mediation SDK), which is not served here.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
}

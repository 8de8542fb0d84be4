/*
 * Running it starts LevelPlay initialisation, with the app key fixed at construction. The owning
 * AdManager goes to LevelPlayCallbacks, which receives the result.
 */
package app.ads;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayInitRequest;

import app.prefs.AdConfigStore;

/**
 * Starts LevelPlay with the app key; LevelPlayCallbacks takes the result for the AdManager.
 */
public final class LevelPlayInit implements Runnable {
    public final AdManager owner;
    public final Activity activity;
    public final String appKey;

    public LevelPlayInit(AdManager owner, boolean debugMode, Activity activity, AdConfigStore settings, String appKey) {
        this.owner = owner;
        this.activity = activity;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        // The application context, not the activity, is handed to LevelPlay.
        LevelPlay.init(activity.getApplicationContext(), new LevelPlayInitRequest.Builder(appKey).build(), new LevelPlayCallbacks(owner));
    }
}

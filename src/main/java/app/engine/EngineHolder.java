package app.engine;

import android.content.Context;

import org.chromium.net.b_2;

/**
 * Holds one lazily created Cronet instance shared across the application.
 */
public final class EngineHolder {
    public static final EngineHolder INSTANCE = new EngineHolder();
    public b_2 engine = null;

    /**
     * Locking on INSTANCE means concurrent first calls still create only one engine.
     */
    public static b_2 getEngine(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.engine == null) {
                // The application context is preferred so the engine does not hold a shorter-lived
                // context; the given context is used only if that is null.
                INSTANCE.engine = new b_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            return INSTANCE.engine;
        }
    }
}

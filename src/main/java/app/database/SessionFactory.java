package app.database;

import com.google.android.gms.common.api.internal.c0_2;

/**
 * Opens a Session configured by the given options.
 */
public interface SessionFactory {

    Session open(c0_2 options);
}

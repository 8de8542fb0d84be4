package app.database;

import java.io.Closeable;

import sqlite.Database;

public interface Session extends Closeable {

    Database database();
    /**
     * Callers should close the session when done.
     */
    public void setWriteAheadLoggingEnabled(boolean enabled);
}

package app.database;

import sqlite.Database;

public interface Callback {
    /**
     * Callback that receives the database when it is created.
     */
    String name();
    void create(Database database);
}

package app.data;

import android.content.Context;

import app.storage.DatabaseManager;

/** The store of the directory, market and splash data in the app's database. */
public class DataStore {
    private final DatabaseManager manager;

    public DataStore(Context context) {
        manager = new DatabaseManager(context);
    }

    /** Opens the database the store reads. */
    public void initialize() {
        if (!manager.isDatabaseOpen()) manager.openDatabase();
    }
}

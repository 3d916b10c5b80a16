/*
 * Opens the agent's single SQLite file and creates the certificate inventory table the first time
 * the file is made. As a Guice singleton, one helper serves the whole agent.
 */
package net.quaritor.mobicontrol.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The agent's SQLite database. It holds the certificate inventory: one row per installed
 * certificate (issuer and serial number are unique), with its data and password.
 */
@Singleton
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "agent.db";
    private static final int VERSION = 1;

    /**
     * UNIQUE (issuer, serial) makes an insert of a second row for the same certificate fail.
     * Issuer and serial must be non-null; the other columns may hold null.
     */
    private static final String CREATE_CERTIFICATE_INVENTORY = "CREATE TABLE certificate_inventory ("
            + "alias TEXT, subject TEXT, issuer TEXT NOT NULL, serial TEXT NOT NULL, not_before INTEGER, "
            + "not_after INTEGER, origin INTEGER, content BLOB, pass TEXT, UNIQUE (issuer, serial))";

    @Inject
    public DatabaseHelper(final Context context) {
        // A null cursor factory means SQLite's default cursors. VERSION is checked against the
        // file on open to choose between onCreate and onUpgrade.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(CREATE_CERTIFICATE_INVENTORY);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Version 1 is the only schema so far.
    }

    public SQLiteDatabase getDatabase() {
        // The first call opens the file, running onCreate if needed.
        return getWritableDatabase();
    }
}

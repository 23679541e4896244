/*
 * Opens a SQLCipher database under a file name chosen by the caller, at version 1, and creates no
 * tables itself. On a version change it deletes the database file through the context and then
 * calls the empty onCreate. Any exception is logged rather than thrown.
 */
package com.quadeno.dict.db;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class FTSDataProvider extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private final String mDatabaseName;
    private Context mContext;

    public FTSDataProvider(final Context context, final String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.mDatabaseName = databaseName;
        this.mContext = context;
    }

    public void delete() {
        mContext.deleteDatabase(mDatabaseName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            delete();
            onCreate(db);
        } catch (Exception ex) {
            Log.e("db", ex.toString());
        }
    }
}

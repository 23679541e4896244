package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Stand-in for SQLCipher for Android's SQLiteOpenHelper: the platform's SQLiteOpenHelper does the
 * opening, creating and version handling, and hands its database over wrapped in the stand-in
 * SQLiteDatabase. The password is accepted and not applied (see SQLiteDatabase).
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(SQLiteDatabase.run(mHelper::getReadableDatabase));
    }

    /** One wrapper for each database the platform helper opens, so callers see the same object. */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mDatabase == null || mDatabase.getPlatformDatabase() != db) {
            mDatabase = new SQLiteDatabase(db);
        }
        return mDatabase;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}

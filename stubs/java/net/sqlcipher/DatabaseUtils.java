package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Stand-in for SQLCipher for Android's DatabaseUtils: the platform's, applied to the database that
 * the SQLCipher stand-in wraps.
 */
public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        try {
            return android.database.DatabaseUtils.queryNumEntries(db.getPlatformDatabase(), table);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }
}

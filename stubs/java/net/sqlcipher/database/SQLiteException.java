package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher for Android's SQLiteException. The stand-in stores through the platform's
 * SQLite and reports its errors under this type; being a platform SQLiteException too, it is caught
 * by either name.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }

    public static SQLiteException of(android.database.sqlite.SQLiteException e) {
        return e instanceof SQLiteException ? (SQLiteException) e : new SQLiteException(e.getMessage(), e);
    }
}

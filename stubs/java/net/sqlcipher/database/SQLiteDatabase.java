package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.PlatformCursor;

/**
 * Stand-in for SQLCipher for Android's SQLiteDatabase. SQLCipher's library carries native code for
 * Android alone, so this one stores and queries through the platform's android.database.sqlite
 * (Robolectric's SQLite on the JVM), whose database it wraps member for member.
 *
 * Keys are accepted and NOT applied: every database, "encrypted" ones included, is a plain SQLite
 * file. loadLibs loads nothing. rawExecSQL understands the statements of an export to an encrypted
 * copy: "ATTACH DATABASE '<file>' AS <name> KEY '<key>'" attaches the file (the key is dropped),
 * "SELECT sqlcipher_export('<name>')" is done as "VACUUM main INTO '<file of name>'", a copy of the
 * database's live pages, so the copy's size is page_size * (page_count - freelist_count) of the
 * source; any other statement runs as it is.
 *
 * SQLCipher builds its SQLite with the full-text "enhanced query syntax", the platform's SQLite has the
 * standard one, which has no binary NOT. rawQuery therefore runs "t MATCH 'a NOT b c'" as
 * "t MATCH 'a c' AND rowid NOT IN (SELECT rowid FROM t WHERE t MATCH 'b')" (NOT binds tighter than
 * the implicit AND, so its operand is the one term after it).
 */
public class SQLiteDatabase {
    private static final Pattern ATTACH_WITH_KEY = Pattern.compile(
            "\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MATCH = Pattern.compile("(\\w+)\\s+MATCH\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);
    private static final Pattern NOT_TERM = Pattern.compile("\\s+NOT\\s+(\\S+)");

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return mDb;
    }

    public static void loadLibs(Context context) {
        // The platform's SQLite is already there.
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(run(() -> android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory)));
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            String file = attach.group(1).replace("''", "'");
            run(() -> {
                mDb.execSQL("ATTACH DATABASE ? AS " + attach.group(2), new Object[]{file});
                return null;
            });
        } else if (export.matches()) {
            String file = attachedFile(export.group(1));
            if (file == null) {
                throw new SQLiteException("unknown database " + export.group(1), null);
            }
            run(() -> {
                // The platform asks every connection for 4096-byte pages, which VACUUM INTO would give the
                // copy: ask for the source's own page size so the copy is page for page.
                mDb.execSQL("PRAGMA page_size = " + DatabaseUtils.longForQuery(mDb, "PRAGMA page_size", null));
                mDb.execSQL("VACUUM main INTO ?", new Object[]{file});
                return null;
            });
        } else {
            execSQL(sql);
        }
    }

    /** The file of an attached database, from the connection's own list; null when none has that name. */
    private String attachedFile(String name) {
        try (android.database.Cursor c = run(() -> mDb.rawQuery("PRAGMA database_list", null))) {
            while (c.moveToNext()) {
                if (name.equalsIgnoreCase(c.getString(1))) {
                    return c.getString(2);
                }
            }
        }
        return null;
    }

    public int getVersion() {
        return run(mDb::getVersion);
    }

    public void setVersion(int version) {
        run(() -> {
            mDb.setVersion(version);
            return null;
        });
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public void close() {
        mDb.close();
    }

    public void execSQL(String sql) {
        run(() -> {
            mDb.execSQL(sql);
            return null;
        });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        run(() -> {
            mDb.execSQL(sql, bindArgs);
            return null;
        });
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new PlatformCursor(run(() -> mDb.rawQuery(standardMatch(sql), selectionArgs)));
    }

    /** The full-text MATCH texts of sql with each "NOT term" moved out into a rowid sub-query. */
    private static String standardMatch(String sql) {
        Matcher match = MATCH.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (match.find()) {
            String table = match.group(1);
            StringBuilder excluded = new StringBuilder();
            Matcher not = NOT_TERM.matcher(match.group(2));
            while (not.find()) {
                excluded.append(" AND rowid NOT IN (SELECT rowid FROM ").append(table).append(" WHERE ")
                        .append(table).append(" MATCH '").append(not.group(1)).append("')");
            }
            match.appendReplacement(out, Matcher.quoteReplacement(
                    table + " MATCH '" + NOT_TERM.matcher(match.group(2)).replaceAll("") + "'" + excluded));
        }
        match.appendTail(out);
        return out.toString();
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return new PlatformCursor(run(() -> mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new PlatformCursor(run(() -> mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return run(() -> mDb.delete(table, whereClause, whereArgs));
    }

    /** Runs a platform call, reporting its SQLite errors as SQLCipher's SQLiteException. */
    static <T> T run(Supplier<T> call) {
        try {
            return call.get();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }
}

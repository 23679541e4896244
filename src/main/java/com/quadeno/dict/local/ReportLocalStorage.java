/*
 * Reads and writes the encrypted reports table through ReportDBProvider, opening the database on
 * each call with the key from WorkbenchApp.getCode(). Rows are matched by the pair of word and
 * dictionary order. The word and comment are bound as query arguments, while the dictionary order
 * is formatted into the SQL text. Every method except clearWordStorages catches exceptions, logs
 * them under the tag db and returns a default; clearWordStorages lets them propagate.
 */
package com.quadeno.dict.local;

import android.content.Context;
import android.util.Log;

import com.quadeno.dict.app.WorkbenchApp;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

public class ReportLocalStorage {

    private final Context mContext;
    private final ReportDBProvider mDataProvider;

    public ReportLocalStorage(Context context) {
        mContext = context;
        mDataProvider = new ReportDBProvider(mContext);
    }

    public ReportDBProvider getDBProvider() {
        return mDataProvider;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isWordStorageExist(String word, int dictOrder) {
        // Only the word is bound through the ? placeholder; dictOrder is written into the SQL as a
        // decimal, so 3 gives dictorder = 3.
        String sql = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = %d;", ReportDBProvider.KEY_WORD, ReportDBProvider.TABLE_REPORTS, ReportDBProvider.KEY_WORD, ReportDBProvider.KEY_DICTORDER, dictOrder);
        Cursor cursor = null;
        boolean result = false;

        try {
            SQLiteDatabase db = mDataProvider.getReadableDatabase(WorkbenchApp.getCode());

            cursor = db.rawQuery(sql, new String[]{word});
            // moveToFirst is true when at least one row matches, so duplicate rows still give
            // true.
            result = cursor.moveToFirst();
        } catch (Exception ex) {
            Log.e("db", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void removeWordStorage(String word, int dictOrder) {
        String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s = %d;", ReportDBProvider.TABLE_REPORTS, ReportDBProvider.KEY_WORD, ReportDBProvider.KEY_DICTORDER, dictOrder);

        try {
            SQLiteDatabase db = mDataProvider.getReadableDatabase(WorkbenchApp.getCode());
            // Deletes every row with this word and order, not just one.
            db.execSQL(sql, new Object[]{word});
        } catch (Exception ex) {
            Log.e("db", ex.toString());
        }
    }

    public void clearWordStorages() {
        SQLiteDatabase db = mDataProvider.getReadableDatabase(WorkbenchApp.getCode());

        // A null where clause deletes every row in the table.
        db.delete(ReportDBProvider.TABLE_REPORTS, null, null);
    }

    public void addWordStorage(String word, int dictOrder, String comment) {
        // The two ? placeholders take word and comment in that order, with dictOrder written
        // between them; id is left out so SQLite assigns it.
        String sql = String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, %d, ?);", ReportDBProvider.TABLE_REPORTS, ReportDBProvider.KEY_WORD, ReportDBProvider.KEY_DICTORDER, ReportDBProvider.KEY_COMMENT, dictOrder);

        try {
            SQLiteDatabase db = mDataProvider.getReadableDatabase(WorkbenchApp.getCode());
            db.execSQL(sql, new Object[]{word, comment});
        } catch (Exception ex) {
            Log.e("db", ex.toString());
        }
    }

    public ArrayList<ReportItem> getAllWordStorage() {
        ArrayList<ReportItem> result = new ArrayList<ReportItem>();
        Cursor cursor = null;
        String[] columns = new String[]{ReportDBProvider.KEY_ID, ReportDBProvider.KEY_WORD, ReportDBProvider.KEY_DICTORDER, ReportDBProvider.KEY_COMMENT};
        SQLiteDatabase db = null;

        try {
            db = mDataProvider.getReadableDatabase(WorkbenchApp.getCode());

            cursor = db.query(ReportDBProvider.TABLE_REPORTS, columns, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // Each row is inserted at index 0, so the list comes out reversed from cursor
                    // order: rows read as A, B, C are returned as C, B, A.
                    result.add(0, new ReportItem(cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("db", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // Only this method closes the database after reading.
                db.close();
            }
        }
        return result;
    }

    public int getNum() {
        // Stays 0 when the count query fails, and the long result is narrowed to int on return.
        long count = 0;

        try {
            count = DatabaseUtils.queryNumEntries(mDataProvider.getReadableDatabase(WorkbenchApp.getCode()), ReportDBProvider.TABLE_REPORTS);
        } catch (Exception ex) {
            Log.e("db", ex.toString());
        }
        return (int) count;
    }

    public ReportItem getItem(int position) {
        // Maps a 0-based position to the row at that place in id order. Returns null when no row
        // is at that position.
        String sql = String.format("SELECT * FROM %s ORDER BY id LIMIT 1 OFFSET %d", ReportDBProvider.TABLE_REPORTS, position);
        Cursor cursor = null;
        ReportItem result = null;

        try {
            SQLiteDatabase db = mDataProvider.getReadableDatabase(WorkbenchApp.getCode());

            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                // SELECT * returns columns in table creation order, so index 0 is id and indexes 1
                // to 3 are word, dictorder and comment.
                result = new ReportItem(cursor.getString(1), cursor.getInt(2), cursor.getString(3));
            }

        } catch (Exception ex) {
            Log.e("db", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}

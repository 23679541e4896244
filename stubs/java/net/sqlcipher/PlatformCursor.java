package net.sqlcipher;

import android.database.CursorWrapper;

import net.sqlcipher.database.SQLiteException;

/**
 * Part of the SQLCipher for Android stand-in: a platform cursor under SQLCipher's Cursor type. The
 * query runs when the cursor first moves, so the moves report a failing statement as SQLCipher's
 * SQLiteException, which the callers catch.
 */
public class PlatformCursor extends CursorWrapper implements Cursor {

    public PlatformCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getCount() {
        try {
            return super.getCount();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    @Override
    public boolean moveToPosition(int position) {
        try {
            return super.moveToPosition(position);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    @Override
    public boolean moveToFirst() {
        try {
            return super.moveToFirst();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    @Override
    public boolean moveToNext() {
        try {
            return super.moveToNext();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }
}

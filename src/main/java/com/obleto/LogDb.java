/*
 * Stores action logs and stat logs in two identically shaped SQLite tables through one
 * process-wide instance that holds a writable connection. Each log type has a contract class
 * giving its table name, create statement and the mapping between cursor rows and log objects.
 * Queries return all rows oldest first, and deletes go either by row id or by an inclusive time
 * cutoff. Schema version 2 added the stat table, and onUpgrade creates it for files still at
 * version 1.
 */
package com.obleto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.LinkedList;
import java.util.List;

class LogDb {
    private static LogDb sInstance;

    private final SQLiteDatabase mDb;

    /**
     * Synchronized so concurrent first calls build only one instance. Keeping the application
     * context stops the singleton from holding an activity.
     */
    public synchronized static LogDb getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogDb(context.getApplicationContext());
        }
        return sInstance;
    }

    private LogDb(Context context) {
        DbOpenHelper openHelper = new DbOpenHelper(context);
        // Opening here runs onCreate or onUpgrade when needed, so the schema is ready before any
        // query.
        mDb = openHelper.getWritableDatabase();
    }

    /*Action Log*/
    public List<ActionLog> queryAllActionLog() {
        // Ascending time order is what ActionLogPusher relies on to pair consecutive logs and
        // choose its deletion cutoff.
        final Cursor cursor = mDb.query(ActionLogContract.TABLE, ActionLogContract.QUERY_PROJECTIONS, null, null, null, null, ActionLogContract.ORDER_BY_TIME_ASC);
        List<ActionLog> allLogs = new LinkedList<>();

        // On an empty table moveToFirst fails and an empty list is returned; the cursor is closed
        // in both cases.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final ActionLog log = ActionLogContract.populateEntry(cursor);
                allLogs.add(log);
            } while (cursor.moveToNext());
        }
        LoggerUtils.closeSilently(cursor);
        return allLogs;
    }

    public long insert(ActionLog log) {
        final ContentValues values = ActionLogContract.genValues(log);
        // Returns the new row id, or -1 if the insert fails, for example when a NOT NULL column
        // gets a null value.
        return mDb.insert(ActionLogContract.TABLE, null, values);
    }

    public int delete(ActionLog log) {
        // Removes at most the one row with this id and returns how many rows went, 0 if it was
        // already gone.
        String whereCaluse = BaseColumns._ID + "=?";
        String[] whereData = new String[]{
                String.valueOf(log.id)
        };
        return mDb.delete(ActionLogContract.TABLE, whereCaluse, whereData);
    }

    public int deleteActionLogOlder(long log) {
        // The cutoff is inclusive: with 200, rows timed 100 and 200 are removed and 300 stays.
        String whereCaluse = BaseLogContract.TIME + "<=?";
        String[] whereData = new String[]{
                String.valueOf(log)
        };
        return mDb.delete(ActionLogContract.TABLE, whereCaluse, whereData);
    }

    /*stat Log*/
    public List<StatLog> queryAllStatLog() {
        // Mirrors queryAllActionLog for the stat table, with the same oldest-first order and
        // empty-list behaviour.
        final Cursor cursor = mDb.query(StatLogContract.TABLE, StatLogContract.QUERY_PROJECTIONS, null, null, null, null, StatLogContract.ORDER_BY_TIME_ASC);
        List<StatLog> allLogs = new LinkedList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                final StatLog log = StatLogContract.populateEntry(cursor);
                allLogs.add(log);
            } while (cursor.moveToNext());
        }
        LoggerUtils.closeSilently(cursor);
        return allLogs;
    }

    public long insert(StatLog log) {
        final ContentValues values = StatLogContract.genValues(log);
        return mDb.insert(StatLogContract.TABLE, null, values);
    }

    public int delete(StatLog log) {
        String whereCaluse = BaseColumns._ID + "=?";
        String[] whereData = new String[]{
                String.valueOf(log.id)
        };
        return mDb.delete(StatLogContract.TABLE, whereCaluse, whereData);
    }

    /**
     * Same inclusive time cutoff as deleteActionLogOlder, applied to the stat table.
     */
    public int deleteStatLogOlder(long log) {
        String whereCaluse = BaseLogContract.TIME + "<=?";
        String[] whereData = new String[]{
                String.valueOf(log)
        };
        return mDb.delete(StatLogContract.TABLE, whereCaluse, whereData);
    }

    private static class DbOpenHelper extends SQLiteOpenHelper {
        static final String sDbName = "logs.db";
        /**
         * Raising this number makes existing files go through onUpgrade on their next open.
         */
        static final int sDbVersion = 2;

        public DbOpenHelper(Context context) {
            super(context, sDbName, null, sDbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New installs get both tables at once.
            db.execSQL(ActionLogContract.CREATE);
            db.execSQL(StatLogContract.CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 files already have the action table and only lack the stat table. Any
            // other version jump does nothing.
            if (oldVersion == 1) {
                db.execSQL(StatLogContract.CREATE);
            }
        }
    }

    /**
     * Column names shared by both tables; BaseColumns supplies _ID.
     */
    private static class BaseLogContract implements BaseColumns {
        static final String ACTION = "_actionCode";
        static final String VERSION_NAME = "_versionName";
        static final String VERSION_CODE = "_versionCode";
        static final String TIME = "_time";
        static final String ACTION_RESULT = "_actionResult";

        static final String ORDER_BY_TIME_ASC = TIME + " ASC";

        /**
         * This order fixes the indexes populateEntry reads, from 0 for _ID to 5 for ACTION_RESULT;
         * changing one without the other would misread rows.
         */
        static final String[] QUERY_PROJECTIONS = new String[]{
                _ID,
                ACTION,
                VERSION_NAME,
                VERSION_CODE,
                TIME,
                ACTION_RESULT
        };
    }

    private static class StatLogContract extends BaseLogContract {
        static final String TABLE = "statLogTbl";

        /**
         * Every column is NOT NULL, so a log with a null action or version name cannot be
         * inserted.
         */
        static final String CREATE = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE)
                .append(" (")
                .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(ACTION).append(" TEXT NOT NULL, ")
                .append(VERSION_NAME).append(" TEXT NOT NULL, ")
                .append(VERSION_CODE).append(" INTEGER NOT NULL, ")
                .append(TIME).append(" INTEGER NOT NULL, ")
                .append(ACTION_RESULT).append(" INTEGER NOT NULL")
                .append(")")
                .toString();

        private StatLogContract() {
            super();
        }

        public static StatLog populateEntry(Cursor c) {
            StatLog statLog = new StatLog();
            statLog.id = c.getLong(0);
            statLog.action = c.getString(1);
            statLog.versionName = c.getString(2);
            statLog.versionCode = c.getInt(3);
            statLog.time = c.getLong(4);
            // Stored as 1 or 0; any value other than 1 reads back as false.
            statLog.actionResult = (c.getInt(5) == 1);
            return statLog;
        }

        static ContentValues genValues(StatLog log) {
            ContentValues values = new ContentValues();
            values.put(ACTION, log.action);
            values.put(VERSION_CODE, log.versionCode);
            values.put(VERSION_NAME, log.versionName);
            values.put(TIME, log.time);
            values.put(ACTION_RESULT, log.actionResult ? 1 : 0);
            return values;
        }
    }

    /**
     * Same columns as the stat table, kept in a separate table so the two log kinds are queried
     * and purged independently.
     */
    private static class ActionLogContract extends BaseLogContract {
        static final String TABLE = "actionLogTbl";
        static final String CREATE = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE)
                .append(" (")
                .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(ACTION).append(" TEXT NOT NULL, ")
                .append(VERSION_NAME).append(" TEXT NOT NULL, ")
                .append(VERSION_CODE).append(" INTEGER NOT NULL, ")
                .append(TIME).append(" INTEGER NOT NULL, ")
                .append(ACTION_RESULT).append(" INTEGER NOT NULL")
                .append(")")
                .toString();

        private ActionLogContract() {
            super();
        }

        /**
         * Reads columns by position, matching QUERY_PROJECTIONS.
         */
        public static ActionLog populateEntry(Cursor c) {
            ActionLog actionLog = new ActionLog();
            actionLog.id = c.getLong(0);
            actionLog.action = c.getString(1);
            actionLog.versionName = c.getString(2);
            actionLog.versionCode = c.getInt(3);
            actionLog.time = c.getLong(4);
            actionLog.actionResult = (c.getInt(5) == 1);
            return actionLog;
        }

        static ContentValues genValues(ActionLog log) {
            ContentValues values = new ContentValues();
            values.put(ACTION, log.action);
            values.put(VERSION_CODE, log.versionCode);
            values.put(VERSION_NAME, log.versionName);
            values.put(TIME, log.time);
            // The boolean result is stored as 1 for true and 0 for false.
            values.put(ACTION_RESULT, log.actionResult ? 1 : 0);
            return values;
        }
    }

}

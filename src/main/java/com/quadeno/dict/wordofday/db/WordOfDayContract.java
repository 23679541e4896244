/*
 * Defines the single-table SQLite schema and the static queries on it. The date column holds 0 for
 * a word not yet shown, and the assigned show time in milliseconds once it has been shown. Every
 * query splits rows on that value: unshown rows have date 0 and shown rows have a positive date.
 * Rows are keyed by phrasal verb, which is also how markShown finds a row, and each reader maps
 * cursor columns by position in ALL_COLS order.
 */
package com.quadeno.dict.wordofday.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quadeno.dict.core.WordContent;

import java.util.ArrayList;
import java.util.List;

class WordOfDayContract {
    static final class WordOfDayDbInfo {
        public static final String DB_NAME = "wod.db";
        public static final int DB_VERSION = 1;
    }

    static final class WordOfDayTable {
        public static final String NAME = "wordOfDay";

        static void create(SQLiteDatabase database) {
            // Because phrasalVerb is the primary key, a second row with the same phrasal verb
            // cannot be inserted. The date column defaults to 0, so each new row starts unshown.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + NAME + "(" + COL_WORD + " TEXT, " +
                    COL_PHRASAL_VERB + " TEXT PRIMARY KEY, " + COL_CONTENT + " TEXT, " +
                    COL_DATE + " INTEGER DEFAULT 0)");
        }
        public static final String COL_WORD = "word";
        public static final String COL_PHRASAL_VERB = "phrasalVerb";
        public static final String COL_CONTENT = "content";
        public static final String COL_DATE = "date";

        /**
         * The order matters: the readers below use column indexes 0 to 3 in exactly this order.
         */
        public static final String[] ALL_COLS = new String[] {
                COL_WORD, COL_PHRASAL_VERB, COL_CONTENT, COL_DATE};

        /**
         * No date is written, so the row gets the default 0. Returns the new row id, or -1 when
         * SQLite rejects the insert, for example on a duplicate phrasal verb.
         */
        static long insert (SQLiteDatabase db, String word, String phrasalVerb, String content) {
            ContentValues cv = new ContentValues();
            cv.put(COL_WORD, word);
            cv.put(COL_PHRASAL_VERB, phrasalVerb);
            cv.put(COL_CONTENT, content);
            return db.insert(NAME, null, cv);
        }

        /**
         * Returns -1 without touching the database for a null entry or an empty phrasal verb.
         * Otherwise it returns the number of rows updated.
         */
        static int markShown(SQLiteDatabase db, WordOfDay wod) {
            if (wod == null || TextUtils.isEmpty(wod.getPhrasalVerb())) {
                return -1;
            }
            ContentValues cv = new ContentValues();
            cv.put(COL_DATE, wod.getDate());
            // The date < 1 condition means a row that already has a show date keeps it, so marking
            // the same word a second time returns 0.
            return db.update(NAME, cv, COL_PHRASAL_VERB + " = ? AND " + COL_DATE + " < 1",
                    new String[] {wod.getPhrasalVerb()});
        }

        /**
         * Returns true when the table has no rows at all, and also when the query returns no
         * cursor.
         */
        static boolean isEmpty(SQLiteDatabase db) {
            boolean isEmpty = true;
            Cursor cursor = db.query( NAME, ALL_COLS, null, null, null, null, null);

            if (cursor != null) {
                try {
                    if ((cursor.getCount()) < 1) {
                        isEmpty = true;
                    } else {
                        isEmpty = false;
                    }
                } finally {
                    cursor.close();
                }
            }

            return isEmpty;
        }

        /**
         * Works like isEmpty but counts only rows whose date is still 0.
         */
        static boolean isUnshownEmpty(SQLiteDatabase db) {
            boolean isEmpty = true;
            Cursor cursor = db.query(NAME, ALL_COLS, "" + COL_DATE + " = 0", null, null, null, null);

            if (cursor != null) {
                try {
                    if ((cursor.getCount()) < 1) {
                        isEmpty = true;
                    } else {
                        isEmpty = false;
                    }
                } finally {
                    cursor.close();
                }
            }

            return isEmpty;
        }

        /**
         * Returns every unshown row, in no set order, as entries with date 0.
         */
        static List<WordOfDay> getUnshownWords(SQLiteDatabase db) {
            List<WordOfDay> result = new ArrayList<>();
            Cursor cursor = db.query(NAME, ALL_COLS, COL_DATE + " = 0", null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // The content column is read as raw bytes and wrapped the same way the
                            // JSON constructor wraps its content.
                            WordContent wp = new WordContent(0, cursor.getBlob(2), 0);
                            result.add(new WordOfDay(cursor.getString(0), cursor.getString(1),
                                    wp, cursor.getLong(3)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        static List<WordOfDay> getNewWords(SQLiteDatabase db, int count) {
            List<WordOfDay> result = new ArrayList<>();
            // The limit rides on the order-by argument, so SQLite sorts the unshown rows randomly
            // and returns at most count of them. Fewer come back when fewer remain.
            Cursor cursor = db.query(NAME, ALL_COLS, COL_DATE + " = 0", null, null, null,
                    "RANDOM() LIMIT " + count);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            WordContent wp = new WordContent(0, cursor.getBlob(2), 0);
                            result.add(new WordOfDay(cursor.getString(0), cursor.getString(1),
                                    wp, cursor.getLong(3)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        static List<WordOfDay> getShownWords(SQLiteDatabase db) {
            List<WordOfDay> result = new ArrayList<>();
            // Sorts newest show time first, so index 0 of the result is the most recently shown
            // word.
            Cursor cursor = db.query(NAME, ALL_COLS, COL_DATE + " > 0", null, null, null, COL_DATE +
                    " desc");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            WordContent wp = new WordContent(0, cursor.getBlob(2), 0);
                            result.add(new WordOfDay(cursor.getString(0), cursor.getString(1),
                                    wp, cursor.getLong(3)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
    }
}

/*
 * Keeps three small SQLite tables: saved favourite words, recently looked-up words, and one row
 * holding a quick-search window's position and size. Favourites and recents share one schema (an
 * auto-assigned integer id, the word, and a dictorder number). Both read through queryItems, which
 * turns each row into a WordContent via DictManager, or through queryBackupItems, which copies the
 * raw row into a BackupableWord. Both helpers fetch columns by index, so they rely on ALL_COL
 * listing word, order and id in that order. Every method works on an SQLiteDatabase the caller
 * passes in and never opens or closes it.
 */
package com.quadeno.dict.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quadeno.dict.backup.data.BackupableWord;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.local.SaveItem;

import java.util.ArrayList;
import java.util.List;

class DictContract {
    /**
     * Runs the query and passes each row's word (column 0) and order (column 1) to
     * DictManager.getWordByType. Rows for which that returns null are skipped, so the list can be
     * shorter than the table. An empty list comes back for a null cursor or no rows, and the
     * finally closes the cursor even on the early return.
     */
    private static List<WordContent> queryItems(SQLiteDatabase dBase, String table, String selection, String[] columns, String orderBy) {

        List<WordContent> lstfavorites = new ArrayList<>();
        Cursor cursor = dBase.query(table, columns, selection, null, null, null, orderBy);
        if (cursor != null) {
            try {
                DictManager manager = DictManager.getInstance();
                if (cursor.moveToFirst()) {
                    do {
                        // Indices follow the columns array passed in, not the table layout;
                        // callers pass ALL_COL, where 0 is the word and 1 the order.
                        int type = cursor.getInt(1);
                        String mWord = cursor.getString(0);
                        WordContent word = manager.getWordByType(mWord, type);
                        if (word != null) {
                            lstfavorites.add(word);
                        }
                    } while (cursor.moveToNext());
                }
                return lstfavorites;
            } finally {
                cursor.close();
            }
        }
        return lstfavorites;
    }

    /**
     * Same walk as queryItems, but it copies word, order and id (column 2) straight into a
     * BackupableWord without any lookup, so no row is dropped.
     */
    private static List<BackupableWord> queryBackupItems(SQLiteDatabase dBase, String table, String selection, String[] columns, String orderBy) {

        List<BackupableWord> lstfavorites = new ArrayList<>();
        Cursor cursor = dBase.query(table, columns, selection, null, null, null, orderBy);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int type = cursor.getInt(1);
                        String mWord = cursor.getString(0);
                        int id = cursor.getInt(2);
                        BackupableWord word = new BackupableWord();
                        word.setmId(id);
                        word.setmDictType(type);
                        word.setmWord(mWord);
                        lstfavorites.add(word);
                    } while (cursor.moveToNext());
                }
                return lstfavorites;
            } finally {
                cursor.close();
            }
        }
        return lstfavorites;
    }

    /**
     * Favourites have no row cap, unlike recents, and are always listed newest first.
     */
    static class FAVOURITES {
        private static final String KEY_WORD = "word";

        private static final String KEY_DICTORDER = "dictorder";
        private static final String KEY_ID = "id";

        private static final String TABLE_NAME = "favorites";

        private static final String[] ALL_COL = new String[]{KEY_WORD, KEY_DICTORDER, KEY_ID};

        // Creates table.
        static void createTable(SQLiteDatabase dBase) {
            // id is INTEGER PRIMARY KEY, so SQLite fills it with the next rowid when an insert
            // leaves it out; ordering by id DESC therefore lists the latest inserts first.
            dBase.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_WORD + " VARCHAR(50),"
                    + KEY_DICTORDER + " INTEGER)");
        }

        /**
         * Looks up one row by id and returns it as a SaveItem of word, order and id, or null when
         * no row has that id.
         */
        static SaveItem query(SQLiteDatabase dBase, int id) {
            String sql = KEY_ID + " = " + id;
            Cursor cursor = dBase.query(TABLE_NAME, ALL_COL, sql, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return new SaveItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2));
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        static int count(SQLiteDatabase dBase) {
            // count(*) yields a single row; 0 is only the fallback for a null or empty cursor.
            Cursor cursor = dBase.query(TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);
            if (cursor != null) {
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            }

            return 0;
        }

        static List<WordContent> queryAll(SQLiteDatabase dBase) {
            return queryItems(dBase, TABLE_NAME, null, ALL_COL, KEY_ID + " DESC");
        }

        static List<BackupableWord> queryAllBackup(SQLiteDatabase dBase) {
            // All favourites go into a backup, newest first, as queryAll returns them.
            return queryBackupItems(dBase, TABLE_NAME, null, ALL_COL, KEY_ID + " DESC");
        }

        /**
         * True when some row has the same word and order. The word is bound as an argument while
         * the integer order is written into the clause. Any exception while moving the cursor
         * leaves the result false.
         */
        static boolean isExist(SQLiteDatabase dBase, SaveItem saveItem) {
            boolean isExist = false;
            Cursor cursor = dBase.query(TABLE_NAME, null, KEY_WORD + " = ? AND " + KEY_DICTORDER + " = " + saveItem.getDictOrder(), new String[]{saveItem.getWord()}, null, null, null);
            if (cursor != null) {
                try {
                    isExist = cursor.moveToFirst();
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
            }
            return isExist;
        }

        static void delete(SQLiteDatabase dBase, SaveItem saveItem) {
            String whereClause = KEY_WORD + " = ? AND " + KEY_DICTORDER + " = " + saveItem.getDictOrder();

            // Orders 0 and 2 are treated as one group here: deleting ("cat", 2) also removes
            // ("cat", 0), and the reverse. Any other order must match exactly, so ("cat", 1)
            // leaves ("cat", 3) in place.
            if (saveItem.getDictOrder() == 0 || saveItem.getDictOrder() == 2) {
                whereClause = KEY_WORD + " = ? AND (" + KEY_DICTORDER + " = 0 OR " + KEY_DICTORDER + " = 2)";
            }
            dBase.delete(TABLE_NAME, whereClause, new String[]{saveItem.getWord()});
        }

        static void deleteByDictOrder(SQLiteDatabase dBase, int dictOrder) {
            // The order is bound as text; SQLite applies the INTEGER column's numeric affinity to
            // it, so "1" matches rows storing 1.
            dBase.delete(TABLE_NAME, KEY_DICTORDER + " = ?", new String[]{dictOrder + ""});
        }

        static void clear(SQLiteDatabase dBase) {
            // A null where clause removes every row.
            dBase.delete(TABLE_NAME, null, null);
        }

        /**
         * No duplicate check happens here; isExist is the separate test, and SQLite assigns the
         * id.
         */
        static void insert(SQLiteDatabase dBase, SaveItem savedItem) {
            dBase.insert(TABLE_NAME, null, genContentValues(savedItem));
        }

        /**
         * The backup's id is not written, so restored rows get fresh ids in insertion order, and
         * that order decides their newest-first position.
         */
        static void insertFromRestore(SQLiteDatabase dBase, BackupableWord word) {
            dBase.insert(TABLE_NAME, null, genContentValuesRestore(word));
        }

        private static ContentValues genContentValues(SaveItem saveItem) {
            ContentValues values = new ContentValues();
            values.put(KEY_WORD, saveItem.getWord());
            values.put(KEY_DICTORDER, saveItem.getDictOrder());
            return values;
        }

        private static ContentValues genContentValuesRestore(BackupableWord word) {
            ContentValues values = new ContentValues();
            values.put(KEY_WORD, word.getmWord());
            values.put(KEY_DICTORDER, word.getmDictType());
            return values;
        }
    }

    /**
     * Same schema as favourites, but cleanOldData trims it to the 50 highest ids and reads return
     * at most 50 rows.
     */
    static class RECENTS {
        private static final String KEY_WORD = "word";

        private static final String KEY_DICTORDER = "dictorder";
        private static final String KEY_ID = "id";

        private static final String TABLE_NAME = "recents";

        private static final String[] ALL_COL = new String[]{KEY_WORD, KEY_DICTORDER, KEY_ID};

        // Creates table.
        static void createTable(SQLiteDatabase dBase) {
            dBase.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_WORD + " VARCHAR(50),"
                    + KEY_DICTORDER + " INTEGER)");
        }

        /**
         * Same exact word-and-order test as FAVOURITES.isExist; exceptions while moving the cursor
         * leave it false.
         */
        static boolean isExist(SQLiteDatabase dBase, SaveItem saveItem) {
            boolean isExist = false;
            Cursor cursor = dBase.query(TABLE_NAME, null, KEY_WORD + " = ? AND " + KEY_DICTORDER + " = " + saveItem.getDictOrder(), new String[]{saveItem.getWord()}, null, null, null);
            if (cursor != null) {
                try {
                    isExist = cursor.moveToFirst();
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
            }
            return isExist;
        }

        static SaveItem query(SQLiteDatabase dBase, int id) {
            String sql = KEY_ID + " = " + id;
            Cursor cursor = dBase.query(TABLE_NAME, ALL_COL, sql, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return new SaveItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2));
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Deletes every row whose id is not among the 50 largest. With ids 1 to 57 the subquery
         * keeps 8 to 57 and rows 1 to 7 go; with 50 rows or fewer nothing is removed.
         */
        static void cleanOldData(SQLiteDatabase dBase) {
            String sql = "DELETE FROM " + TABLE_NAME +
                    " WHERE " + KEY_ID + " NOT IN (" +
                    "SELECT " + KEY_ID + " FROM " + TABLE_NAME +
                    " ORDER BY " + KEY_ID + " DESC LIMIT " + 50 + ")";
            dBase.execSQL(sql);
        }

        static int count(SQLiteDatabase dBase) {
            Cursor cursor = dBase.query(TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);
            if (cursor != null) {
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            }

            return 0;
        }

        static List<WordContent> queryAll(SQLiteDatabase dBase) {
            // The LIMIT rides on the orderBy argument, which the query builder places right after
            // ORDER BY, giving "ORDER BY id DESC LIMIT 50".
            return queryItems(dBase, TABLE_NAME, null, ALL_COL, KEY_ID + " DESC LIMIT " + 50);
        }

        static List<BackupableWord> queryAllBackup(SQLiteDatabase dBase) {
            // Backups use the same cap, so at most the 50 newest recents are exported.
            return queryBackupItems(dBase, TABLE_NAME, null, ALL_COL, KEY_ID + " DESC LIMIT " + 50);
        }

        static void delete(SQLiteDatabase dBase, SaveItem saveItem) {
            // Unlike FAVOURITES.delete, orders 0 and 2 are not grouped; only rows with this exact
            // order are removed.
            String whereClause = KEY_WORD + " = ? AND " + KEY_DICTORDER + " = " + saveItem.getDictOrder();
            dBase.delete(TABLE_NAME, whereClause, new String[]{saveItem.getWord()});
        }

        static void deleteByDictOrder(SQLiteDatabase dBase, int dictOrder) {
            dBase.delete(TABLE_NAME, KEY_DICTORDER + " = ?", new String[]{dictOrder + ""});
        }

        static void clear(SQLiteDatabase dBase) {
            dBase.delete(TABLE_NAME, null, null);
        }

        static void insert(SQLiteDatabase dBase, SaveItem savedItem) {
            dBase.insert(TABLE_NAME, null, genContentValues(savedItem));
        }

        /**
         * As with favourites, restored rows get new ids, so their position follows insertion
         * order.
         */
        static void insertFromRestore(SQLiteDatabase dBase, BackupableWord word) {
            dBase.insert(TABLE_NAME, null, genContentValuesRestore(word));
        }

        private static ContentValues genContentValues(SaveItem saveItem) {
            ContentValues values = new ContentValues();
            values.put(KEY_WORD, saveItem.getWord());
            values.put(KEY_DICTORDER, saveItem.getDictOrder());
            return values;
        }

        private static ContentValues genContentValuesRestore(BackupableWord word) {
            ContentValues values = new ContentValues();
            values.put(KEY_WORD, word.getmWord());
            values.put(KEY_DICTORDER, word.getmDictType());
            return values;
        }
    }

    /**
     * Stores a quick-search window's position and size, read back from the row with id 1.
     */
    static class QUICK_SEARCH_PROPERTY {
        private static final String KEY_WIDTH = "width";
        private static final String KEY_HIGH = "high";
        private static final String KEY_POS_X = "posX";
        private static final String KEY_POS_Y = "posY";
        private static final String KEY_ID = "id";

        private static final String TABLE_NAME = "quicksearch";

        /**
         * Leaves out id and lists width and height before the position, which fixes the order of
         * the list that query returns.
         */
        private static final String[] ALL_COL = new String[]{KEY_WIDTH, KEY_HIGH, KEY_POS_X, KEY_POS_Y};

        // Creates table.
        static void createTable(SQLiteDatabase dBase) {
            dBase.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_WIDTH + " INTEGER,"
                    + KEY_HIGH + " INTEGER," + KEY_POS_X + " INTEGER," + KEY_POS_Y + " INTEGER)");
        }

        static void update(SQLiteDatabase dBase, int posX, int posY, int width, int high) {
            // With a null where clause every row is rewritten; while the table holds only the
            // first insert, that is the single row query reads.
            dBase.update(TABLE_NAME, genContentValues(posX, posY, width, high), null, null);
        }

        /**
         * On an empty table the new row gets rowid 1, the id that query reads.
         */
        static void insert(SQLiteDatabase dBase, int posX, int posY, int width, int high) {
            dBase.insert(TABLE_NAME, null, genContentValues(posX, posY, width, high));
        }

        /**
         * Returns [width, high, posX, posY] from row 1, not the posX, posY, width, high order that
         * update and insert take; insert(db, 10, 20, 300, 400) reads back as [300, 400, 10, 20].
         * The list is empty when row 1 is missing, and an SQLException is printed, returning
         * whatever was added before it.
         */
        static List<Integer> query(SQLiteDatabase db) {
            List<Integer> values = new ArrayList<>();

            Cursor cursor = db.query(TABLE_NAME, ALL_COL, KEY_ID + " = " + 1, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        values.add(cursor.getInt(0));
                        values.add(cursor.getInt(1));
                        values.add(cursor.getInt(2));
                        values.add(cursor.getInt(3));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }

            return values;
        }

        /**
         * Columns are set by name, so the parameter order here does not affect where each value is
         * stored.
         */
        private static ContentValues genContentValues(int posX, int posY, int width, int high) {
            ContentValues values = new ContentValues();
            values.put(KEY_WIDTH, width);
            values.put(KEY_HIGH, high);
            values.put(KEY_POS_X, posX);
            values.put(KEY_POS_Y, posY);
            return values;
        }
    }
}

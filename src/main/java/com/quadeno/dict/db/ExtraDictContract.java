/*
 * Defines and accesses a SQLite table of extra dictionaries, one row per dictionary keyed by a
 * caller-supplied dictId. Each row holds names, languages, file names, sizes, download fields,
 * versions, an active flag and a display order. Writes go through genContentValues, which maps a
 * DictStoreItem to every column including its id. Reads go through populateDictStoreItem, which
 * maps a cursor back by position, so every read selects COLS to keep indices aligned. The list
 * lookups filter by type, by source and destination id, and by the active flag, and sort by the
 * stored order.
 */
package com.quadeno.dict.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.quadeno.dict.core.DictStoreItem;

import java.util.ArrayList;
import java.util.List;

public class ExtraDictContract {
    /**
     * File name and schema version of the database that holds this table.
     */
    public static final String DB_NAME = "extraDictData.db";
    public static final int DB_VERSION = 1;

    /**
     * The primary key is dictId, supplied from the item rather than assigned by SQLite.
     */
    static class EXTRA_DICT_DETAIL implements BaseColumns {
        static final String COL_DICT_ID = "dictId";
        static final String COL_DICT_NAME_EV = "dictNameEV";
        static final String COL_DICT_NAME_VE = "dictNameVE";
        static final String COL_DICT_LANGUAGE_EV = "dictLanguageEV";
        static final String COL_DICT_LANGUAGE_VE = "dictLanguageVE";
        static final String COL_DICT_SHORT_LANGUAGE_EV = "shortLanguageEV";
        static final String COL_DICT_SHORT_LANGUAGE_VE = "shortLanguageVE";
        static final String COL_ZIP_NAME = "zipName";
        static final String COL_DB_NAME = "dbName";
        static final String COL_TYPE = "typeId";
        static final String COL_ZIP_SIZE = "zipSize";
        static final String COL_UNZIP_SIZE = "unzipSize";
        static final String COL_ENCRYPT_SIZE = "encryptSize";
        static final String COL_URL = "url";
        static final String COL_DICT_VERSION = "dictVersion";
        static final String COL_INSTALLED_VERSION = "installedVersion";
        static final String COL_DOWNLOAD_ID = "downloadId";
        static final String COL_DOWNLOAD_STATUS = "downloadStatus";
        static final String COL_STORAGE_PLACE = "storagePlace";
        static final String COL_UNZIP_NAME = "unzipName";
        static final String COL_ACTIVE_STATE = "activeState";
        static final String COL_ORDER = "dictOrder";
        static final String COL_WORDS = "words";
        static final String COL_DICT_SHORT_NAME_EV = "shortNameEV";
        static final String COL_DICT_SHORT_NAME_VE = "shortNameVE";
        static final String COL_SRC_ID= "srcId";
        static final String COL_DES_ID= "desId";
        static final String COL_DICT_DESC_EV = "descEV";
        static final String COL_DICT_DESC_VE = "descVE";

        static final String TABLE_NAME = "extraDictDetail";
        /**
         * This order, not the CREATE TABLE order, fixes cursor indices: unzipName is index 19 here
         * though the table declares it after dbName. Any change must be mirrored in
         * populateDictStoreItem.
         */
        static final String[] COLS = new String[]{COL_DICT_ID, COL_DICT_NAME_EV, COL_DICT_NAME_VE, COL_DICT_LANGUAGE_EV,
                COL_DICT_LANGUAGE_VE, COL_DICT_SHORT_LANGUAGE_EV, COL_DICT_SHORT_LANGUAGE_VE,
                COL_ZIP_NAME, COL_DB_NAME, COL_TYPE, COL_ZIP_SIZE, COL_UNZIP_SIZE, COL_ENCRYPT_SIZE,
                COL_URL, COL_DICT_VERSION, COL_INSTALLED_VERSION, COL_DOWNLOAD_ID, COL_DOWNLOAD_STATUS,
                COL_STORAGE_PLACE, COL_UNZIP_NAME, COL_ACTIVE_STATE, COL_ORDER, COL_WORDS,
                COL_DICT_SHORT_NAME_EV, COL_DICT_SHORT_NAME_VE, COL_SRC_ID, COL_DES_ID, COL_DICT_DESC_EV, COL_DICT_DESC_VE};

        // Creates table.
        static void createTable(SQLiteDatabase dBase) {
            // IF NOT EXISTS makes a repeat call on an existing database a no-op.
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COL_DICT_ID + " INTEGER PRIMARY KEY, "
                    + COL_DICT_NAME_EV + " TEXT, " + COL_DICT_NAME_VE + " TEXT, " + COL_DICT_LANGUAGE_EV + " TEXT, "
                    + COL_DICT_LANGUAGE_VE + " TEXT, " + COL_DICT_SHORT_LANGUAGE_EV + " TEXT, " + COL_DICT_SHORT_LANGUAGE_VE + " TEXT, "
                    + COL_ZIP_NAME + " TEXT, " + COL_DB_NAME + " TEXT, " + COL_UNZIP_NAME + " TEXT, "
                    + COL_TYPE + " INTEGER, " + COL_ZIP_SIZE + " INTEGER, " + COL_UNZIP_SIZE + " INTEGER," + COL_ENCRYPT_SIZE + " INTEGER, "
                    + COL_URL + " TEXT, " + COL_DICT_VERSION + " INTEGER, " + COL_INSTALLED_VERSION + " INTEGER, " + COL_DOWNLOAD_ID
                    + " INTEGER, " + COL_DOWNLOAD_STATUS + " INTEGER, " + COL_STORAGE_PLACE + " TEXT, " + COL_ACTIVE_STATE
                    + " INTEGER, " + COL_ORDER + " INTEGER, " + COL_WORDS + " TEXT, "
                    + COL_DICT_SHORT_NAME_EV + " TEXT, " + COL_DICT_SHORT_NAME_VE + " TEXT, "
                    + COL_SRC_ID + " INTEGER, " + COL_DES_ID + " INTEGER, "
                    + COL_DICT_DESC_EV + " TEXT, " + COL_DICT_DESC_VE + " TEXT" + ")";

            dBase.execSQL(sql);
        }

        /**
         * A null item or negative type returns -1 with no write. CONFLICT_REPLACE swaps out any
         * row with the same dictId, so this also serves as an upsert. Otherwise the result is the
         * new rowid, which equals dictId, or -1 on failure.
         */
        static long insert(SQLiteDatabase dBase, DictStoreItem item) {
            if (item == null || item.getType() < 0)
                return -1;

            return dBase.insertWithOnConflict(TABLE_NAME, null, genContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
        }

        static int update(SQLiteDatabase dBase, DictStoreItem item) {
            if (item == null || item.getType() < 0)
                return -1;

            // Rewrites the row whose dictId equals the item's id. When none matched, it inserts
            // the item and reports 1 whatever insert returned. A null item or negative type gives
            // -1 with no write.
            int rowUpdate = dBase.update(TABLE_NAME, genContentValues(item), COL_DICT_ID + " = " + item.getId(), null);
            if (rowUpdate < 1) {
                insert(dBase, item);
                return 1;
            }
            return rowUpdate;
        }

        static void delete(SQLiteDatabase dBase, DictStoreItem item) {
            // A null item or id -1 deletes nothing.
            if (item == null || item.getId() == -1) return;

            // The id is quoted as text; the INTEGER key's numeric affinity converts it, so '7'
            // matches 7.
            String sql = "DELETE from " + TABLE_NAME +
                    " WHERE " + COL_DICT_ID + "='" + item.getId() + "'";
            dBase.execSQL(sql);
        }

        /**
         * Returns every row with no ORDER BY, so the order is whatever SQLite yields; the list is
         * empty when the table is.
         */
        static List<DictStoreItem> queryAll(SQLiteDatabase dBase) {
            List<DictStoreItem> lstDict = new ArrayList<>();
            Cursor cursor = dBase.query(TABLE_NAME, COLS, null, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            lstDict.add(populateDictStoreItem(cursor));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return lstDict;
        }

        /**
         * Delegates with the id written into the where clause and no bound arguments.
         */
        static DictStoreItem query(SQLiteDatabase dBase, int dictId) {
            String whereClause = COL_DICT_ID + " = " + dictId;
            return query(dBase, whereClause, null);
        }

        /**
         * Returns only the first matching row, or null when nothing matches or the cursor is null.
         */
        static DictStoreItem query(SQLiteDatabase dBase, String whereClause, String[] whereArgs) {
            Cursor cursor = dBase.query(TABLE_NAME, COLS, whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return populateDictStoreItem(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        static List<DictStoreItem> getActiveExtraDict(SQLiteDatabase dBase) {
            List<DictStoreItem> lstDict = new ArrayList<>();
            // Active rows are those genContentValues stored as 1; results are sorted by dictOrder
            // ascending and the list is empty when none match.
            String whereClause = COL_ACTIVE_STATE + " > 0";
            Cursor cursor = dBase.query(TABLE_NAME, COLS, whereClause, null, null, null, COL_ORDER);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lstDict.add(populateDictStoreItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            return lstDict;
        }

        static List<DictStoreItem> getActiveExtraDictByType(SQLiteDatabase dBase, int type) {
            List<DictStoreItem> lstDict = new ArrayList<>();
            // Same as getActiveExtraDict, narrowed to one type.
            String whereClause = COL_TYPE + " = " + type + " AND " + COL_ACTIVE_STATE + " > 0";
            Cursor cursor = dBase.query(TABLE_NAME, COLS, whereClause, null, null, null, COL_ORDER);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lstDict.add(populateDictStoreItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            return lstDict;
        }

        static List<DictStoreItem> getDictsByType(SQLiteDatabase dBase, int dictType) {
            List<DictStoreItem> lstDict = new ArrayList<>();
            // Includes inactive dictionaries, unlike getActiveExtraDictByType.
            String whereClause = COL_TYPE + " = " + dictType;
            Cursor cursor = dBase.query(TABLE_NAME, COLS, whereClause, null, null, null, COL_ORDER);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lstDict.add(populateDictStoreItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return lstDict;
        }

        static List<DictStoreItem> getDictsBySrcDesWordView(SQLiteDatabase dBase, int srcId, int desId) {
            List<DictStoreItem> lstDict = new ArrayList<>();
            // Matches a source/destination pair regardless of active state; getDictsBySrcDes adds
            // the active filter.
            String whereClause = COL_SRC_ID + " = " + srcId + " AND " + COL_DES_ID + " = " + desId;
            Cursor cursor = dBase.query(TABLE_NAME, COLS, whereClause, null, null, null, COL_ORDER);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lstDict.add(populateDictStoreItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return lstDict;
        }

        static List<DictStoreItem> getDictsBySrcDes(SQLiteDatabase dBase, int srcId, int desId) {
            List<DictStoreItem> lstDict = new ArrayList<>();
            // Needs both ids to match and the row to be active; for example srcId 1, desId 2 skips
            // an inactive 1→2 dictionary.
            String whereClause = COL_SRC_ID + " = " + srcId + " AND " + COL_DES_ID + " = " + desId
                    + " AND " + COL_ACTIVE_STATE + " > 0";
            Cursor cursor = dBase.query(TABLE_NAME, COLS, whereClause, null, null, null, COL_ORDER);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lstDict.add(populateDictStoreItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return lstDict;
        }

        /**
         * Reads by position, so the cursor must come from a query over COLS. Sizes and downloadId
         * are read as long, and column 20 is read as an int and passed to setActive.
         */
        static DictStoreItem populateDictStoreItem(Cursor cursor) {

            DictStoreItem item = new DictStoreItem();
            item.setId(cursor.getInt(0));
            item.setNameEV(cursor.getString(1));
            item.setNameVE(cursor.getString(2));
            item.setLanguageEV(cursor.getString(3));
            item.setLanguageVE(cursor.getString(4));
            item.setShortLanguageEV(cursor.getString(5));
            item.setShortLanguageVE(cursor.getString(6));
            item.setZipName(cursor.getString(7));
            item.setDbFileName(cursor.getString(8));
            item.setType(cursor.getInt(9));
            item.setZipSize(cursor.getLong(10));
            item.setUnzipSize(cursor.getLong(11));
            item.setEncryptSize(cursor.getLong(12));
            item.setDownloadUrl(cursor.getString(13));
            item.setMaxVersion(cursor.getInt(14));
            item.setInstalledVersion(cursor.getInt(15));
            item.setDownloadId(cursor.getLong(16));
            item.setDownloadStatus(cursor.getInt(17));
            item.setStoragePlace(cursor.getString(18));
            item.setUnzipName(cursor.getString(19));
            item.setActive(cursor.getInt(20));
            item.setOrder(cursor.getInt(21));
            item.setmWords(cursor.getString(22));
            item.setmShortNameEV(cursor.getString(23));
            item.setmShortNameVE(cursor.getString(24));
            item.setmSrcId(cursor.getInt(25));
            item.setmDesId(cursor.getInt(26));
            item.setmDescEV(cursor.getString(27));
            item.setmDescVE(cursor.getString(28));
            return item;
        }

        static ContentValues genContentValues(DictStoreItem item) {
            ContentValues values = new ContentValues();
            // The id is written too, so insert keeps the caller's id and update sets it to the
            // same value it matched on.
            values.put(COL_DICT_ID, item.getId());
            values.put(COL_DICT_NAME_EV, item.getNameEV());
            values.put(COL_DICT_NAME_VE, item.getNameVE());
            values.put(COL_DICT_LANGUAGE_EV, item.getLanguageEV());
            values.put(COL_DICT_LANGUAGE_VE, item.getLanguageVE());
            values.put(COL_DICT_SHORT_LANGUAGE_EV, item.getShortLanguageEV());
            values.put(COL_DICT_SHORT_LANGUAGE_VE, item.getShortLanguageVE());
            values.put(COL_ZIP_NAME, item.getZipName());
            values.put(COL_DB_NAME, item.getDbFileName());
            values.put(COL_TYPE, item.getType());
            values.put(COL_ZIP_SIZE, item.getZipSize());
            values.put(COL_UNZIP_SIZE, item.getUnzipSize());
            values.put(COL_ENCRYPT_SIZE, item.getEncryptSize());
            values.put(COL_URL, item.getDownloadUrl());
            values.put(COL_DICT_VERSION, item.getMaxVersion());
            values.put(COL_INSTALLED_VERSION, item.getInstalledVersion());
            values.put(COL_DOWNLOAD_ID, item.getDownloadId());
            values.put(COL_DOWNLOAD_STATUS, item.getDownloadStatus());
            values.put(COL_STORAGE_PLACE, item.getStoragePlace());
            values.put(COL_UNZIP_NAME, item.getUnzipName());
            // The flag is stored as 1 or 0, which is what the "> 0" filters test.
            values.put(COL_ACTIVE_STATE, item.isActive() ? 1 : 0);
            values.put(COL_ORDER, item.getOrder());
            values.put(COL_WORDS, item.getmWords());
            values.put(COL_DICT_SHORT_NAME_EV, item.getmShortNameEV());
            values.put(COL_DICT_SHORT_NAME_VE, item.getmShortNameVE());
            values.put(COL_SRC_ID, item.getmSrcId());
            values.put(COL_DES_ID, item.getmDesId());
            values.put(COL_DICT_DESC_EV, item.getmDescEV());
            values.put(COL_DICT_DESC_VE, item.getmDescVE());
            return values;
        }
    }
}

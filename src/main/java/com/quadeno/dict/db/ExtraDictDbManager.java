/*
 * Keeps one process-wide list of dictionary entries that mirrors a single SQLite table, loaded
 * once when the instance is first requested. The insert, insertEnd and update methods write to
 * both the list and the table, and refresh reloads the list from the table. Filtered lookups
 * (active, by type, by language pair) query the database directly. The get method checks the list
 * first and falls back to a query by id.
 */
package com.quadeno.dict.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ExtraDictDbManager {
    private static ExtraDictDbManager sInstance;
    private final SQLiteDatabase mDb;
    private final ArrayList<DictStoreItem> mItems = new ArrayList<>();

    /**
     * The null check sits inside the class lock, so concurrent first calls build just one
     * instance; that first call opens the database and reads every row.
     */
    public static ExtraDictDbManager getInstance() {
        synchronized (ExtraDictDbManager.class) {
            if (sInstance == null) {
                sInstance = new ExtraDictDbManager();
            }
        }
        return sInstance;
    }

    private ExtraDictDbManager() {
        mDb = new OpenExtraDictHelper(WorkbenchApp.getAppContext()).getWritableDatabase();

        List<DictStoreItem> dictItemList = ExtraDictContract.EXTRA_DICT_DETAIL.queryAll(mDb);
        if (dictItemList != null && dictItemList.size() > 0) {
            mItems.addAll(ExtraDictContract.EXTRA_DICT_DETAIL.queryAll(mDb));
        }
    }

    private static class OpenExtraDictHelper extends SQLiteOpenHelper {

        public OpenExtraDictHelper(Context context) {
            // Version 1 with an empty onUpgrade, so raising this number leaves the existing table
            // as it is.
            super(context, "extraDictData.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist, creating the one table this
            // manager uses.
            ExtraDictContract.EXTRA_DICT_DETAIL.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public void insert(List<DictStoreItem> datas) {
        if (datas == null || datas.isEmpty()) return;
        for (DictStoreItem dict : datas) {
            // An entry for which Util.contain reports a match in the cached list is skipped, so it
            // is neither added to the list nor written to the table.
            if (!Util.contain(this.mItems, dict)) {
                this.mItems.add(dict);
                ExtraDictContract.EXTRA_DICT_DETAIL.insert(mDb, dict);
            }
        }
    }

    public void refresh() {
        // Clearing first means the list ends up holding exactly what queryAll returns.
        this.mItems.clear();
        this.mItems.addAll(ExtraDictContract.EXTRA_DICT_DETAIL.queryAll(mDb));
    }

    /**
     * Unlike insert, this appends and writes without checking for an existing entry.
     */
    public void insertEnd(DictStoreItem data) {
        mItems.add(data);
        ExtraDictContract.EXTRA_DICT_DETAIL.insert(mDb, data);
    }

    public int update(DictStoreItem entity) {
        if (entity == null) {
            return -1;
        }
        // Replaces the first cached item whose id matches. For cached ids [3, 7] and an entity
        // with id 7, index 1 is replaced. With no match the list is unchanged, but the table
        // update still runs and its result is returned.
        for (int i = 0; i < mItems.size(); i++) {
            DictStoreItem item = mItems.get(i);
            int index = item.getId() == entity.getId() ? i : -1;
            if (index > -1) {
                mItems.set(index, entity);
                break;
            }
        }
        return ExtraDictContract.EXTRA_DICT_DETAIL.update(mDb, entity);
    }

    public void delete(final DictStoreItem entity) {
        ExtraDictContract.EXTRA_DICT_DETAIL.delete(mDb, entity);
    }

    /**
     * Returns the cached list itself, so changes a caller makes to it alter the manager's state.
     */
    public List<DictStoreItem> getAll() {
        return this.mItems;
    }

    public List<DictStoreItem> getActiveDicts() {
        return ExtraDictContract.EXTRA_DICT_DETAIL.getActiveExtraDict(mDb);
    }

    public List<DictStoreItem> getActiveDictsByType(int type) {
        return ExtraDictContract.EXTRA_DICT_DETAIL.getActiveExtraDictByType(mDb, type);
    }

    public List<DictStoreItem> getDictsByType(int type) {
        return ExtraDictContract.EXTRA_DICT_DETAIL.getDictsByType(mDb, type);
    }

    public List<DictStoreItem> getDictsBySrcDect(int srcLang, int desLang) {
        return ExtraDictContract.EXTRA_DICT_DETAIL.getDictsBySrcDes(mDb, srcLang, desLang);
    }

    public List<DictStoreItem> getDictsBySrcDectWordView(int srcLang, int desLang) {
        return ExtraDictContract.EXTRA_DICT_DETAIL.getDictsBySrcDesWordView(mDb, srcLang, desLang);
    }

    /**
     * A miss in the cached list falls through to a single-row query by id.
     */
    public DictStoreItem get(final int extDictId) {
        for (DictStoreItem item : mItems) {
            if (item.getId() == extDictId) {
                return item;
            }
        }
        return ExtraDictContract.EXTRA_DICT_DETAIL.query(mDb, extDictId);
    }
}

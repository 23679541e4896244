/*
 * Keeps the app's recent and favourite word lists and its quick-search settings in a local SQLite
 * database, through one shared instance that opens the database once from the application context.
 * Each public method picks a DictContract table (RECENTS, FAVOURITES or QUICK_SEARCH_PROPERTY) and
 * passes it the same open handle. Adding a word first removes any matching row and then inserts
 * it, so a word is not stored twice in one list.
 */
package com.quadeno.dict.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.backup.data.BackupableWord;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.local.SaveItem;

import java.util.List;

public class LocalStorage {
	private static final String TAG = "LocalStorage";

	/**
	 * The one handle that every table call uses; it is opened in the constructor and not closed
	 * anywhere in this class.
	 */
	private final SQLiteDatabase mDb;
	private static LocalStorage sInstance;

	/**
	 * The instance is created on the first call under the class lock, so two threads cannot build
	 * two helpers; later calls return the same object.
	 */
	public static LocalStorage getInstance() {
		synchronized (LocalStorage.class) {
			if (sInstance == null)
				sInstance = new LocalStorage(WorkbenchApp.getAppContext());
		}
		return sInstance;
	}

	private LocalStorage(Context context) {
		mDb = new LocalDBProvider(context).getReadableDatabase();
	}

	/**
	 * The recent list is trimmed only once it holds more than 50 rows, so with 50 or fewer nothing
	 * is deleted; cleanOldData decides which rows go.
	 */
	public void cleanOldRecentItem() {
		int count = DictContract.RECENTS.count(mDb);
		if(count > 50) {
			DictContract.RECENTS.cleanOldData(mDb);
		}
	}

	public void addRecent(SaveItem item) {
		boolean isFind = isExistWordStorage(item, false);
		if (isFind) {
			removeWordStorage(item, false);
		}
		addWordStorage(item, false);
	}

	public void addFavorite(SaveItem item) {
		boolean isFind = isExistWordStorage(item, true);
		if(isFind) {
			removeWordStorage(item, true);
		}
		addWordStorage(item, true);
	}

	public boolean isExistWordStorage(SaveItem item, boolean isFavourite) {
		boolean ret;
		if(isFavourite) {
			ret = DictContract.FAVOURITES.isExist(mDb, item);
		} else {
			ret = DictContract.RECENTS.isExist(mDb, item);
		}
		return ret;
	}

	public void removeWordStorage(SaveItem item, boolean isFavourite) {
		if(isFavourite) {
			DictContract.FAVOURITES.delete(mDb, item);
		} else {
			DictContract.RECENTS.delete(mDb, item);
		}
	}

	public void removeWordByDictId(int dictId) {
		DictContract.FAVOURITES.deleteByDictOrder(mDb, dictId);
		DictContract.RECENTS.deleteByDictOrder(mDb, dictId);
	}
	
	public void clearWordStorages() {
		DictContract.FAVOURITES.clear(mDb);
		DictContract.RECENTS.clear(mDb);
	}

	/**
	 * A null item or one with an empty word is dropped silently; otherwise the flag chooses the
	 * favourites or the recents table.
	 */
	public void addWordStorage(SaveItem item, boolean isFavourite) {
		if (item == null || item.getWord().equals("")) {
			return;
		}

		if(isFavourite) {
			DictContract.FAVOURITES.insert(mDb, item);
		} else {
			DictContract.RECENTS.insert(mDb, item);
		}
	}
	
	/**
	 * Uses the same guard as addWordStorage, for rows rebuilt from a backup, which go through
	 * insertFromRestore instead of insert.
	 */
	public void addWordStorageFromRestore(BackupableWord item, boolean isFavourite) {
		if (item == null || item.getmWord().equals("")) {
			return;
		}

		if(isFavourite) {
			DictContract.FAVOURITES.insertFromRestore(mDb, item);
		} else {
			DictContract.RECENTS.insertFromRestore(mDb, item);
		}
	}

	public List<WordContent> getAllRecentWords() {
		return DictContract.RECENTS.queryAll(mDb);
	}
	
	public List<BackupableWord> getAllRecentBackupWords() {
		return DictContract.RECENTS.queryAllBackup(mDb);
	}

	public List<WordContent> getAllFavouriteWords() {
		return DictContract.FAVOURITES.queryAll(mDb);
	}
	
	public List<BackupableWord> getAllFavouriteBackupWords() {
		return DictContract.FAVOURITES.queryAllBackup(mDb);
	}

	public int getNum(boolean isFavourite) {
		int ret;
		if(isFavourite) {
			ret = DictContract.FAVOURITES.count(mDb);
		} else {
			ret = DictContract.RECENTS.count(mDb);
		}
		
		return ret;
	}

	public SaveItem getItem(int position, boolean isFavourite) {
		SaveItem ret;
		if(isFavourite) {
			ret = DictContract.FAVOURITES.query(mDb, position);
		} else {
			ret = DictContract.RECENTS.query(mDb, position);
		}
		return ret;
	}

	/**
	 * Writes the first quick-search row with voice and image set to 0; a zero flag or a zero
	 * distance skips the insert. Failures are only logged, so no exception reaches the caller.
	 */
	public void addFirstQuickSearch(int flag,int distance) {
		if (flag == 0 || distance == 0) {
			return;
		}
		try {
			DictContract.QUICK_SEARCH_PROPERTY.insert(mDb, 0, 0, flag, distance);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	public void updateParams(int voice, int image, int flag, int distance) {
		try {
			DictContract.QUICK_SEARCH_PROPERTY.update(mDb, voice, image, flag, distance);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	public List<Integer> getQuickSearchProperty() {
		return DictContract.QUICK_SEARCH_PROPERTY.query(mDb);
	}

	/**
	 * Version 3 of local_new.db: a fresh install gets all three tables from onCreate, while an
	 * older database gets only the missing quick-search table from onUpgrade.
	 */
	private static class LocalDBProvider extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 3;
		private static final String DATABASE_NAME = "local_new.db";

		public LocalDBProvider(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// A database below version 3 gains the quick-search table here; no other schema
			// change is made.
			if (oldVersion < 3) {
				DictContract.QUICK_SEARCH_PROPERTY.createTable(db);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			DictContract.RECENTS.createTable(db);
			DictContract.FAVOURITES.createTable(db);
			DictContract.QUICK_SEARCH_PROPERTY.createTable(db);
		}
	}
}

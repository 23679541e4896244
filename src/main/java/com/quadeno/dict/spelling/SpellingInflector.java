/*
 * Gives one shared entry point to the spelling table. The single instance is built when the class
 * loads, which makes the provider copy the bundled database into place if the file is missing. The
 * readable database is then opened on first use and kept. Lookups go through getDatabase and log
 * their errors instead of throwing, so callers get null back.
 */
package com.quadeno.dict.spelling;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quadeno.dict.app.WorkbenchApp;

public class SpellingInflector {

	private static final String SPELLING_TABLE = "WordDB";

	public static final String KEY_WORD = "WORD";
	public static final String KEY_PRIO = "PRIO";

	private final SpeelingDBProvider mDBProvider;
	private SQLiteDatabase mDatabase;
	/**
	 * Created eagerly, so the application context from WorkbenchApp must already be available when
	 * this class is first touched.
	 */
	protected static final SpellingInflector instance = new SpellingInflector();

	public static final SpellingInflector getInstance() {
		return instance;
	}

	private SpellingInflector() {
		mDBProvider = new SpeelingDBProvider(WorkbenchApp.getAppContext());

		initialize();
	}

	private void initialize() {
		mDBProvider.create();
	}

	public synchronized SQLiteDatabase getDatabase() {
		if (mDatabase == null) {
			final long start = System.currentTimeMillis();
			mDatabase = mDBProvider.getReadableDatabase();
			Log.d("TIME", "getDatabase: " + (System.currentTimeMillis() - start)
					+ "ms, SPELLING_TABLE");
		}
		return mDatabase;
	}

	public Cursor getAllVerbs() {
		Cursor cursorResult = null;
		try {
			cursorResult = getDatabase().query(SPELLING_TABLE, null, null, null, null,
					null, null);
		} catch (Exception e) {
			Log.e("db", e.toString());
		}
		return cursorResult;
	}

	public Spelling getItem(Object obj) {
		Spelling spelling = null;
		if (obj == null) {
			return spelling;
		}
		String word = obj.toString().trim();
		if (word.length() == 0) {
			return spelling;
		}

		String query = String.format("SELECT * FROM %s WHERE  %s = ?",
				SPELLING_TABLE, KEY_WORD);

		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(query, new String[] { word });

			if (cursor.moveToFirst()) {
				// Columns are read by position (index 1 as the word, index 2 as the priority), so
				// the table's column order must match.
				spelling = new Spelling(cursor.getString(1), cursor.getInt(2));
			}
		} catch (Exception ex) {
			Log.e("db", ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return spelling;
	}

}

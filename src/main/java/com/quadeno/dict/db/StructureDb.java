/*
 * Looks up word-structure suggestions in a full-text database copied from the app's assets, with
 * one instance per dictionary type. The constructor picks the EV file for type 0 and the EE file
 * for any other type, asks StructureDbOpener to make sure the file exists, and then opens it for
 * reading. queryFTS turns the input into an FTS MATCH expression, runs it with a row limit and
 * maps each row to a Structure.
 */
package com.quadeno.dict.db;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.dict.core.Structure;
import com.quadeno.dict.util.Util;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class StructureDb {
	private final SQLiteDatabase mDb;
	private final int mType;

	public StructureDb(int type) {
		mType = type;
		String dbName;
		if (type == 0) { 
			dbName = StructureDbOpener.DB_NAME_EV;
		} else {
			dbName = StructureDbOpener.DB_NAME_EE;
		}
		
		// The asset copy must exist before opening, or the helper would open a new database
		// without the words table. Without it mDb stays null, so no structure is suggested and the
		// next opening tries the copy again.
		mDb = StructureDbOpener.create(dbName) ? new StructureDbOpener(dbName).getReadableDatabase("") : null;
	}
	
	public int getType() {
		return mType;
	}

	/**
	 * Input that Util.getWordsInString splits into fewer than two elements returns an empty list
	 * without a query, and a null mDb also ends in an empty list through queryFTS.
	 */
	public List<Structure> getSuggestion(String compare, int max) {
		String[] words = Util.getWordsInString(compare);
		if (words != null && words.length > 1) {
			return WORDS_TABLE.queryFTS(mDb, compare, max);
		}
		return new ArrayList<Structure>();
	}
	
	private static String[] split(String s) {
		return s.split("[-\\]_ .,^`~!@#$%&*()+={}\\[\\|\\\\(\\):;\"'<>?/]");
	}
	
	private static class WORDS_TABLE {
		private static final String TABLE = "words";
		private static final String COL_WORD = "word";
		private static final String COL_STRUCTURE = "family";
		private static final String COL_MEANING = "meaning";
		private static final String COL_TYPE = "type";
		private static final String COL_COMPARE = "nonSpecialCharacter";
		private static final String COL_MATCHINO = "colMatchinfo";
		private static final String COL_OFFSETS = "colOffsets";

		/**
		 * matchinfo and offsets are selected only for sorting: rows are ordered by matchinfo value
		 * descending, then offsets ascending, then shorter family text. The cursor reads only
		 * columns 0 to 3.
		 */
		private static final String MATCHINO = "matchinfo(" + TABLE + ", 'ps') AS " + COL_MATCHINO;
		private static final String OFFSETS = "offsets(" + TABLE + ") AS " + COL_OFFSETS;
		private static final String ORDER_BY = COL_MATCHINO + " DESC, " + COL_OFFSETS + " ASC, length(" + COL_STRUCTURE + ") ASC";
		private static final String[] ALL_COL = new String[]{COL_WORD, COL_STRUCTURE, COL_MEANING, COL_TYPE, MATCHINO, OFFSETS};

		public static List<Structure> queryFTS(SQLiteDatabase db, String compare, int max) {
			List<Structure> suggestList = new ArrayList<Structure>();
			if(db != null && db.isOpen() && !TextUtils.isEmpty(compare)) {
				// Each non-empty token becomes a filter on nonSpecialCharacter, and the trailing *
				// makes only the last term a prefix match; for example, "take off" gives words
				// MATCH 'nonSpecialCharacter:take nonSpecialCharacter:off*'.
				StringBuilder sb = new StringBuilder(TABLE + " MATCH '");
				String[] words = split(compare);

				boolean start = true;
				for (String word : words) {
					if(TextUtils.isEmpty(word)) {
						continue;
					}
					if (!start) {
						sb.append(" ");
					} else {
						start = false;
					}
					sb.append(COL_COMPARE + ":");
					sb.append(word);
				}
				sb.append("*'");
				Log.e("structure db", sb.toString());

				// The limit is max passed as text, so at most max rows return; the cursor is
				// closed in finally even if building a Structure throws.
				Cursor cs = db.query(TABLE, ALL_COL, sb.toString(), null, null, null, ORDER_BY, String.valueOf(max));
				if (cs != null) {
					try {
						if (cs.moveToFirst()) {
							do {
								Structure structure = new Structure(cs.getString(0), cs.getString(1), cs.getString(2), cs.getInt(3));
								suggestList.add(structure);
							} while (cs.moveToNext());
						}
					} finally {
						cs.close();
					}
				}
			}
			return suggestList;
		}
	}
}

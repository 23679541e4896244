/*
 * Holds the schema constants for the backup table: column names, each column's position in
 * ALL_COLS, and the CREATE statement. LocalBackupInfo.populate reads by those positions, so each
 * *_COL_IDX value must match its place in ALL_COLS.
 */
package com.quadeno.dict.backup.data.local;

import android.provider.BaseColumns;

class Tables {

  static final class BACKUP implements BaseColumns {
    static final String TABLE = "BckUpTbl";
    /**
     * _ID comes from BaseColumns and sits first in ALL_COLS.
     */
    static final int ID_COL_IDX = 0;

    static final String PATH = "_path";
    static final int PATH_COL_IDX = 1;

    static final String DEVICE = "_device";
    static final int DEVICE_COL_IDX = 2;

    static final String TIME = "_time";
    static final int TIME_COL_IDX = 3;

    static final String SIZE = "_size";
    static final int SIZE_COL_IDX = 4;

    static final String RECENT = "_recent";
    static final int RECENT_COL_IDX = 5;

    static final String FAVOR = "_favor";
    static final int FAVOR_COL_IDX = 6;


    static final String[] ALL_COLS = {
        _ID, PATH, DEVICE, TIME, SIZE, RECENT, FAVOR
    };

    static String CREATE() {
      // IF NOT EXISTS makes repeated creation harmless. The recent and favor counts default to 0
      // when an insert leaves them out.
      return "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
          + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
          + PATH + " TEXT, "
          + DEVICE + " TEXT, "
          + TIME + " INTEGER, "
          + SIZE + " INTEGER, "
          + RECENT + " INTEGER DEFAULT 0, "
          + FAVOR + " INTEGER DEFAULT 0)";
    }
  }

}

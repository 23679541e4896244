/*
 * Creates and versions a SQLCipher-encrypted SQLite database, report.db, holding one reports table
 * with an integer primary key id, a word, a dictionary order and a comment. ReportLocalStorage
 * builds its queries from the column-name constants declared here.
 */
package com.quadeno.dict.local;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ReportDBProvider extends SQLiteOpenHelper {

    public static final String KEY_ID = "id";
    public static final String TABLE_REPORTS = "reports";
    public static final String KEY_WORD = "word";
    public static final String KEY_DICTORDER = "dictorder";
    public static final String KEY_COMMENT = "comment";

    private static final String DATABASE_NAME = "report.db";
    private static final int DATABASE_VERSION = 1;

    public ReportDBProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The placeholders are filled one by one below, so the final statement reads CREATE TABLE
        // reports(id INTEGER PRIMARY KEY,word VARCHAR(50),dictorder INTEGER, comment
        // VARCHAR(200)).
        String create_table_sql = "CREATE TABLE " + TABLE_REPORTS + "({ID},{WORD},{DICTORDER}, {COMMENT})";

        create_table_sql = create_table_sql.replace("{ID}", KEY_ID + " INTEGER PRIMARY KEY");
        create_table_sql = create_table_sql.replace("{WORD}", KEY_WORD + " VARCHAR(50)");
        create_table_sql = create_table_sql.replace("{DICTORDER}", KEY_DICTORDER + " INTEGER");
        create_table_sql = create_table_sql.replace("{COMMENT}", KEY_COMMENT + " VARCHAR(200)");

        db.execSQL(create_table_sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and with it every stored report, before recreating
        // it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
        onCreate(db);
    }
}

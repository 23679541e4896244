package com.quadeno.dict.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportDatabaseEncryptTest {

    private static long pragma(SQLiteDatabase db, String name) {
        try (Cursor c = db.rawQuery("PRAGMA " + name, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * A keyed database opened through its helper keeps what is written, and the export that
     * WorkbenchApp.encrypt runs gives a copy with the same rows, user_version and live pages.
     */
    @Test public void keyedDatabaseStoresAndEncryptedCopyKeepsRowsVersionAndLivePages() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new ReportDBProvider(context).getReadableDatabase("key");
        for (int i = 1; i <= 400; i++) {
            db.execSQL("INSERT INTO reports (word, dictorder, comment) VALUES (?, 3, ?);",
                    new Object[]{"word" + i, "a comment that takes some room on the page, number " + i});
        }
        try (Cursor c = db.rawQuery("SELECT * FROM reports WHERE id = 7", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("word7", c.getString(1));
            assertEquals(3, c.getInt(2));
        }
        // Like the plain databases of the main pack (built without auto_vacuum), deleted rows leave
        // free pages in the file.
        db.execSQL("PRAGMA auto_vacuum = NONE");
        db.execSQL("VACUUM");
        db.delete(ReportDBProvider.TABLE_REPORTS, "id > ?", new String[]{"150"});
        db.close();

        File in = context.getDatabasePath("report.db");
        File out = context.getDatabasePath("report_e.db");
        // The statements of WorkbenchApp.encrypt(File, File), in its order.
        db = SQLiteDatabase.openOrCreateDatabase(in, "", null);
        long pageSize = pragma(db, "page_size");
        long freePages = pragma(db, "freelist_count");
        long livePages = pragma(db, "page_count") - freePages;
        assertTrue(freePages > 0);
        db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", out.getAbsolutePath(), "code"));
        db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        db.rawExecSQL("DETACH DATABASE encrypted;");
        int version = db.getVersion();
        db.close();
        db = SQLiteDatabase.openOrCreateDatabase(out, "code", null);
        db.setVersion(version);
        db.close();

        assertEquals(pageSize * livePages, out.length());
        db = SQLiteDatabase.openOrCreateDatabase(out, "code", null);
        assertEquals(1, db.getVersion());
        assertEquals(150, DatabaseUtils.queryNumEntries(db, ReportDBProvider.TABLE_REPORTS));
        try (Cursor c = db.rawQuery("SELECT word, comment FROM reports WHERE id = ?", new String[]{"150"})) {
            assertTrue(c.moveToFirst());
            assertEquals("word150", c.getString(0));
            assertEquals("a comment that takes some room on the page, number 150", c.getString(1));
        }
        db.close();
    }
}

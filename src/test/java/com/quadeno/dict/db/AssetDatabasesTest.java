/*
 * Copies the SQLite databases shipped in the app's assets to a temporary folder, opens them
 * read-only, and checks their schema versions and the rows that the app's queries return. The
 * structure test runs a full-text MATCH through the structures helper with a fixed column list,
 * ordering and limit of 10. The spelling test reads WordDB by word and compares priorities. Each
 * test closes the databases it opens.
 */
package com.quadeno.dict.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The databases shipped in assets answer the queries that StructureDb and SpellingInflector run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssetDatabasesTest {
    /**
     * Gives each test its own folder, which is deleted afterwards. The copies go there because
     * openDatabase needs a file path, not an asset stream.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SQLiteDatabase open(String asset) throws Exception {
        File file = new File(tmp.getRoot(), asset);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            // REPLACE_EXISTING lets the same asset be opened more than once without a
            // FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** StructureDb's query (columns, order, limit) for a MATCH as it builds one from the typed text. */
    private static Cursor structures(SQLiteDatabase db, String match) {
        // Rows are ordered by the matchinfo blob descending, then by offsets ascending, then by
        // shorter family first. The match text goes into the SQL as a literal, so callers pass
        // only plain column-prefixed terms.
        return db.query("words", new String[]{"word", "family", "meaning", "type",
                        "matchinfo(words, 'ps') AS colMatchinfo", "offsets(words) AS colOffsets"},
                "words MATCH '" + match + "'", null, null, null,
                "colMatchinfo DESC, colOffsets ASC, length(family) ASC", "10");
    }

    @Test public void structureDatabasesFindStructuresByTheirTypedStart() throws Exception {
        SQLiteDatabase ev = open("ftsStructureEV.db");
        assertEquals(1, ev.getVersion());
        // Both terms are limited to the nonSpecialCharacter column, and u* is a prefix term, so
        // typing "get u" finds exactly "get up". Its columns come back as word, family, meaning
        // and type, at indexes 0 to 3.
        try (Cursor c = structures(ev, "nonSpecialCharacter:get nonSpecialCharacter:u*")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("get", c.getString(0));
            assertEquals("get up", c.getString(1));
            assertEquals("thức dậy, ra khỏi giường", c.getString(2));
            assertEquals(0, c.getInt(3));
        }
        try (Cursor c = structures(ev, "nonSpecialCharacter:look*")) {
            // The prefix "look" alone matches two structures in this asset.
            assertEquals(2, c.getCount());
        }
        ev.close();

        SQLiteDatabase ee = open("ftsStructureEE.db");
        assertEquals(1, ee.getVersion());
        try (Cursor c = structures(ee, "nonSpecialCharacter:give nonSpecialCharacter:u*")) {
            assertTrue(c.moveToFirst());
            assertEquals("give", c.getString(0));
            assertEquals("give up", c.getString(1));
            assertEquals(2, c.getInt(3));
            // "give up" is the only row in the English-English database for this match.
            assertFalse(c.moveToNext());
        }
        ee.close();
    }

    @Test public void spellingDatabaseGivesWordAndPriorityAtSpellingInflectorsColumns() throws Exception {
        SQLiteDatabase db = open("spelling.db");
        assertEquals(2, db.getVersion());
        int the;
        // SELECT * makes the checks depend on column order: index 1 holds the word and index 2 its
        // priority.
        try (Cursor c = db.rawQuery("SELECT * FROM WordDB WHERE  WORD = ?", new String[]{"the"})) {
            assertTrue(c.moveToFirst());
            assertEquals("the", c.getString(1));
            the = c.getInt(2);
        }
        try (Cursor c = db.rawQuery("SELECT * FROM WordDB WHERE  WORD = ?", new String[]{"house"})) {
            assertTrue(c.moveToFirst());
            // A higher priority number means a more common word, so "the" must rank above "house".
            assertTrue("a common word ranks higher", the > c.getInt(2));
        }
        db.close();
    }
}

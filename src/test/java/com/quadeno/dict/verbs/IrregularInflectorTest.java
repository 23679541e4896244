/*
 * Checks IrregularInflector's getFilter cursor, which the verbs list binds: the four columns in
 * order, a case-insensitive prefix match on the infinitive, rows in infinitive order, and ids that
 * getItem maps back to the same verb; an unmatched prefix gives an empty cursor.
 */
package com.quadeno.dict.verbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IrregularInflectorTest {

    /** The verbs list's filter: a case-blind prefix of the infinitive, in the columns the list binds. */
    @Test public void filterKeepsVerbsWhoseInfinitiveStartsWithTheText() {
        IrregularInflector verbs = new IrregularInflector(RuntimeEnvironment.getApplication());
        // The capital R against "ride" shows the match ignores case.
        try (Cursor c = verbs.getFilter("Ri")) {
            assertArrayEquals(new String[]{"_id", "infinitive", "simple", "participle"}, c.getColumnNames());
            List<String> rows = new ArrayList<>();
            while (c.moveToNext()) {
                rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
                // The _id column is the key getItem takes.
                assertEquals(c.getString(1), verbs.getItem(c.getInt(0)).getInfinitive());
            }
            assertEquals(Arrays.asList("ride rode ridden", "ring rang rung", "rise rose risen"), rows);
        }
        try (Cursor c = verbs.getFilter("xyz")) {
            assertEquals(0, c.getCount());
        }
    }
}

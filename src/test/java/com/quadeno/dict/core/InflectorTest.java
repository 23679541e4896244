/*
 * Checks that Inflector, built over an IrregularInflector that reads from the Robolectric
 * application, turns an inflected English word into base forms with the expected infinitive first.
 * Most assertions go through assertFirst, which fetches the candidate list for a word and fails on
 * an empty list or on a wrong head. The last test checks that each call returns its own list and
 * that the list never holds the word itself.
 */
package com.quadeno.dict.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadeno.dict.verbs.IrregularInflector;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dictionary looks a word up by the first of these base forms that it holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InflectorTest {
    private Inflector inflector;

    @Before public void setUp() {
        // A fresh Inflector before every test, so a list one test changes cannot leak into the
        // next.
        inflector = new Inflector(new IrregularInflector(RuntimeEnvironment.getApplication()));
    }

    private void assertFirst(String base, String word) {
        List<String> forms = inflector.getAllPossibleInfinitives(word);
        // The emptiness check comes before get(0), so a word with no candidates fails with this
        // message instead of an IndexOutOfBoundsException.
        assertFalse(word + " gave no base form", forms.isEmpty());
        // The whole list goes into the message, so a failure shows which stem came out ahead of
        // the expected one.
        assertEquals(word + " " + forms, base, forms.get(0));
    }

    @Test public void irregularFormsGiveTheirInfinitive() {
        assertFirst("go", "went");
        // The capital G means the irregular lookup has to ignore case, since the expected form is
        // lowercase.
        assertFirst("go", "Gone");
        assertFirst("be", "were");
        assertFirst("get", "gotten");
        assertFirst("see", "saw");
        assertFirst("find", "found");
    }

    @Test public void regularEndingsGiveTheLikeliestStemFirst() {
        // Only the first candidate is checked, so the order matters: ies gives y for studies, es
        // is dropped after ch, and the doubled consonant is dropped in stopped and running.
        assertFirst("study", "studies");
        assertFirst("watch", "watches");
        assertFirst("do", "does");
        assertFirst("use", "uses");
        assertFirst("make", "makes");
        assertFirst("carry", "carried");
        assertFirst("walk", "walked");
        assertFirst("hope", "hoped");
        assertFirst("stop", "stopped");
        assertFirst("add", "added");
        assertFirst("die", "died");
        assertFirst("run", "running");
        assertFirst("make", "making");
        assertFirst("go", "going");
        assertFirst("break", "breaking");
    }

    /** SearchModule removes the candidates it tries from the list it gets. */
    @Test public void eachCallGivesANewListWithoutTheWordItself() {
        List<String> forms = inflector.getAllPossibleInfinitives("found");
        assertFalse(forms.contains("found"));
        // Clearing this list and asking again shows that the next call still finds "find", so each
        // call builds a new list.
        forms.clear();
        assertTrue(inflector.getAllPossibleInfinitives("found").contains("find"));
        List<String> none = inflector.getAllPossibleInfinitives("cat");
        assertTrue(none.isEmpty());
        // Adding to the empty result must not throw, so even the result for an unknown word is a
        // modifiable list.
        none.add("cat");
    }
}

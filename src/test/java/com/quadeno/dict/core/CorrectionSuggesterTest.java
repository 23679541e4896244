package com.quadeno.dict.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.quadeno.dict.db.SuggestionStorage;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs in the app itself: SpellingInflector reads spelling.db through WorkbenchApp's context. */
@RunWith(RobolectricTestRunner.class)
public class CorrectionSuggesterTest {

    @Test public void suggestsKnownWordsOneEditAwayTheMostCommonFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SuggestionStorage.getInstance(context);
        // spelling.csv loads on AsyncTask's serial executor: a task queued after it ends after it.
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        loaded.get(10, TimeUnit.SECONDS);

        CorrectionSuggester suggester = new CorrectionSuggester();
        assertEquals(Arrays.asList("went"), suggester.getSuggestions(context, "wnet"));
        assertEquals(Arrays.asList("house", "hour"), suggester.getSuggestions(context, "Hous"));
        // eight known words are one edit from "ther": the five most common are kept
        assertEquals(Arrays.asList("the", "they", "her", "there", "their"),
                suggester.getSuggestions(context, "ther"));
        assertTrue(suggester.getSuggestions(context, "qqqq").isEmpty());
    }
}

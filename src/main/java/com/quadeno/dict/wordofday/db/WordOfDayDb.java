/*
 * Keeps one writable word-of-the-day database open for the whole process and offers list and
 * update operations that delegate to WordOfDayContract. genListWithNewWord is the main path. It
 * reads the shown words newest first, and when none exist or days have passed since the latest
 * one, it draws random unshown words, dates them, marks them shown and places them at the front.
 * Once no unshown word remains, the app-wide all-seen flag is set.
 */
package com.quadeno.dict.wordofday.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordofday.WordOfDayUtils;
import com.quadeno.dict.wordofday.db.WordOfDayContract.WordOfDayDbInfo;
import com.quadeno.dict.wordofday.db.WordOfDayContract.WordOfDayTable;

import java.util.List;

public class WordOfDayDb {
    private static WordOfDayDb sInstance = null;
    private final SQLiteDatabase mDb;

    /**
     * Creation is guarded by the class lock, so only one instance and one open database exist,
     * built from the application context.
     */
    public static WordOfDayDb getInstance() {
        synchronized (WordOfDayDb.class) {
            if (sInstance == null) {
                sInstance = new WordOfDayDb(WorkbenchApp.getAppContext());
            }
        }
        return sInstance;
    }

    private WordOfDayDb(Context context) {
        mDb = new WordOfDayDbOpenHelper(context).getWritableDatabase();
    }

    public List<WordOfDay> getShownWords() {
        return WordOfDayTable.getShownWords(mDb);
    }

    /**
     * If no words have been shown yet, three are added at once. Otherwise the newest shown date is
     * passed to getDayDistance. When that result is positive and the date is not today, that many
     * words are added.
     */
    public List<WordOfDay> genListWithNewWord() {
        List<WordOfDay> words = WordOfDayTable.getShownWords(mDb);
        if (words.isEmpty()) {
            addNewWord(words, 3);
        } else {
            int dayDistance = WordOfDayUtils.getDayDistance(words.get(0).getDate());
            if (dayDistance > 0 && !DateUtils.isToday(words.get(0).getDate())) {
                addNewWord(words, dayDistance);
            }
        }
        return words;
    }


    // Picks random unshown words, dates them one per day up to now, marks them shown
    // and puts them at the head of the list
    private void addNewWord(List<WordOfDay> wordList, int quantity) {
        List<WordOfDay> newWods = WordOfDayTable.getNewWords(mDb, quantity);
        long now = System.currentTimeMillis();
        for (int i = 0; i < newWods.size(); i++) {
            WordOfDay word = newWods.get(i);
            // Words are dated one day apart, ending at now. With 3 words: i=0 gets now-2 days,
            // i=1 gets now-1 day and i=2 gets now. Each word is inserted at the head, so the list
            // ends up [now, now-1d, now-2d, ...], which matches the descending order.
            word.setDate(now - (newWods.size() - i - 1) * DateUtils.DAY_IN_MILLIS);
            WordOfDayTable.markShown(mDb, word);
            wordList.add(0, word);
        }
        // This check runs after marking, so the flag turns on as soon as the last unshown word has
        // been taken.
        if (isUnshownEmpty()) {
            WorkbenchApp.setAllWordOfDaySeen(true);
        }
    }

    public void markShown(List<WordOfDay> wordList) {
        for (WordOfDay word : wordList) {
            WordOfDayTable.markShown(mDb, word);
        }
    }

    public boolean isUnshownEmpty() {
        return WordOfDayTable.isUnshownEmpty(mDb);
    }

    public boolean isEmpty() {
        return WordOfDayTable.isEmpty(mDb);
    }

    public List<WordOfDay> getUnshownWords(){
        return WordOfDayTable.getUnshownWords(mDb);
    }

    /**
     * Returns the update count from the table, or -1 for a null entry or an empty phrasal verb.
     */
    public int markShown(WordOfDay wod) {
        return WordOfDayTable.markShown(mDb, wod);
    }

    /**
     * Each entry is inserted separately, so a rejected row does not stop the rest.
     */
    public void insert(List<WordOfDay> wordList) {
        if (wordList == null || wordList.isEmpty()) {
            return;
        }
        for(WordOfDay wod : wordList) {
            WordOfDayTable.insert(mDb, wod.getOriginalWord(), wod.getPhrasalVerb(), wod.getContent()
                    .getContent());
        }
    }

    private static class WordOfDayDbOpenHelper extends SQLiteOpenHelper {

        public WordOfDayDbOpenHelper(Context context) {
            super(context, WordOfDayDbInfo.DB_NAME, null, WordOfDayDbInfo.DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            WordOfDayTable.create(db);

        }

        /**
         * The schema is at version 1 and no upgrade steps exist.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }
}

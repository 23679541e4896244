/*
 * Holds one word-of-the-day entry (word, phrasal verb, content and the time it was shown) and
 * converts it between JSON, an Android Parcel and display strings. Entries are built from a
 * downloaded JSON object, from database rows through the four-argument constructor, or from a
 * Parcel, which writes and reads the same four fields in the same order. A date of 0 means the
 * entry has not yet been given a day. The date-based methods format the date or map it to one of
 * four owl drawables.
 */
package com.quadeno.dict.wordofday.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadeno.dict.app.R;
import com.quadeno.dict.core.WordContent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WordOfDay implements Parcelable {
    /**
     * Full day/month/year pattern, used for any date outside the current year and always by
     * getFullDateString.
     */
    private static final String LONG_DATE_FORMAT = "dd/MM/yyyy";

    private String mWord;
    private String mPhrasalVerb;
    private WordContent mContent;
    private long mDate;

    /**
     * Holds exactly four drawables, and getOwlIconIndex returns values 0 to 3 that index into this
     * array.
     */
    public static final int[] OWL_RES_ID = new int[] {
            R.drawable.word_of_day_owl_1,
            R.drawable.word_of_day_owl_2,
            R.drawable.word_of_day_owl_3,
            R.drawable.word_of_day_owl_4};
    public static final String KEY_SHOW_WORD_OF_DAY = "key_show_word_of_day";
    public static final String KEY_ALL_WORD_OF_DAY_SEEN = "key_all_word_of_day_seen";
    /**
     * The three KEY_JSON_* names are the fields the JSON constructor reads from each downloaded
     * item.
     */
    public static final String KEY_JSON_CONTENT = "content";
    public static final String KEY_JSON_WORD = "word";
    public static final String KEY_JSON_PHRASAL_VERB = "phrasalVerb";
    public static final String KEY_LAST_TIME_CLOSE_WOD = "key_last_time_close_wod";
    public static final String KEY_LAST_TIME_SHOW_WORD_TODAY = "key_last_time_show_word_of_day";
    public static final String KEY_WORD_OF_DAY_VERSION = "key_word_of_day_version";
    public static final String KEY_WORD_OF_DAY_LAST_TIME_UPDATE
            = "key_word_of_day_last_time_update";

    private static final String SHORT_DATE_FORMAT = "dd/MM";

    public WordOfDay() {
        super();
    }

    public WordOfDay(String originWord, String phrasalVerb, WordContent content, long date) {
        super();
        setOriginalWord(originWord);
        setContent(content);
        setPhrasalVerb(phrasalVerb);
        setDate(date);
    }

    /**
     * A null object, or one without a content field, leaves every field unset: the strings stay
     * null and the date stays 0. A missing word or phrasal verb falls back to an empty string
     * instead. The date is never read from JSON, so it stays 0 here too.
     */
    public WordOfDay(JSONObject data) {
        if (data == null) {
            return;
        }

        String contentString;
        try {
            contentString = data.getString(KEY_JSON_CONTENT);
        } catch (JSONException e) {
            return;
        }

        String word = "";
        try {
            word = data.getString(KEY_JSON_WORD);
        } catch (JSONException e) {
            // do nothing
        }

        String phrasalVerb = "";
        try {
            phrasalVerb = data.getString(KEY_JSON_PHRASAL_VERB);
        } catch (JSONException e) {
            // do nothing
        }

        setOriginalWord(word);
        setPhrasalVerb(phrasalVerb);
        // The content string is turned into bytes with the platform default charset.
        WordContent content = new WordContent(0, contentString.getBytes(), 0);
        setContent(content);
    }

    public WordContent getContent() {
        return mContent;
    }

    public void setContent(WordContent mContent) {
        this.mContent = mContent;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long mDate) {
        this.mDate = mDate;
    }

    public String getPhrasalVerb() {
        return mPhrasalVerb;
    }

    public void setPhrasalVerb(String mPhrasalVerb) {
        this.mPhrasalVerb = mPhrasalVerb;
    }

    public void setOriginalWord(String mWord) {
        this.mWord = mWord;
    }

    public String getOriginalWord() {
        return mWord;
    }

    /**
     * The current year is read before the calendar is moved to mDate, and the two years are then
     * compared. A date in the current year gives day/month; any other date gives day/month/year.
     */
    public String getDateString() {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(mDate);
        if (cal.get(Calendar.YEAR) == currentYear) {
            return new SimpleDateFormat(SHORT_DATE_FORMAT, Locale.getDefault())
                    .format(new Date(mDate));
        } else {
            return new SimpleDateFormat(LONG_DATE_FORMAT, Locale.getDefault())
                    .format(new Date(mDate));
        }
    }

    public String getFullDateString() {
        return new SimpleDateFormat(LONG_DATE_FORMAT, Locale.getDefault())
                .format(new Date(mDate));
    }

    /**
     * For a year divisible by 4, year*366 is a multiple of 4, so the index is dayOfYear % 4. For
     * other years 365 % 4 is 1, so the index is (year + dayOfYear) % 4. Either way, consecutive
     * days step through all four owls.
     */
    public int getOwlIconIndex() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDate);
        int year = cal.get(Calendar.YEAR);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        boolean isLeapYear = year % 4 == 0;
        return (year * (isLeapYear ? 366 : 365) + dayOfYear) % 4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the Parcel constructor below: word, phrasal verb, content
        // string, date.
        dest.writeString(getOriginalWord());
        dest.writeString(getPhrasalVerb());
        dest.writeString(mContent.getContent());
        dest.writeLong(mDate);
    }

    protected WordOfDay(Parcel in) {
        // Java evaluates arguments left to right, so the three strings and the long are read back
        // in the order writeToParcel wrote them.
        this(in.readString(), in.readString(), new WordContent(0, in.readString().getBytes(), 0),
                in.readLong());
    }

    public static final Parcelable.Creator<WordOfDay> CREATOR = new Parcelable
            .Creator<WordOfDay>() {
        @Override
        public WordOfDay createFromParcel(Parcel source) {
            return new WordOfDay(source);
        }
        @Override
        public WordOfDay[] newArray(int size) {
            return new WordOfDay[size];
        }
    };
}

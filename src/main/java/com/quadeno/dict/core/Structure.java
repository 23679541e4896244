package com.quadeno.dict.core;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.util.Util;

import java.util.Locale;

/**
 * Class is used to store structure of verb, and keep meaning.
 */
public class Structure extends WordContent {
    /** Last index use find qualified string. */
    private static final int MAX_INDEX_END = 32;
    /** First index use find qualified string. */
    private static final int MIN_INDEX_START = 26;
    /** The meaning of structure */
    private String mMeaning;
    /** The structure of verb */
    private String mStructure;

    /**
     * Constructor
     */
    public Structure(String word, String structure, String meaning, int dictId) {
        // Stored as a WordContent with id 0. The verb structure and its meaning live only in this
        // subclass.
        super(0, word, "", dictId);
        this.setMeaning(meaning);
        this.setStructure(structure);
    }

    /**
     * Get structure of verb
     */
    public String getStructure() {
        return mStructure;
    }

    /**
     * Set structure of verb
     * 
     * @param structure The structure of verb to set
     */
    public void setStructure(String structure) {
        this.mStructure = structure;
    }

    /**
     * Get meaning
     */
    public String getMeaning() {
        return mMeaning;
    }

    /**
     * Set meaning of structure
     * 
     * @param meaning The meaning to set
     */
    public void setMeaning(String meaning) {
        this.mMeaning = meaning;
    }

    /**
     * The suggestion summary shows the meaning; the title shows the structure.
     */
    @Override
    public String getSuggestionSumary() {
        return mMeaning;
    }

    @Override
    public SpannableString getSuggestionTitle(String key) {

        String words = getQualifiedString(key);
        // Bold keyword in structure.
        return boldKeyWord(key, words);
    }

    /**
     * Get qualified string match with key from structure of verb
     * 
     * @param key .
     * @return String
     */
    protected String getQualifiedString(String key) {
        // initial data
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(mStructure)) {
            // An empty key or structure returns the structure unchanged, so this may be null or
            // empty.
            return mStructure;
        }

        // minIndex starts at the last index so any earlier match lowers it. A key word not found
        // gives indexOf -1, leaving minIndex alone, but -1 + length can still raise maxIndex.
        int maxIndex = 0;
        int minIndex = mStructure.length() - 1;

        // remove specified character from key
        key = Util.removeSpecialCharacter(key);

        String[] keyArray = Util.getWordsInString(key);

        for (String word : keyArray) {

            // get the start index
            int startIdx = mStructure.indexOf(word);
            // get the min start index
            if (startIdx < minIndex && startIdx > -1) {
                minIndex = startIdx;
            }

            // get the max index
            int endIdx = startIdx + word.length();
            if (endIdx > maxIndex && endIdx > minIndex) {
                maxIndex = endIdx;
            }
        }

        // Cut only when the matches end past character 32 and start at 5 or later. Example: length
        // 40, "take" at 30 and "over" at 35 give min 30 and max 39. The span is 9, at most 26, so
        // the result is "..." plus substring(25).
        if (maxIndex > MAX_INDEX_END && minIndex >= 5) {
            if (maxIndex - minIndex <= MIN_INDEX_START && minIndex > 4) {
                // Keeps five characters of lead-in before the first match.
                return "..." + mStructure.substring(minIndex - 5).trim();
            } else {
                return "..." + mStructure.substring(minIndex).trim();
            }
        }

        return mStructure;
    }

    @Override
    protected SpannableString boldKeyWord(String key, String body) {

        // initial data
        SpannableString sstrResult = new SpannableString(body);

        // With an empty key or body, the text is returned with no styling.
        if (TextUtils.isEmpty(key) == true || TextUtils.isEmpty(body) == true) {
            return sstrResult;
        }

        // remove specified character from key
        key = Util.removeSpecialCharacter(key);
        String[] karray = Util.getWordsInString(key);

        // variables to hold intermediate data
        int bodyLen = body.length();

        // Matching runs on the lowercased copy with special characters removed, while spans are
        // applied to the original text. bodyLen is taken from the original before this step.
        body = Util.removeSpecialCharacter(body).toLowerCase(Locale.getDefault());

        // search key components in report and bold them if any
        for (String k : karray) {

            int klen = k.length();

            // treat length of name component without specified character
            if (TextUtils.isEmpty(k)) {
                continue;
            }

            int idx = 0;
            // Ends when indexOf returns -1 or when fewer than klen characters remain. Each new
            // search starts after the previous match, so overlapping matches are skipped.
            for (int from = 0; from <= (bodyLen - klen) && idx >= 0; from = idx + klen) {
                // search with word
                idx = body.indexOf(k, from);

                // Only matches at the start or right after a space are styled, so "over" inside
                // "moreover" stays plain.
                if (idx == 0 || (idx > 0 && body.charAt(idx - 1) == ' ')) {
                    // bold
                    sstrResult.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + klen, 0);
                    // set color
                    sstrResult.setSpan(
                            new ForegroundColorSpan(WorkbenchApp.getResColor(R.color.word_text)),
                            idx, idx + klen, 0);
                }
            }
        }

        return sstrResult;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Structure)) {
            return false;
        }

        Structure struct = (Structure) obj;
        // Equal when the structure text matches ignoring case and the dictionary type matches;
        // meaning and word are ignored.
        return struct.getStructure().equalsIgnoreCase(getStructure()) && struct.getDictType() == this.getDictType();
    }
}

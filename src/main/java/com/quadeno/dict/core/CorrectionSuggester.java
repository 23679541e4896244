package com.quadeno.dict.core;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.dict.db.SuggestionStorage;
import com.quadeno.dict.spelling.Spelling;
import com.quadeno.dict.spelling.SpellingInflector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Spelling corrections for a word: the words of the spelling list (SuggestionStorage) one edit
 * away from it (a letter dropped, added or changed, or two neighbours swapped), the more common
 * first by their priority in the spelling database, at most MAX_SUGGESTIONS.
 */
public class CorrectionSuggester {

    private static final int MAX_SUGGESTIONS = 5;

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";

    /**
     * Returns a new list, which callers may change; it is empty when no known word is one edit
     * away.
     */
    public List<String> getSuggestions(Context context, String word) {
        List<String> suggestions = new ArrayList<>();
        if (TextUtils.isEmpty(word)) {
            return suggestions;
        }
        String text = word.trim().toLowerCase(Locale.US);
        SuggestionStorage storage = SuggestionStorage.getInstance(context);
        final Map<String, Integer> prios = new HashMap<>();
        for (String candidate : edits(text)) {
            if (!candidate.equals(text) && storage.isDictContain(candidate)) {
                Spelling spelling = SpellingInflector.getInstance().getItem(candidate);
                prios.put(candidate, spelling == null ? 0 : spelling.getPrio());
                suggestions.add(candidate);
            }
        }
        // The sort is stable, so words of equal priority keep the order of their edits.
        Collections.sort(suggestions, (a, b) -> prios.get(b) - prios.get(a));
        if (suggestions.size() > MAX_SUGGESTIONS) {
            suggestions.subList(MAX_SUGGESTIONS, suggestions.size()).clear();
        }
        return suggestions;
    }

    private static Set<String> edits(String text) {
        Set<String> edits = new LinkedHashSet<>();
        for (int i = 0; i <= text.length(); i++) {
            String head = text.substring(0, i);
            String tail = text.substring(i);
            if (!tail.isEmpty()) {
                edits.add(head + tail.substring(1));
            }
            if (tail.length() > 1) {
                edits.add(head + tail.charAt(1) + tail.charAt(0) + tail.substring(2));
            }
            for (char c : LETTERS.toCharArray()) {
                if (!tail.isEmpty()) {
                    edits.add(head + c + tail.substring(1));
                }
                edits.add(head + c + tail);
            }
        }
        return edits;
    }
}

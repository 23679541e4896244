package com.quadeno.dict.core;

import android.text.TextUtils;

import com.quadeno.dict.verbs.IrregularInflector;
import com.quadeno.dict.verbs.IrregularVerb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds the English base forms a word may come from, the likeliest first: the infinitives of an
 * irregular past form (from IrregularInflector's table), then the stems that the -ies, -es, -s,
 * -ied, -ed and -ing endings leave, with a doubled final consonant undone or a dropped final "e"
 * put back. Candidates shorter than two letters and the word itself are left out.
 */
public class Inflector {

    /** Letters that English doubles before -ed and -ing: stop, stopped. */
    private static final String DOUBLED = "bdgmnprt";

    private static Inflector sInstance;

    /** Each irregular past simple and past participle form, with the infinitives it comes from. */
    private final Map<String, List<String>> mIrregularForms = new HashMap<>();

    public static synchronized Inflector getInstance() {
        if (sInstance == null) {
            sInstance = new Inflector(IrregularInflector.getInstance());
        }
        return sInstance;
    }

    Inflector(IrregularInflector verbs) {
        for (int i = 0; i < verbs.getNum(); i++) {
            IrregularVerb verb = verbs.getItem(i);
            addIrregularForms(verb.getPastSimple(), verb.getInfinitive());
            addIrregularForms(verb.getPastParticiple(), verb.getInfinitive());
        }
    }

    private void addIrregularForms(String forms, String infinitive) {
        for (String form : forms.split("/")) {
            List<String> infinitives = mIrregularForms.get(form);
            if (infinitives == null) {
                infinitives = new ArrayList<>();
                mIrregularForms.put(form, infinitives);
            }
            if (!infinitives.contains(infinitive)) {
                infinitives.add(infinitive);
            }
        }
    }

    /**
     * Returns a new list, which callers may change; it is empty when no rule applies.
     */
    public List<String> getAllPossibleInfinitives(String word) {
        Set<String> forms = new LinkedHashSet<>();
        if (TextUtils.isEmpty(word)) {
            return new ArrayList<>(forms);
        }
        String w = word.trim().toLowerCase(Locale.US);
        List<String> irregular = mIrregularForms.get(w);
        if (irregular != null) {
            forms.addAll(irregular);
        }
        if (w.endsWith("ies") && w.length() > 4) {
            add(forms, cut(w, 3) + "y");
        } else if (w.endsWith("s") && !w.endsWith("ss")) {
            // -es is dropped first after ss, x, z, ch, sh and o (watches, does), and -s first
            // elsewhere (makes, uses).
            if (w.endsWith("es") && cut(w, 2).matches(".*(ss|x|z|ch|sh|o)")) {
                add(forms, cut(w, 2));
            }
            add(forms, cut(w, 1));
            if (w.endsWith("es")) {
                add(forms, cut(w, 2));
            }
        } else if (w.endsWith("ied") && w.length() > 4) {
            add(forms, cut(w, 3) + "y");
        } else if (w.endsWith("ed")) {
            addStems(forms, cut(w, 2), true);
        } else if (w.endsWith("ing")) {
            addStems(forms, cut(w, 3), false);
        }
        forms.remove(w);
        return new ArrayList<>(forms);
    }

    /**
     * Adds the base forms of the stem left by -ed (past) or -ing: stopp gives stop, mak and us
     * give make and use before themselves, walk gives walk before walke.
     */
    private static void addStems(Set<String> forms, String stem, boolean past) {
        int n = stem.length();
        if (n < 2) {
            return;
        }
        char last = stem.charAt(n - 1);
        if (n > 3 && last == stem.charAt(n - 2) && DOUBLED.indexOf(last) >= 0
                && endsShort(cut(stem, 1))) {
            add(forms, cut(stem, 1));
            add(forms, stem);
        } else if (isVowel(last)) {
            // agreed, died; going, seeing, studying
            if (past) {
                add(forms, stem + "e");
            }
            add(forms, stem);
        } else if (endsShort(stem)) {
            add(forms, stem + "e");
            add(forms, stem);
        } else {
            add(forms, stem);
            add(forms, stem + "e");
        }
    }

    /**
     * True when the word ends in one vowel and one consonant other than w and x, with no vowel
     * before them: hop, us and open do; rain, show and walk do not.
     */
    private static boolean endsShort(String s) {
        int n = s.length();
        char c = s.charAt(n - 1);
        char v = s.charAt(n - 2);
        return !isVowel(c) && c != 'w' && c != 'x' && "aeiou".indexOf(v) >= 0
                && (n == 2 || !isVowel(s.charAt(n - 3)));
    }

    private static boolean isVowel(char c) {
        return "aeiouy".indexOf(c) >= 0;
    }

    private static String cut(String s, int count) {
        return s.substring(0, s.length() - count);
    }

    private static void add(Set<String> forms, String form) {
        if (form.length() >= 2) {
            forms.add(form);
        }
    }
}

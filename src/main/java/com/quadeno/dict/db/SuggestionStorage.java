/*
 * Keeps an in-memory set of dictionary words, loaded once from the app asset spelling.csv, and
 * answers whether a given word is in it. The first call to initialize or getInstance creates the
 * shared instance and starts a background task. That task reads the asset line by line, lowercases
 * each line and files it into one of 26 maps chosen by its first letter, a to z. isDictContain
 * picks the same map from the word's first character and checks it for the word's lowercased or
 * uppercased form. Loading and lookups lock the same instance, so lookups can run while loading is
 * in progress and see only the words added so far.
 */
package com.quadeno.dict.db;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Words are split by first letter so each lookup touches only the map of words that share its
 * initial.
 */
public class SuggestionStorage {

    /**
     * Each map is used as a set: keys are lowercased lines from the asset, the value is always 1,
     * and the line's first character decides the map. aWords, for example, holds every loaded line
     * that starts with a or A. Lines starting with anything other than an ASCII letter land in no
     * map.
     */
    private final HashMap<String, Integer> aWords = new HashMap<>();
    private final HashMap<String, Integer> bWords = new HashMap<>();
    private final HashMap<String, Integer> cWords = new HashMap<>();
    private final HashMap<String, Integer> dWords = new HashMap<>();
    private final HashMap<String, Integer> eWords = new HashMap<>();
    private final HashMap<String, Integer> fWords = new HashMap<>();
    private final HashMap<String, Integer> gWords = new HashMap<>();
    private final HashMap<String, Integer> hWords = new HashMap<>();
    private final HashMap<String, Integer> iWords = new HashMap<>();
    private final HashMap<String, Integer> jWords = new HashMap<>();
    private final HashMap<String, Integer> kWords = new HashMap<>();
    private final HashMap<String, Integer> lWords = new HashMap<>();
    private final HashMap<String, Integer> mWords = new HashMap<>();
    private final HashMap<String, Integer> nWords = new HashMap<>();
    private final HashMap<String, Integer> oWords = new HashMap<>();
    private final HashMap<String, Integer> pWords = new HashMap<>();
    private final HashMap<String, Integer> qWords = new HashMap<>();
    private final HashMap<String, Integer> rWords = new HashMap<>();
    private final HashMap<String, Integer> sWords = new HashMap<>();
    private final HashMap<String, Integer> tWords = new HashMap<>();
    private final HashMap<String, Integer> uWords = new HashMap<>();
    private final HashMap<String, Integer> vWords = new HashMap<>();
    private final HashMap<String, Integer> wWords = new HashMap<>();
    private final HashMap<String, Integer> xWords = new HashMap<>();
    private final HashMap<String, Integer> yWords = new HashMap<>();
    private final HashMap<String, Integer> zWords = new HashMap<>();

    /**
     * Set by initialize or getInstance when still null; once it is set, later calls to either
     * method return without starting another load.
     */
    private static SuggestionStorage sInstance;

    private SuggestionStorage() {
        // Exist only to defeat instantiation.
    }

    /**
     * Creates the instance and starts the background load if none exists yet, and otherwise does
     * nothing. Unlike getInstance, it takes no lock and returns nothing, so callers still go
     * through getInstance to reach the words.
     */
    public static void initialize(Context context) {
        if (sInstance != null) {
            return;
        }
        // The load runs asynchronously, so this method returns before any word is stored.
        sInstance = new SuggestionStorage();
        sInstance.new SuggestAsync(context).execute();
    }

    /**
     * Returns the shared instance, creating it and starting the load on first use. The returned
     * object may still be loading, so an early isDictContain can answer false for a word that the
     * asset contains.
     */
    public static SuggestionStorage getInstance(Context context) {
        // Locking on the class makes the null check and the creation one step for callers of this
        // method, so two threads calling it together start only one load.
        synchronized (SuggestionStorage.class) {
            if (sInstance == null) {
                sInstance = new SuggestionStorage();
                // The inner task is bound to this new instance, so its puts fill this instance's
                // maps.
                sInstance.new SuggestAsync(context).execute();
            }
        }
        return sInstance;
    }

    /**
     * Returns true when the word, lowercased or uppercased with the default locale, is a key in
     * the map for its first letter. Null or empty input gives false, as does a word whose first
     * character is not an ASCII letter, such as "9lives" or " apple". Example: "Apple" starts with
     * "A", so aWords is checked for "apple" and then "APPLE". The method is synchronized on the
     * instance, the same lock the loader holds for each put, so a lookup never runs during a put
     * on the same HashMap.
     */
    public synchronized boolean isDictContain(String word) {
        if (TextUtils.isEmpty(word)) {
            return false;
        }
        boolean result;
        Locale locale = Locale.getDefault();
        String lowText = word.toLowerCase(locale);
        String capText = word.toUpperCase(locale);
        // The first character comes from the word as given, not from lowText, which is why each
        // case lists both the upper and the lower form of the letter.
        String firstChar = word.substring(0, 1);
        switch (firstChar) {
            case "A":
            case "a":
                result = aWords.containsKey(lowText) || aWords.containsKey(capText);
                break;
            case "B":
            case "b":
                result = bWords.containsKey(lowText) || bWords.containsKey(capText);
                break;
            case "C":
            case "c":
                result = cWords.containsKey(lowText) || cWords.containsKey(capText);
                break;
            case "D":
            case "d":
                result = dWords.containsKey(lowText) || dWords.containsKey(capText);
                break;
            case "E":
            case "e":
                result = eWords.containsKey(lowText) || eWords.containsKey(capText);
                break;
            case "F":
            case "f":
                result = fWords.containsKey(lowText) || fWords.containsKey(capText);
                break;
            case "G":
            case "g":
                result = gWords.containsKey(lowText) || gWords.containsKey(capText);
                break;
            case "H":
            case "h":
                result = hWords.containsKey(lowText) || hWords.containsKey(capText);
                break;
            case "I":
            case "i":
                result = iWords.containsKey(lowText) || iWords.containsKey(capText);
                break;
            case "J":
            case "j":
                result = jWords.containsKey(lowText) || jWords.containsKey(capText);
                break;
            case "K":
            case "k":
                result = kWords.containsKey(lowText) || kWords.containsKey(capText);
                break;
            case "L":
            case "l":
                result = lWords.containsKey(lowText) || lWords.containsKey(capText);
                break;
            case "M":
            case "m":
                result = mWords.containsKey(lowText) || mWords.containsKey(capText);
                break;
            case "N":
            case "n":
                result = nWords.containsKey(lowText) || nWords.containsKey(capText);
                break;
            case "O":
            case "o":
                result = oWords.containsKey(lowText) || oWords.containsKey(capText);
                break;
            case "P":
            case "p":
                result = pWords.containsKey(lowText) || pWords.containsKey(capText);
                break;
            case "Q":
            case "q":
                result = qWords.containsKey(lowText) || qWords.containsKey(capText);
                break;
            case "R":
            case "r":
                result = rWords.containsKey(lowText) || rWords.containsKey(capText);
                break;
            case "S":
            case "s":
                result = sWords.containsKey(lowText) || sWords.containsKey(capText);
                break;
            case "T":
            case "t":
                result = tWords.containsKey(lowText) || tWords.containsKey(capText);
                break;
            case "U":
            case "u":
                result = uWords.containsKey(lowText) || uWords.containsKey(capText);
                break;
            case "V":
            case "v":
                result = vWords.containsKey(lowText) || vWords.containsKey(capText);
                break;
            case "W":
            case "w":
                result = wWords.containsKey(lowText) || wWords.containsKey(capText);
                break;
            case "X":
            case "x":
                result = xWords.containsKey(lowText) || xWords.containsKey(capText);
                break;
            case "Y":
            case "y":
                result = yWords.containsKey(lowText) || yWords.containsKey(capText);
                break;
            case "Z":
            case "z":
                result = zWords.containsKey(lowText) || zWords.containsKey(capText);
                break;
            // Digits, punctuation, whitespace and letters outside a to z have no map, so words
            // starting with them are never found.
            default:
                result = false;
        }
        return result;
    }

    /**
     * Background loader that reads the asset and fills the maps; as a non-static inner class, it
     * writes straight into the instance that created it.
     */
    private class SuggestAsync extends AsyncTask<Void, Void, Void> {

        /**
         * May be null, in which case doInBackground reads nothing and the maps stay empty.
         */
        private final Context mContext;

        public SuggestAsync(Context context) {
            mContext = context;
        }

        /**
         * Nothing runs after loading beyond the base class call, so no caller is told when the
         * words are ready.
         */
        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
        }

        /**
         * Reads spelling.csv from the app assets one line at a time and stores each line as a key.
         * The whole line is the key, with no splitting or trimming, so a line " apple" keeps its
         * leading space, starts with a space and is dropped. An IOException is printed and ends
         * the loop, and words already stored stay available.
         */
        @Override
        protected Void doInBackground(Void... params) {
            BufferedReader br = null;
            try {
                if (mContext != null) {
                    br = new BufferedReader(new InputStreamReader(mContext.getAssets().open("spelling.csv")));
                    String line;
                    Locale locale = Locale.getDefault();
                    while ((line = br.readLine()) != null) {
                        // Skips empty lines and lines made only of whitespace, which also
                        // guarantees that the later substring(0, 1) has a character to take.
                        if (TextUtils.isEmpty(line) || TextUtils.isEmpty(line.trim())) {
                            continue;
                        }
                        // Lowercasing here with the default locale gives the same form as lowText
                        // in isDictContain, so a line "Apple" is stored as "apple" and found by
                        // lookups for "apple", "Apple" or "APPLE".
                        String origin = line.toLowerCase(locale);
                        String firstChar = origin.substring(0, 1);
                        // Each line's put holds the instance lock, the same one isDictContain
                        // uses, so lookups interleave with the load line by line instead of
                        // waiting for the whole file.
                        synchronized (SuggestionStorage.this) {
                        switch (firstChar) {
                            case "A":
                            case "a":
                                aWords.put(origin, 1);
                                break;
                            case "B":
                            case "b":
                                bWords.put(origin, 1);
                                break;
                            case "C":
                            case "c":
                                cWords.put(origin, 1);
                                break;
                            case "D":
                            case "d":
                                dWords.put(origin, 1);
                                break;
                            case "E":
                            case "e":
                                eWords.put(origin, 1);
                                break;
                            case "F":
                            case "f":
                                fWords.put(origin, 1);
                                break;
                            case "G":
                            case "g":
                                gWords.put(origin, 1);
                                break;
                            case "H":
                            case "h":
                                hWords.put(origin, 1);
                                break;
                            case "I":
                            case "i":
                                iWords.put(origin, 1);
                                break;
                            case "J":
                            case "j":
                                jWords.put(origin, 1);
                                break;
                            case "K":
                            case "k":
                                kWords.put(origin, 1);
                                break;
                            case "L":
                            case "l":
                                lWords.put(origin, 1);
                                break;
                            case "M":
                            case "m":
                                mWords.put(origin, 1);
                                break;
                            case "N":
                            case "n":
                                nWords.put(origin, 1);
                                break;
                            case "O":
                            case "o":
                                oWords.put(origin, 1);
                                break;
                            case "P":
                            case "p":
                                pWords.put(origin, 1);
                                break;
                            case "Q":
                            case "q":
                                qWords.put(origin, 1);
                                break;
                            case "R":
                            case "r":
                                rWords.put(origin, 1);
                                break;
                            case "S":
                            case "s":
                                sWords.put(origin, 1);
                                break;
                            case "T":
                            case "t":
                                tWords.put(origin, 1);
                                break;
                            case "U":
                            case "u":
                                uWords.put(origin, 1);
                                break;
                            case "V":
                            case "v":
                                vWords.put(origin, 1);
                                break;
                            case "W":
                            case "w":
                                wWords.put(origin, 1);
                                break;
                            case "X":
                            case "x":
                                xWords.put(origin, 1);
                                break;
                            case "Y":
                            case "y":
                                yWords.put(origin, 1);
                                break;
                            case "Z":
                            case "z":
                                zWords.put(origin, 1);
                                break;
                            // Lines whose first character, after lowercasing, is not a to z are
                            // not stored.
                            default:
                                break;

                        }
                        }

                    }
                }
            } catch (IOException e) {
                // Loading stops at the failing open or read, and whatever was stored before that
                // stays in the maps.
                e.printStackTrace();
            } finally {
                // Closing in finally releases the asset stream whether the loop ended normally or
                // by exception; br is still null when the context was null or opening the asset
                // failed.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }
}

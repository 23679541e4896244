/*
 * Builds SQLite full-text MATCH queries against the fts_words table of one dictionary database and
 * turns the matching rows into WordContent objects that carry the DictStoreItem. A constructor
 * picks the database file path and creates an FTSDataProvider, and getDatabase opens the
 * connection lazily on first use, keyed with WorkbenchApp.getCode(). Each public query method
 * splits the input into terms, builds a MATCH expression and an ORDER BY clause, and passes both
 * with a row limit to one private executor. The executor formats QUERY_CMD, runs it, optionally
 * filters rows in Java, and always closes the cursor. Input containing æ, Æ, œ or Œ is sent to a
 * plain LIKE search instead of MATCH; most query methods read mItem.getType(), so they need an
 * instance built with the DictStoreItem constructor.
 */
package com.quadeno.dict.db;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.util.Util;
import com.quadeno.primary.PrimaryKey;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Dictionary lookups over a full-text table. getPrimaryKey returns a fixed string literal and does
 * not depend on instance state.
 */
public class G2Dict implements PrimaryKey {
    private static final String TABLE = "fts_words";
    private static final String COL_ID = "rowid";
    private static final String COL_WORD = "word";
    private static final String COL_CONTENT = "content";
    private static final String COL_PARSED_WORD = "parsedword";
    /**
     * The same offsets() expression is written out literally in QUERY_CMD. The alias colOffsets is
     * what both ORDER BY constants sort on.
     */
    private static final String OFFSETS = "offsets(fts_words) AS colOffsets";
    // col === "column"
    private static final String COL_OFFSETS = "colOffsets";
    /**
     * matchinfo with 'pcs' reports the phrase count, the column count and, per column, the longest
     * run of query phrases that match in order. The alias colMatchinfo is sorted descending as a
     * late tie-breaker.
     */
    private static final String MATCHINFO = "matchinfo(fts_words, 'pcs') AS colMatchinfo";
    private static final String COL_MATCHINO = "colMatchinfo";
    /**
     * Ranks shorter headwords first, then rows with a shorter offsets text, which means fewer or
     * earlier matches, then alphabetically. For input "run", the headword "run" (length 3) comes
     * before "runner" (length 6) before any other key is used.
     */
    private static final String BASE_ORDER_BY = "length(word) ASC, length(colOffsets) ASC, colOffsets ASC, word ASC, colMatchinfo DESC";
    /**
     * Cached connection. It stays null until getDatabase opens it successfully.
     */
    private SQLiteDatabase mDb;
    protected String mDBName;
    protected FTSDataProvider mDataProvider;

    /**
     * The placeholders are the MATCH clause (which already starts with "fts_words MATCH"), the
     * ORDER BY text and the row limit. The limit is applied by SQLite before any Java-side
     * filtering in the executors.
     */
    private static final String QUERY_CMD = "SELECT rowid, word, content, offsets(fts_words) AS colOffsets, matchinfo(fts_words, 'pcs') AS colMatchinfo FROM fts_words WHERE %s ORDER BY %s LIMIT %d";
    /**
     * Used when fromVie is true. Match offsets and matchinfo outrank headword length, so where a
     * term sits in a headword matters more than how long the headword is.
     */
    private static final String BASE_ORDER_BY_VI = "length(colOffsets) ASC, colOffsets ASC, colMatchinfo DESC, length(word) ASC";

    public G2Dict() {
    }

    public FTSDataProvider getDataProvider() {
        return mDataProvider;
    }

    /**
     * Synchronized so that concurrent callers share one connection. If opening throws a
     * RuntimeException, the trace is printed and null is returned, and the next call tries to open
     * the database again.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (mDb == null) {
            try {
                mDb = getDataProvider().getReadableDatabase(WorkbenchApp.getCode());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        return mDb;
    }
    /**
     * Goes through getDatabase, so calling this before any query opens the database only to close
     * it.
     */
    public void close() {
        getDatabase().close();
    }

    /**
     * Returns null when no connection could be opened. Every caller checks the cursor for null
     * before reading it.
     */
    private Cursor rawQuery(String sql, String[] args) {
        SQLiteDatabase db = getDatabase();
        return db == null ? null : db.rawQuery(sql, args);
    }

    /**
     * Takes the file name from AppConstants.DB_NAMES by index. It uses the internal path when the
     * storage place is "internal" or no external directory exists, and otherwise uses
     * <external>/Android/data/<package>/<name>. This constructor leaves mItem unset.
     */
    public G2Dict(Context context, int id) {
        File externalDir = FileUtilsHelper.getExternalStorageDirectory();
        String storagePlace = WorkbenchApp.getStoragePlace();
        String dbName = AppConstants.DB_NAMES[id];
        String fileName;
        if (storagePlace.equals("internal") || externalDir == null) {
            fileName = AppConstants.INTERNAL_DB_PATH + dbName;
        } else {
            fileName = externalDir + "/Android/data/" + context.getPackageName() + File.separator + dbName;
        }

        this.mDataProvider = new FTSDataProvider(context, fileName);

    }

    /**
     * Its type drives the ^ anchoring, the ordering and the type-5 ligature checks. It is also
     * attached to every WordContent that is returned.
     */
    private DictStoreItem mItem;

    /**
     * Uses the same path rule as the index constructor, but takes the file name from the item and
     * keeps the item for later queries.
     */
    public G2Dict(Context context, DictStoreItem item) {
        File externalDir = FileUtilsHelper.getExternalStorageDirectory();
        String storagePlace = WorkbenchApp.getStoragePlace();
        String dbName = item.getDbFileName();
        String fileName;
        if (storagePlace.equals("internal") || externalDir == null) {
            fileName = AppConstants.INTERNAL_DB_PATH + dbName;
        } else {
            fileName = externalDir + "/Android/data/" + context.getPackageName() + File.separator + dbName;
        }
        this.mDataProvider = new FTSDataProvider(context, fileName);
        this.mItem = item;
    }

    /**
     * Each term adds a LIKE test sorted DESC, so headwords that contain the term (the test is 1)
     * come first, and earlier terms weigh more. For ["xin","chao"] this gives "word LIKE '%xin%'
     * DESC, word LIKE '%chao%' DESC, " followed by BASE_ORDER_BY_VI. These terms keep their
     * accents, unlike the MATCH terms.
     */
    private String getVEOrderBy(List<String> listWord) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String word :
                listWord) {
            stringBuilder.append("word LIKE '%").append(escapeQuotes(word)).append("%' DESC, ");
        }
        stringBuilder.append(BASE_ORDER_BY_VI);
        return stringBuilder.toString();
    }

    /**
     * First pass. The first term must match a whole token, anchored to the start of the headword
     * with ^ unless fromVie is true, and later terms match as prefixes. For "take off" on a
     * non-fromVie type, the clause is fts_words MATCH 'word:^take word:off*'.
     */
    public List<WordContent> query1stTime(String pWord, int max) {
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            // Each term goes through Util.getStringWithoutAscent and then has its quotes doubled,
            // so it stays inside the single-quoted MATCH literal.
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                first = false;
                sql.append(COL_WORD).append(":");
                if (fromVie(mItem.getType())) {
                    sql.append("");
                } else {
                    sql.append("^");
                }
                sql.append(word);
            } else {
                sql.append(" ").append(COL_WORD).append(":").append(word).append("*");
            }
        }
        sql.append("'");

        // Unlike the second to fourth passes, this check applies to every dictionary type, not
        // only type 5.
        if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
            return nonUnicodeExactQuery(pWord, max);

        } else {
            return exeQuery(sql.toString(), fromVie(mItem.getType()) ? getVEOrderBy(listWords) : BASE_ORDER_BY, max);
        }
    }

    /**
     * Second pass. The first term is a prefix at the start of the headword, and rows where it is
     * the exact first token are excluded because the first pass already returns them. For "take",
     * 'word:^take* NOT word:^take' matches "taken" but not "take" or "take off". On fromVie types,
     * the NOT term is unanchored, so a headword containing the token anywhere is excluded.
     */
    public List<WordContent> query2ndTime(String pWord, int max) {
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                sql.append(COL_WORD).append(":").
                        append("^").append(word).append("*");
                sql.append(" NOT ").append(COL_WORD).append(":");
                if (fromVie(mItem.getType())) {
                    sql.append("");
                } else {
                    sql.append("^");
                }
                sql.append(word);
                first = false;
            } else {
                sql.append(" ").append(COL_WORD).append(":").append(word).append("*");
            }
        }

        sql.append("'");

        // Only type 5 diverts ligature input to the LIKE search here. Other types run the MATCH
        // query unchanged.
        if (mItem.getType() == 5) {
            if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
                return nonUnicodeExactQuery(pWord, max);
            }
        }
        return exeQuery(sql.toString(), fromVie(mItem.getType()) ? getVEOrderBy(listWords) : BASE_ORDER_BY, max);
    }

    /**
     * Third pass. The first term is a prefix anywhere except at the start of the headword. For
     * "take", 'word:take* NOT word:^take*' matches "give and take" but not "takeover".
     */
    public List<WordContent> query3rdTime(String pWord, int max) {
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                first = false;
                sql.append(COL_WORD).append(":").append( word).append("*");
                sql.append(" NOT ").append(COL_WORD).append(":").append("^").append(word).append("*");

            } else {
                sql.append(" ").append(COL_WORD).append(":").append(word).append("*");
            }
        }
        sql.append("'");

        if (mItem.getType() == 5) {
            if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
                return nonUnicodeExactQuery(pWord, max);
            }
        }
        return exeQuery(sql.toString(), fromVie(mItem.getType()) ? getVEOrderBy(listWords) : BASE_ORDER_BY, max);
    }

    /**
     * Fourth pass. The first term is matched as a prefix in the parsedword column, and rows whose
     * word column already has a token with that prefix are excluded. So it finds only entries
     * reachable through parsedword.
     */
    public List<WordContent> query4thTime(String pWord, int max) {
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                first = false;
                sql.append(COL_PARSED_WORD).append(":").append(word).append("*");
                sql.append(" NOT ").append(COL_WORD).append(":").append(word).append("*");
            } else {
                sql.append(" ").append(COL_WORD).append(":").append(word).append("*");
            }
        }
        sql.append("'");
        if (mItem.getType() == 5) {
            if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
                return nonUnicodeExactQuery(pWord, max);

            }
        }

        return exeQuery(sql.toString(), fromVie(mItem.getType()) ? getVEOrderBy(listWords) : BASE_ORDER_BY, max);
    }
    /**
     * Builds the same MATCH clause as query1stTime, but exeQueryEV then keeps only rows whose
     * first split headword element equals pWord, ignoring case.
     */
    public List<WordContent> queryVE(String pWord, int max) {
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                sql.append(COL_WORD).append(":");
                if (fromVie(mItem.getType())) {
                    sql.append("");
                } else {
                    sql.append("^");
                }
                sql.append(word);
                first = false;
            } else {
                sql.append(" ").append(COL_WORD).append(":").append(word).append("*");
            }
        }

        sql.append("'");
        if (mItem.getType() == 5) {
            if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
                return nonUnicodeExactQuery(pWord, max);

            }
        }

        return exeQueryEV(pWord, sql.toString(), fromVie(mItem.getType()) ? getVEOrderBy(listWords) : BASE_ORDER_BY, max);
    }
    /**
     * Builds the same MATCH clause as queryVE, but exeQueryEV2 keeps a row when any split element
     * of the headword equals pWord, ignoring case.
     */
    public List<WordContent> queryVE2(String pWord, int max) {
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                sql.append(COL_WORD).append(":");
                if (fromVie(mItem.getType())) {
                    sql.append("");
                } else {
                    sql.append("^");
                }
                sql.append(word);
                first = false;
            } else {
                sql.append(" ").append(COL_WORD).append(":").append(word).append("*");
            }
        }

        sql.append("'");
        if (mItem.getType() == 5) {
            if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
                return nonUnicodeExactQuery(pWord, max);

            }
        }

        return exeQueryEV2(pWord, sql.toString(), fromVie(mItem.getType()) ? getVEOrderBy(listWords) : BASE_ORDER_BY, max);
    }
    /**
     * The first term is always anchored with ^, whatever the type, and results always use
     * BASE_ORDER_BY. exactQuery then keeps only headwords equal to pWord, either as stored or
     * after Util.removeSpecialCharacter and trim.
     */
    public List<WordContent> queryExact(String pWord, int max) {
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                sql.append(COL_WORD).append(":").append("^").append(word);
                first = false;

            } else {
                sql.append(" ").append(COL_WORD).append(":").append( word).append("*");
            }
        }

        sql.append("'");
        if (mItem.getType() == 5) {
            if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
                return nonUnicodeExactQuery(pWord, max);

            }
        }

        return exactQuery(sql.toString(), BASE_ORDER_BY, max, pWord);
    }

    /**
     * Quick search: returns the best match for the word, or null if none is found.
     *
     * @param pWord
     * @return
     */
    public WordContent queryQS(String pWord) {
        // The cap of 49 rows is fixed, and only the first row is returned, so the ORDER BY choice
        // alone decides the answer. An empty result gives null.
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(Util.getStringWithoutAscent(s));
            if (first) {
                first = false;
                sql.append(COL_WORD).append(":").append("^").append(word);
            } else {
                sql.append(" ").append(COL_WORD).append(":").append( word).append("*");
            }
        }
        sql.append("'");

        List<WordContent> listWordContents;

        if (pWord.contains("æ") || pWord.contains("Æ") || pWord.contains("œ") || pWord.contains("Œ")) {
            listWordContents = nonUnicodeExactQuery(pWord, 49);

        } else {
            listWordContents = exeQuery(sql.toString(), fromVie(mItem.getType()) ? getVEOrderBy(listWords) : BASE_ORDER_BY, 49);
        }
        if (listWordContents.isEmpty()) {
            return null;
        } else {
            return listWordContents.get(0);
        }
    }

    // Search exact and single word
    public WordContent query(String pWord) {
        // The input is lowercased and trimmed before the emptiness check, so input that is only
        // whitespace returns null. The whole input, not split into terms or stripped by
        // getStringWithoutAscent, becomes the MATCH expression.
        pWord = pWord.toLowerCase();
        pWord = pWord.trim();
        if (TextUtils.isEmpty(pWord)) {
            return null;
        }
        //Process the query
        pWord = pWord.replace("'", "''").replace("\"", "\"\"");

        // The FTS MATCH narrows the candidate rows, and the LOWER equality then requires the
        // headword to equal the input ignoring case. With single quotes doubled, "don't" is
        // written as 'don''t' in both places.
        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '").append(pWord).append("' AND ")
                .append("LOWER(word) ")
                .append("= ")
                .append("LOWER('");
        sql.append(pWord).append("')");
        //ORDER BY
        StringBuilder orderby = new StringBuilder();

        // Sorting on word = input DESC puts a row whose stored headword equals the lowercased
        // input ahead of rows that differ only in case. Only that top row is kept, because the
        // limit is 1.
        orderby.append(COL_WORD).append(" = '").append(pWord).append("' DESC");

        List<WordContent> listWordContents;
        listWordContents = exeQuery(sql.toString(), orderby.toString(), 1);

        if (listWordContents.isEmpty()) {
            return null;
        } else {
            return listWordContents.get(0);
        }
    }

    // Search exact and single word
    public WordContent queryVE(String pWord) {
        // The null check comes before trim because trim on null would throw. Unlike query, the
        // case is kept, so the LOWER equality still matches case-insensitively while the ORDER BY
        // prefers a headword with identical case.
        if (TextUtils.isEmpty(pWord)) {
            return null;
        }
        pWord = pWord.trim();
        if (TextUtils.isEmpty(pWord)) {
            return null;
        }
        //Process the query
        pWord = pWord.replace("'", "''").replace("\"", "\"\"");

        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '").append(pWord).append("' AND ")
                .append("LOWER(word) ")
                .append("= ")
                .append("LOWER('");
        sql.append(pWord).append("')");
        //ORDER BY
        StringBuilder orderby = new StringBuilder();

        orderby.append(COL_WORD).append(" = '").append(pWord).append("' DESC");

        List<WordContent> listWordContents;
        listWordContents = exeQuery(sql.toString(), orderby.toString(), 1);

        if (listWordContents.isEmpty()) {
            return null;
        } else {
            return listWordContents.get(0);
        }
    }


    /**
     * Prefix LIKE search with the lowercased input bound as a parameter, so it needs no quote
     * escaping. There is no ORDER BY, so which of the up to 5 rows comes first is left to SQLite,
     * and only that row is returned.
     */
    public WordContent queryNonUnicode(String pWord) {
        List<WordContent> listWordContents = new ArrayList<>();
        if (TextUtils.isEmpty(pWord)) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select rowid, word, content  from fts_words where word like ? limit 5");

        Cursor cursor = null;
        int id;
        String word, content;
        try {
            cursor = rawQuery(sql.toString(), new String[]{pWord.toLowerCase() + "%"});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            // A SQLiteException while reading ends the loop, but the rows read so far are kept.
            // The finally block closes the cursor in every case.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    word = cursor.getString(1);
                    content = cursor.getString(2);
                    WordContent wordContent = new WordContent(id, word, content, mItem);
                    listWordContents.add(wordContent);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // keep the rows read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (listWordContents.isEmpty()) {
            return null;
        } else {
            return listWordContents.get(0);
        }

    }

    // Search exact and single word
    public WordContent queryEx(String pWord) {
        // Unlike the other MATCH builders, terms here are only quote-escaped and not passed
        // through getStringWithoutAscent. Because the SQL limit of 1 applies before exactQuery's
        // equality filter, the result is null whenever the top-ranked row is not an exact match.
        if (TextUtils.isEmpty(pWord)) {
            return null;
        }
        pWord = pWord.trim();
        if (TextUtils.isEmpty(pWord)) {
            return null;
        }

        StringBuilder sql = new StringBuilder();
        sql.append(TABLE);
        sql.append(" MATCH '");
        boolean first = true;
        List<String> listWords = splitString(pWord);
        for (String s : listWords) {
            String word = escapeQuotes(s);
            if (first) {
                sql.append(COL_WORD).append(":");
                if (fromVie(mItem.getType())) {
                    sql.append("");
                } else {
                    sql.append("^");
                }
                sql.append(word);
                first = false;
            } else {
                sql.append(" ").append(COL_WORD).append(":").append(word).append("*");
            }
        }

        sql.append("'");

        List<WordContent> listWordContents = exactQuery(sql.toString(), BASE_ORDER_BY, 1, pWord);
        if (listWordContents.isEmpty()) {
            return null;
        } else {
            return listWordContents.get(0);
        }
    }


    /**
     * Doubles single quotes for an SQL string literal, so "o'clock" becomes "o''clock". A null
     * argument throws NullPointerException.
     */
    private static String escapeQuotes(String pStr) {
        return pStr.replace("'", "''");
    }

    /**
     * NFC normalization first makes a base letter plus a combining accent equal to its precomposed
     * form, for example "e" with a combining acute becomes "é". Util.split then cuts the text into
     * terms.
     */
    private List<String> splitString(String pStr) {
        pStr = Normalizer.normalize(pStr, Normalizer.Form.NFC);
        String[] strings = Util.split(pStr);
        return Arrays.asList(strings);
    }

    public void interrupt() {

    }

      /**
       * The row limit is applied in SQL before the first-token filter, so the result can hold
       * fewer than max entries, or none.
       */
      private List<WordContent> exeQueryEV(String firstWord, String pQuery, String pOrderBy, int max) {
          List<WordContent> result = new ArrayList<>();
          String cmd = String.format(Locale.getDefault(), QUERY_CMD, pQuery, pOrderBy, max);
          Cursor cursor = null;
          try {
              cursor = rawQuery(cmd, null);
          } catch (SQLiteException e) {
              e.printStackTrace();
          }
          int id;
          String word, content;
          try {
              if (cursor != null && cursor.moveToFirst()) {
                  do {
                      id = cursor.getInt(0);
                      word = cursor.getString(1);

                      // The headword is normalized and split the same way as the query. Only its
                      // first element is compared with firstWord, ignoring case.
                      List<String> list = splitString(word);
                      if (list.get(0).equalsIgnoreCase(firstWord)) {
                          content = cursor.getString(2);
                          content.replace(" of 1", " of ");

                          WordContent wordContent = new WordContent(id, word, content, mItem);

                          result.add(wordContent);
                      }
                  } while (cursor.moveToNext());
              }
          } catch (SQLiteException e) {
              // keep the rows read so far
          } finally {
              if (cursor != null) {
                  cursor.close();
              }
          }

          return result;
    }
  /**
   * Like exeQueryEV, except that a row is kept when any element of the split headword equals text,
   * ignoring case.
   */
  private List<WordContent> exeQueryEV2(String text, String pQuery, String pOrderBy, int max) {
        List<WordContent> result = new ArrayList<>();
        String cmd = String.format(Locale.getDefault(), QUERY_CMD, pQuery, pOrderBy, max);
        Cursor cursor = null;
        try {
            cursor = rawQuery(cmd, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        int id;
        String word, content;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    word = cursor.getString(1);
                    List<String> list = splitString(word);
                    boolean isContain = false;
                    // The loop stops at the first equal element, because one match is enough to
                    // keep the row.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).equalsIgnoreCase(text)) {
                            isContain = true;
                            break;
                        }
                    }
                    if (isContain) {

                        content = cursor.getString(2);

                        content.replace(" of 1", " of ");

                        WordContent wordContent = new WordContent(id, word, content, mItem);

                        result.add(wordContent);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // keep the rows read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
    /**
     * Unfiltered executor. A query that fails to start prints its trace and returns an empty list,
     * and a failure while reading keeps the rows read before it.
     */
    private List<WordContent> exeQuery(String pQuery, String pOrderBy, int max) {
        List<WordContent> result = new ArrayList<>();
        String cmd = String.format(Locale.getDefault(), QUERY_CMD, pQuery, pOrderBy, max);
        Cursor cursor = null;
        try {
            cursor = rawQuery(cmd, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        int id;
        String word, content;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    word = cursor.getString(1);
                    content = cursor.getString(2);
                    content.replace(" of 1", " of ");

                    WordContent wordContent = new WordContent(id, word, content, mItem);

                    result.add(wordContent);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // keep the rows read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Keeps a row only if its headword, or the headword after Util.removeSpecialCharacter and
     * trim, equals pWord ignoring case. As in the other executors, the limit has already cut the
     * rows before this filter runs.
     */
    private List<WordContent> exactQuery(String pQuery, String pOrderBy, int max, String pWord) {
        List<WordContent> result = new ArrayList<>();
        String cmd = String.format(Locale.getDefault(), QUERY_CMD, pQuery, pOrderBy, max);
        Cursor cursor = null;
        try {
            cursor = rawQuery(cmd, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        int id;
        String word, content;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    word = cursor.getString(1);

                    String parsedWord = Util.removeSpecialCharacter(word);
                    parsedWord = parsedWord.trim();

                    if (word.equalsIgnoreCase(pWord) || parsedWord.equalsIgnoreCase(pWord)) {
                        // If reading the content column fails, content falls back to an empty
                        // string, so the matched headword is still returned.
                        try {
                            content = cursor.getString(2);
                            content.replace(" of 1", " of ");

                        } catch (Exception e) {
                            content = "";
                        }

                        WordContent wordContent = new WordContent(id, word, content, mItem);

                        result.add(wordContent);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // keep the rows read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public String getPrimaryKey() {
        return "TonEToNrCminEqqYYGA6U8JuFLYmPbq/K";
    }

    /**
     * Substring LIKE search with % on both sides, so "æ" matches any headword containing it.
     * Lowercasing makes Æ and Œ compare as æ and œ, since SQLite's built-in LIKE folds case only
     * for ASCII letters. There is no ORDER BY, and maximumRecord is appended directly as the
     * limit.
     */
    public List<WordContent> nonUnicodeExactQuery(String pWord, int maximumRecord) {
        List<WordContent> listWordContents = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select rowid, word, content  from fts_words where word like ?");
        sql.append(" limit ").append(maximumRecord);

        Cursor cursor = null;
        int id;
        String word, content;
        try {
            cursor = rawQuery(sql.toString(), new String[]{"%" + pWord.toLowerCase() + "%"});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }


        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    word = cursor.getString(1);
                    content = cursor.getString(2);
                    content.replace(" of 1", " of ");

                    WordContent wordContent = new WordContent(id, word, content, mItem);

                    listWordContents.add(wordContent);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // keep the rows read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listWordContents;
    }

    /**
     * True for types 1, 5, 6 and 8. For these types the first term is left unanchored and results
     * are ranked with getVEOrderBy instead of BASE_ORDER_BY.
     */
    public boolean fromVie(int pType) {
        return (pType == 1)
                || pType == 8
                || pType == 6
                || pType == 5;
    }
}

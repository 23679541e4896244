package com.quadeno.dict.core;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.quadeno.dict.wordobj.ChildPart;
import com.quadeno.dict.wordobj.Meaning;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One dictionary entry: its headword, the dictionary it comes from and its content text. The text
 * holds one part per line, the first character being the tag and the rest the part's text (see
 * TAGS); it is parsed into ChildParts the first time they are asked for.
 */
public class WordContent {
    /** Line tags, in the order of ChildPart.LINE_TYPE: @ word, < UK and > US phonetic, * word
     * class, ! note, - meaning, ~ meaning link, = example, + its explanation, # structure,
     * % structure note. */
    private static final String TAGS = "@<>*!-~=+#%";

    private final String mWord;
    private final String mContent;
    private final int mDictId;
    private final int mDictType;
    private final DictStoreItem mDict;
    private List<ChildPart> mContents;

    /**
     * An entry read from a store dictionary: id and type come from the item.
     */
    public WordContent(int id, String word, String content, DictStoreItem item) {
        this(word, content, item.getId(), item.getType(), item);
    }

    /**
     * An entry with no store item, e.g. a structure: dictId serves as both id and type.
     */
    public WordContent(int id, String word, String content, int dictId) {
        this(word, content, dictId, dictId, null);
    }

    /**
     * An entry from UTF-8 bytes (a blob read from a database); the word is taken from its @ line.
     */
    public WordContent(int id, byte[] content, int dictId) {
        this(null, new String(content, StandardCharsets.UTF_8), dictId, dictId, null);
    }

    private WordContent(String word, String content, int dictId, int dictType, DictStoreItem item) {
        // A TEXT column read as a blob ends with \0.
        int end = content == null ? 0 : content.length();
        while (end > 0 && content.charAt(end - 1) == '\0') {
            end--;
        }
        mContent = content == null ? "" : content.substring(0, end);
        mWord = word != null ? word : readWord(mContent);
        mDictId = dictId;
        mDictType = dictType;
        mDict = item;
    }

    private static String readWord(String content) {
        for (String line : content.split("\n")) {
            if (line.startsWith("@")) {
                return line.substring(1).trim();
            }
        }
        return "";
    }

    public String getWord() {
        return mWord;
    }

    /**
     * The raw content text.
     */
    public String getContent() {
        return mContent;
    }

    public int getDictId() {
        return mDictId;
    }

    public int getDictType() {
        return mDictType;
    }

    public DictStoreItem getmDict() {
        return mDict;
    }

    /**
     * The parts of the entry in text order, without the word line. A meaning that follows a
     * structure belongs to that structure until the next word class or word line.
     */
    public List<ChildPart> getContents() {
        if (mContents == null) {
            List<ChildPart> parts = new ArrayList<>();
            boolean inStructure = false;
            for (String line : mContent.split("\n")) {
                int tag = line.isEmpty() ? -1 : TAGS.indexOf(line.charAt(0));
                if (tag < 0) {
                    continue;
                }
                ChildPart.LINE_TYPE type = ChildPart.LINE_TYPE.values()[tag];
                if (type == ChildPart.LINE_TYPE.WORD || type == ChildPart.LINE_TYPE.WORDCLASS) {
                    inStructure = false;
                } else if (type == ChildPart.LINE_TYPE.STRUCTURE) {
                    inStructure = true;
                }
                if (type == ChildPart.LINE_TYPE.WORD) {
                    continue;
                }
                ChildPart part = ChildPart.create(type);
                part.setContent(line.substring(1).trim());
                if (inStructure && type == ChildPart.LINE_TYPE.MEANING) {
                    ((Meaning) part).setMeanType(Meaning.ST_MEANING);
                }
                parts.add(part);
            }
            mContents = parts;
        }
        return mContents;
    }

    /**
     * The UK phonetic, or "" when the entry has none.
     */
    public String getPhonetic() {
        return getPhonetic(true);
    }

    /**
     * The UK (true) or US (false) phonetic, or "" when the entry has none.
     */
    public String getPhonetic(boolean uk) {
        ChildPart.LINE_TYPE type = uk ? ChildPart.LINE_TYPE.PHONETIC_UK : ChildPart.LINE_TYPE.PHONETIC_US;
        for (ChildPart part : getContents()) {
            if (part.getType() == type) {
                return part.getContent();
            }
        }
        return "";
    }

    /**
     * The word, with the words of key in bold.
     */
    public SpannableString getSuggestionTitle(String key) {
        return boldKeyWord(key, mWord);
    }

    /**
     * The first one to three meanings of the word (not those of its structures) joined by "; ",
     * else its first meaning link, else "".
     */
    public String getSuggestionSumary() {
        StringBuilder summary = new StringBuilder();
        String link = null;
        int count = 0;
        for (ChildPart part : getContents()) {
            // ChildPart.create gives a meaning link the type MEANING and the meaning type LINK.
            int meanType = part instanceof Meaning ? ((Meaning) part).getMeanType() : -1;
            if (meanType == Meaning.NORMAL && count < 3) {
                summary.append(count++ > 0 ? "; " : "").append(part.getContent());
            } else if (meanType == Meaning.LINK && link == null) {
                link = part.getContent();
            }
        }
        return count > 0 ? summary.toString() : link != null ? link : "";
    }

    /**
     * Puts in bold, ignoring case, each word of key found in body at the start of body or after a
     * space.
     */
    protected SpannableString boldKeyWord(String key, String body) {
        SpannableString result = new SpannableString(body);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(body)) {
            return result;
        }
        for (String k : key.trim().split("\\s+")) {
            int len = k.length();
            for (int i = 0; len > 0 && i + len <= body.length(); i++) {
                if ((i == 0 || body.charAt(i - 1) == ' ') && body.regionMatches(true, i, k, 0, len)) {
                    result.setSpan(new StyleSpan(Typeface.BOLD), i, i + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i += len - 1;
                }
            }
        }
        return result;
    }

    /**
     * Two entries are the same when they have the same class, word and dictionary id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        WordContent other = (WordContent) obj;
        return mDictId == other.mDictId && TextUtils.equals(mWord, other.mWord);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mWord, mDictId);
    }

    @Override
    public String toString() {
        return mWord;
    }
}

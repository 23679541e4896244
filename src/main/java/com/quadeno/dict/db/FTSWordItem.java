/*
 * Holds a word with its id and raw content bytes. Equality and hashing use only the word, so items
 * with the same word but different ids or content count as equal in sets and maps.
 */
package com.quadeno.dict.db;

public class FTSWordItem {
    private String mWord;
    private int mId;
    private byte[] mContent;

    public String getWord() {
        return this.mWord;
    }

    public int getId() {
        return this.mId;
    }

    public byte[] getContent() {
        return this.mContent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof FTSWordItem)) return false;
        final String parentWord = ((FTSWordItem) o).mWord;
        return this.mWord.equals(parentWord);
    }

    @Override
    public int hashCode() {
        // A null word hashes to 0.
        return this.mWord == null ? 0 : this.mWord.hashCode();
    }

}

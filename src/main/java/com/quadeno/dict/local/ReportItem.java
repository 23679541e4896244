/*
 * Read-only holder for one reports row as ReportLocalStorage reads it back: the word, its
 * dictionary order and the comment, without the row id.
 */
package com.quadeno.dict.local;

public class ReportItem {
    private String mWord;
    private int mDictOrder;
    private String mComment;

    public ReportItem(String word, int dictOrder, String comment) {
        mWord = word;
        mDictOrder = dictOrder;
        mComment = comment;
    }

    public String getWord() {
        return mWord;
    }

    public int getDictOrder() {
        return mDictOrder;
    }

    public String getComment() {
        return mComment;
    }
}

/*
 * Read-only holder pairing a word and its dictionary order with an integer id; when it is built
 * with the two-argument constructor, the id is 0.
 */
package com.quadeno.dict.local;

public class SaveItem {
    private String mWord;
    private int mDictOrder;
    private int mId;

    public SaveItem(String word, int dictOrder, int id) {
        mWord = word;
        mDictOrder = dictOrder;
        mId = id;
    }

    public SaveItem(String word, int dictOrder) {
        mWord = word;
        mDictOrder = dictOrder;
        mId = 0;
    }

    public String getWord() {
        return mWord;
    }

    public int getDictOrder() {
        return mDictOrder;
    }

    public int getId() {
        return mId;
    }
}

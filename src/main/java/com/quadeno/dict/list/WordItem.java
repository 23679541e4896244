/*
 * Holds one dictionary entry's word, phonetic form, dictionary id and short content, which
 * ListWordAdapter reads when filling rows.
 */
package com.quadeno.dict.list;

public class WordItem {
	private String mWord;
	private String mPhonetic;
	/**
	 * Set from the constructor argument isEnVi; the sample constructor stores "ev" here.
	 */
	private String mDictId;
	private String mShortContent;

	public WordItem(String word, String pho, String isEnVi, String content) {
		this.mWord = word;
		this.mPhonetic = pho;
		this.mDictId = isEnVi;
		this.mShortContent = content;
	}

	/**
	 * Fills every field with fixed sample values so a row can be built without real data.
	 */
	public WordItem() {
		//this is for test
		this.mWord = "test";
		this.mPhonetic = "/test/";
		this.mDictId = "ev";
		this.mShortContent = "meanings of test";
	}

	public String getWord() {
		return mWord;
	}

	public void setWord(String word) {
		this.mWord = word;
	}

	public String getPhonetic() {
		return mPhonetic;
	}

	public void setPhonetic(String pho) {
		this.mPhonetic = pho;
	}

	public String getDictId() {
		return mDictId;
	}

	public void setDictId(String isEnVi) {
		this.mDictId = isEnVi;
	}

	public String getShortContent() {
		return mShortContent;
	}

	public void setShortContent(String content) {
		this.mShortContent = content;
	}
}

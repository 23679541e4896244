/*
 * Stores a UK or US pronunciation as the line's content. A new instance is PHONETIC_UK unless a
 * type is given.
 */
package com.quadeno.dict.wordobj;

public class Phonetic extends ChildPart {

	public Phonetic() {
		mLineType = LINE_TYPE.PHONETIC_UK;
	}

	public Phonetic(String phonetic, LINE_TYPE type) {
		setPhonetic(phonetic);
		setLineType(type);
	}

	public String getPhonetic() {
		return getContent();
	}

	public void setPhonetic(String phonetic) {
		setContent(phonetic);
	}
}

/*
 * A line whose content is a word class, typed WORDCLASS.
 */
package com.quadeno.dict.wordobj;

public class WordClass extends ChildPart {

	public WordClass() {
		setLineType(LINE_TYPE.WORDCLASS);
	}
}

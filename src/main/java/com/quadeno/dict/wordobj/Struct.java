/*
 * Stores a structure line as its content, with line type STRUCTURE.
 */
package com.quadeno.dict.wordobj;

public class Struct extends ChildPart {
	public String getStructure() {
		return getContent();
	}
	
	public void setStructure(String structure) {
		setContent(structure);
	}
	public Struct() {
		mLineType = LINE_TYPE.STRUCTURE;
	}
}

/*
 * Holds one typed line of a dictionary entry, made of its line type and its text, and can be sent
 * through an Android Parcel. The create factory maps each line type to the subclass that stores
 * it. Subclasses append their own fields after the two written here.
 */
package com.quadeno.dict.wordobj;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildPart implements Parcelable {
	public enum LINE_TYPE {
		WORD, PHONETIC_UK, PHONETIC_US, WORDCLASS, NOTE, MEANING, MEANING_LINK, EXAMPLE, EX_EXPLAIN, STRUCTURE, STRUCTURE_NOTE
	};

	protected LINE_TYPE mLineType;
	protected String mContent;

	public static ChildPart create(LINE_TYPE lineName) {
		ChildPart c;
		// Some line types share a class and are told apart by a sub-type instead. MEANING_LINK
		// keeps line type MEANING with mean type LINK, and EX_EXPLAIN keeps EXAMPLE with example
		// type EXPLAIN. WORD and WORDCLASS both reach the default and give a WordClass.
		switch (lineName) {
		case PHONETIC_UK:
			// No setLineType is needed here, because the Phonetic constructor already sets
			// PHONETIC_UK.
			c = new Phonetic();
			break;
		case PHONETIC_US:
			c = new Phonetic();
			c.setLineType(lineName);
			break;
		case NOTE:
			c =  new WordNote();
			break;
		case MEANING:
			c =  new Meaning();
			((Meaning) c).setMeanType(Meaning.NORMAL);
			break;
		case MEANING_LINK:
			c =  new Meaning();
			((Meaning) c).setMeanType(Meaning.LINK);
			break;
		case EXAMPLE:
			c =  new Example();
			break;
		case EX_EXPLAIN:
			c =  new Example();
			((Example) c).setExampleType(Example.EXPLAIN);
			break;
		case STRUCTURE:
			c = new Struct();
			break;
		case STRUCTURE_NOTE:
			c = new WordNote();
			c.setLineType(lineName);		
			break;
		default:
			c =  new WordClass();
			break;
		}
		return c;
	}

	public ChildPart() {
		mContent = "";
	}

	public LINE_TYPE getType() {
		return mLineType;
	}

	public void setLineType(LINE_TYPE lineType) {
		this.mLineType = lineType;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String lineContent) {
		this.mContent = lineContent;
	}

	public static final Parcelable.Creator<ChildPart> CREATOR = new Creator<ChildPart>() {

		public ChildPart[] newArray(int size) {
			return new ChildPart[size];
		}

		// This always builds a plain ChildPart; Meaning and Example have their own creator.
		public ChildPart createFromParcel(Parcel source) {
			return new ChildPart(source);
		}
	};

	protected ChildPart(Parcel in) {
		// Reads in the same order writeToParcel writes: first the type as an enum ordinal, then
		// the text.
		this.setLineType(LINE_TYPE.values()[in.readInt()]);
		this.setContent(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.mLineType.ordinal());
		out.writeString(this.mContent);
	}

}

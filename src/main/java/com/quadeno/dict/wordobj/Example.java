/*
 * Holds an example line, with a sub-type that tells a plain example from an explanation.
 */
package com.quadeno.dict.wordobj;

import android.os.Parcel;
import android.os.Parcelable;

public class Example extends ChildPart {
	public static final int EXAMPLE = 0, EXPLAIN = 1;
	/**
	 * Starts at 0, so a new Example counts as EXAMPLE.
	 */
	private int mExampleType;
	
	public Example() {
		mLineType = LINE_TYPE.EXAMPLE;
	}
	
	public int getExampleType() {
		return mExampleType;
	}
	
	public void setExampleType(int exampleType) {
		this.mExampleType = exampleType;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Written after the base fields, so the Parcel constructor must read it after super(in).
		out.writeInt(this.mExampleType);
	}
	
	public static final Parcelable.Creator<Example> CREATOR = new Creator<Example>() {

		public Example[] newArray(int size) {
			return new Example[size];
		}

		public Example createFromParcel(Parcel source) {
			return new Example(source);
		}
	};

	protected Example(Parcel in) {
		super(in);
		this.setExampleType(in.readInt());
	}
}

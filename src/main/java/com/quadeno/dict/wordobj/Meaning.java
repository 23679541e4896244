/*
 * Holds a meaning line whose sub-type marks it NORMAL, ST_MEANING or LINK, and writes that
 * sub-type to a Parcel after the base fields.
 */
package com.quadeno.dict.wordobj;

import android.os.Parcel;
import android.os.Parcelable;

public class Meaning  extends ChildPart {
	public final static int NORMAL = 0;
	public final static int ST_MEANING = 1;
	public final static int LINK = 2;
	/**
	 * Starts at 0, so a new Meaning is NORMAL until setMeanType is called.
	 */
	private int mMeaningType;
	public Meaning () {
		mLineType = LINE_TYPE.MEANING;
	}
	
	public int getMeanType() {
		return mMeaningType;
	}
	
	public void setMeanType(int meaningType) {
		this.mMeaningType = meaningType;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(this.mMeaningType);
	}
	
	public static final Parcelable.Creator<Meaning> CREATOR = new Creator<Meaning>() {

		public Meaning[] newArray(int size) {
			return new Meaning[size];
		}

		public Meaning createFromParcel(Parcel source) {
			return new Meaning(source);
		}
	};

	protected Meaning(Parcel in) {
		super(in);
		// Must stay after super(in) to match the write order.
		this.setMeanType(in.readInt());
	}
}

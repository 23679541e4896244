package com.quadeno.dict.list;

/**
 * Holds the three verb forms as plain strings, without validation.
 */
public class VerbItem {
	private String mInfinitive;
	private String mSimplePast;
	private String mPastPaticiple;
	
	public VerbItem(String infinitive, String past, String past_participle) {
		this.mInfinitive = infinitive;
		this.mSimplePast = past;
		this.mPastPaticiple = past_participle;
	}

	/**
	 * Placeholder item where all three forms are "test".
	 */
	public VerbItem() {
		/*for test*/
		this.mInfinitive = "test";
		this.mSimplePast = "test";
		this.mPastPaticiple = "test";
	}
	
	public String getInfinitive() {
		return mInfinitive;
	}

	public void setInfinitive(String infinitive) {
		this.mInfinitive = infinitive;
	}

	public String getSimplePast() {
		return mSimplePast;
	}

	public void setSimplePast(String past) {
		this.mSimplePast = past;
	}

	public String getPastPaticiple() {
		return mPastPaticiple;
	}

	public void setPastPaticiple(String past_paticiple) {
		this.mPastPaticiple = past_paticiple;
	}
}

/*
 * Holds the three forms of one irregular verb, which ListVerbAdapter's ViewHolder shows in its
 * infinitive, simple-past and past-participle views.
 */
package com.quadeno.dict.verbs;

public class IrregularVerb {
	private String mInfinitive;
	private String mSimplePast;
	private String mPastPaticiple;
	
	public IrregularVerb(String infinitive, String past, String past_participle) {
		this.mInfinitive = infinitive;
		this.mSimplePast = past;
		this.mPastPaticiple = past_participle;
	}

	/**
	 * Sets all three forms to "test" so a sample verb can be built without data.
	 */
	public IrregularVerb() {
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

	/**
	 * Callers read the simple past through getPastSimple, while it is written through
	 * setSimplePast.
	 */
	public String getPastSimple() {
		return mSimplePast;
	}

	public void setSimplePast(String past) {
		this.mSimplePast = past;
	}

	public String getPastParticiple() {
		return mPastPaticiple;
	}

	public void setPastPaticiple(String past_paticiple) {
		this.mPastPaticiple = past_paticiple;
	}
}

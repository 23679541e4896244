/*
 * One saved dictionary word, made of an id, the word text and a dictionary type, which converts to
 * and from a JSON object. The thread id is never copied by the copy constructor and is never
 * written to or read from JSON.
 */
package com.quadeno.dict.backup.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupableWord implements Backupable {

	protected int mId;
	protected String mWord;
	protected int mDictType;
	
	public static final String ID = "id";
	public static final String WORD = "word";
	public static final String DICT_TYPE = "type";
	public static final String TIME = "time";
	long mSystemThreadId;
	
	public BackupableWord () {
	}
	
	public BackupableWord (BackupableWord backupableWord) {
		this.mId = backupableWord.mId;
		this.mWord = backupableWord.mWord;
		this.mDictType = backupableWord.mDictType;
	}

	public BackupableWord(JSONObject object) throws JSONException {
		// org.json getInt and getString throw JSONException when a key is missing or holds the
		// wrong kind of value.
		mId = object.getInt(ID);
		mWord = object.getString(WORD);
		mDictType = object.getInt(DICT_TYPE);
	}
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		// TYPE and DICT_TYPE are both "type", so the dictionary type put two lines below replaces
		// this 1. The resulting JSON holds only the dictionary type under "type".
		object.put(TYPE, 1);
		object.put(ID, mId);
		object.put(WORD, mWord);
		object.put(DICT_TYPE, mDictType);
		
		return object;
	}

	public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public String getmWord() {
		return mWord;
	}

	public void setmWord(String mWord) {
		this.mWord = mWord;
	}

	public int getmDictType() {
		return mDictType;
	}

	public void setmDictType(int mDictType) {
		this.mDictType = mDictType;
	}

	public void setSystemThreadId(long sysThreadId) {
		mSystemThreadId = sysThreadId;		
	}

	public long getSystemThreadId() {
		return mSystemThreadId;		
	}
}

/*
 * A record that writes itself to JSON. The factory rebuilds every JSON object as a BackupableWord
 * without reading the "type" key.
 */
package com.quadeno.dict.backup.data;

import org.json.JSONException;
import org.json.JSONObject;

public interface Backupable {
	
	public static int FLAG_CLEAR_DATA_BEFORE_RESTORE = 1 << 4;
	
	public static String TYPE = "type";
	
	public JSONObject toJSON() throws JSONException;
	
	static class FACTORY {
		public static Backupable createFromJson(JSONObject object) throws JSONException {
			return new BackupableWord(object);
		}
	}
}

/*
 * Holds one backup's Drive file id, size, time, device name and counts, and can be built two ways:
 * from the file resource Drive returns after an upload, or from an entry of the app's own metadata
 * list. toJSON writes that entry with exactly the keys createFromJson reads, so a change to one
 * must be mirrored in the other. Neither path sets the owning manager; the caller assigns mManager
 * afterwards.
 */
package com.quadeno.dict.backup.data.googledrive;

import com.quadeno.dict.backup.BackupException;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.backup.data.BackupManager;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class DriveBackupInfo extends BackupInfo{
	// id
	protected String mDriveResId;
	
	// manager
	protected DriveBackupManager mManager;
		
	private DriveBackupInfo(){
	}
	
	public DriveBackupInfo(JSONObject raw) throws BackupException{
		try {
			setSize( (int) raw.getLong("fileSize") );
			mDriveResId = raw.getString("id");
			// modifiedDate is parsed with Config.FORMAT in UTC into epoch milliseconds; a missing
			// key or a date in another shape ends as BackupException.
			setTime( Config.FORMAT.parse(raw.getString("modifiedDate")).getTime() );
		} catch (JSONException e) {
			throw new BackupException(e);
		} catch (ParseException e) {
			throw new BackupException(e);
		}
	}
	
	@Override
	public BackupManager getBackupManager() {
		return mManager;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", mDriveResId);
		obj.put("device", mDeviceName);
		obj.put("time", mTime);
		obj.put("size", mFileSize);
		obj.put("recent_count", mRecentCount);
		obj.put("favor_count", mFavorCount);
		return obj;
	}
	
	static DriveBackupInfo createFromJson(JSONObject o) throws JSONException{
		DriveBackupInfo ret = new DriveBackupInfo();
		ret.mDriveResId = o.getString("id");
		ret.mDeviceName = o.getString("device");
		ret.mTime = o.getLong("time");
		ret.mFileSize = o.getInt("size");
		ret.mRecentCount = o.getInt("recent_count");
		ret.mFavorCount = o.getInt("favor_count");
		
		return ret;
	}
	

}

package com.quadeno.dict.backup.data.googledrive;

import android.content.Context;

import com.quadeno.dict.checkupdateapp.PrefUtils;
import com.quadeno.dict.core.AppConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class Config {
	/**
	 * The "oauth2:" prefix is the scope-string form GoogleAuthUtil expects. drive.appdata limits
	 * the token to the app's hidden data folder.
	 */
	public static final String AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/drive.appdata";
	/**
	 * Matches Drive's modifiedDate strings. The trailing Z is a quoted literal, so it must be
	 * present; the time is read in UTC, the zone that Z names.
	 */
	static DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	static {
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	static final String KEY_METADATA_FILE_ID = "KEY_METADATA_FILE_ID";
	static final String ENDPOINT_UPLOAD = "https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart";

	static String getSavedMetadataFileId(Context ctx){
		return PrefUtils.getStringPreference(ctx, KEY_METADATA_FILE_ID, null);
	}
	
	static void clearSavedMetadataFileId(Context ctx){
		PrefUtils.clearPref(ctx, KEY_METADATA_FILE_ID);
	}
	
	static String endPointFile(String fileId){
		return AppConstants.serverUrl("https://www.googleapis.com/drive/v2/files/" + fileId);
	}
	
	static String endPointUpdateContent(String fileId){
		return AppConstants.serverUrl("https://www.googleapis.com/upload/drive/v2/files/" + fileId + "?uploadType=multipart");
	}
}

/*
 * Keeps the app's backups in Google Drive's app-private folder: each backup is its own uploaded
 * file, and one metadata file titled laban.bckup holds a JSON list describing them all.
 * queryAllBackups locates or creates that metadata file, downloads it and builds a time-sorted
 * list of DriveBackupInfo. backup and delete change Drive files, then rewrite the whole metadata
 * file from the in-memory list. All network work goes through one GoogleDriveAPI, and the metadata
 * file id is cached both in a field and in preferences; instance() hands out one shared object and
 * clear() discards it.
 */
package com.quadeno.dict.backup.data.googledrive;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.dict.backup.BackupException;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.Backupables;
import com.quadeno.dict.checkupdateapp.PrefUtils;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.util.Commons;
import com.quadeno.dict.util.DeviceUtils;
import com.quadeno.dict.util.IOUtils;
import com.quadeno.dict.util.RESTUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Backup to special hidden folder managed space on Google drive allowable to access only with this app</p>
 * */
public class DriveBackupManager implements BackupManager{
	
	private static DriveBackupManager sInstance;

	/**
	 * <p>Get singleton of instance</p>
	 * */
	public static DriveBackupManager instance(Context ctx){
		if(sInstance == null){
			// The application context is kept rather than the caller's, since the static instance
			// outlives any one screen.
			sInstance = new DriveBackupManager(ctx.getApplicationContext());
		}
		return sInstance;
	}
	
	/**
	 * <p>Clear saved instance</p>
	 * */
	public static void clear(Context ctx){
		// After this the next instance() builds a fresh GoogleDriveAPI, reading the account from
		// preferences again, and looks the metadata file up anew.
		sInstance = null;
		Config.clearSavedMetadataFileId(ctx);
	}
	
	// context
	private final Context mContext;

	// REST API support
	private final GoogleDriveAPI mAPI;

	// id
	private String mMetadataFileId;
	
	// backup list
	private List<BackupInfo> mBackups;
	
	public DriveBackupManager(Context ctx){
		mContext = ctx;
		// The account name is read once here from KEY_AUTH_INFO; a changed account takes effect
		// only after clear().
		mAPI = new GoogleDriveAPI(ctx, PrefUtils.getStringPreference(ctx, "KEY_AUTH_INFO", null));
	}
	
	// ==========================================================================
	// IMPLEMENT OF INTERFACE BackupManager
	
	@Override
	public List<BackupInfo> queryAllBackups() throws BackupException {
		BackupException.assetNetworkConnection(mContext);
		
		try {
			initMetadataFile();
			
			// The list is replaced on every query, so what the metadata file holds wins over
			// anything added in memory earlier.
			mBackups = new ArrayList<BackupInfo>();
			InputStream in = mAPI.getDownloadStream(mMetadataFileId);
			try {
			String jSonResponse = IOUtils.readFromStream(in);
			JSONObject res = new JSONObject(jSonResponse);
			// A freshly created metadata file holds {} with no backups key, which leaves the list
			// empty.
			if(res.has("backups")){
				JSONArray da = res.getJSONArray("backups");
				DriveBackupInfo  t;
				final int size_ = da.length();
				for(int i = 0; i < size_; i++){
					t = DriveBackupInfo.createFromJson(da.getJSONObject(i));
					t.mManager = this;
					mBackups.add(t);
				}
				BackupInfo.SortByTimeComparator cmp = new BackupInfo.SortByTimeComparator();
				Collections.sort(mBackups, cmp);
			}
			} finally {
				Commons.tryClose(in);
			}
		} catch(BackupException e){
			// A not-found error means the stored id points at a metadata file that no longer
			// exists; once the id is forgotten in preferences and in memory, the retry makes
			// initMetadataFile search for the file or create it.
			if(e.getSourceThrowable() instanceof RESTUtility.NotFoundException){
				Config.clearSavedMetadataFileId(mContext);
				// forget the cached id too, so the metadata file is looked up again
				mMetadataFileId = null;
				return queryAllBackups();
			}
			throw e;
		} catch (JSONException e) {
			throw new BackupException(e);
		} catch (IOException e) {
			throw new BackupException(e);
		}
		return mBackups;
	}

	@Override
	public DriveBackupInfo backup(Backupables t) throws BackupException {
		BackupException.assetNetworkConnection(mContext);
		
		try {
			JSONObject raw = t.toJSON();
			String title = "backup_" + System.currentTimeMillis() + ".bckup";
			HttpResponse response = mAPI.upload(title, raw.toString(), "appdata");
			// Drive answers the upload with the new file's resource, which supplies id, size and
			// modified time; device name and counts are filled in locally because Drive does not
			// know them.
			DriveBackupInfo ret = new DriveBackupInfo(RESTUtility.convertToJson(response));
			ret.mManager = this;
			ret.setDeviceName( DeviceUtils.getDeviceName() );
			ret.set(t);
			// The list must be loaded before appending, because updateCloudDatabase rewrites the
			// whole metadata file from it and would otherwise drop the older entries.
			if(mBackups == null){
				queryAllBackups();
			}
			mBackups.add(ret);
			updateCloudDatabase();
			return ret;
		} catch (IOException e) {
			throw new BackupException(e);
		} catch (JSONException e) {
			throw new BackupException(e);
		}
	}

	@Override
	public Backupables restore(BackupInfo info) throws BackupException {
		BackupException.assetNetworkConnection(mContext);
		BackupException.assetClass(info, DriveBackupInfo.class);
		DriveBackupInfo driveInfo = (DriveBackupInfo) info;
		
		try {
			InputStream in = mAPI.getDownloadStream(driveInfo.mDriveResId);
			try {
				String raw = IOUtils.readFromStream(in);
				Backupables ret = Backupables.createFromJson(new JSONObject(raw));
				return ret;
			} finally {
				Commons.tryClose(in);
			}
		} catch (JSONException e) {
			throw new BackupException(e);
		} catch (IOException e){
			throw new BackupException(e);
		}
	}

	@Override
	public void delete(BackupInfo... items) throws BackupException {
		BackupException.assetNetworkConnection(mContext);
		
		if(mBackups == null){
			queryAllBackups();
		}
		DriveBackupInfo driveInfo;
		for(BackupInfo item : items){
			BackupException.assetClass(item, DriveBackupInfo.class);
			driveInfo = (DriveBackupInfo) item;
			try{
				// A failed remote delete is only printed; the entry is still removed from the list
				// below and from the metadata file.
				mAPI.delete(driveInfo.mDriveResId);
			} catch(Throwable e){
				e.printStackTrace();
			}
			for(int i = 0; i < mBackups.size(); i++){
				// Matching is by Drive file id, so a different BackupInfo object for the same file
				// still removes it; only the first match is removed.
				if( ((DriveBackupInfo)mBackups.get(i)).mDriveResId.equals( driveInfo.mDriveResId )){
					mBackups.remove(i);
					break;
				}
			}
		}
		
		// The metadata file is rewritten once after all items, not once per item.
		updateCloudDatabase();
	}
	
	// ==========================================================================
	// PRIVATE HELPER
	
	private void initMetadataFile() throws BackupException{
		// Lookup order: the id held in memory, then the one saved in preferences, then a search on
		// Drive.
		if(TextUtils.isEmpty(mMetadataFileId)){
			mMetadataFileId = Config.getSavedMetadataFileId(mContext);
		}
		if(TextUtils.isEmpty(mMetadataFileId)){
			try {
				// Sign-in comes first because mToken is used directly below rather than through a
				// GoogleDriveAPI method.
				mAPI.initSyncronyous();
				
				// init data params
		        String url = AppConstants.serverUrl("https://www.googleapis.com/drive/v2/files/appdata/children?q=title%3D'laban.bckup'&fields=items(id)");
		        
				// The URL-encoded query asks for files titled laban.bckup among the appdata
				// folder's children and requests only their ids.
				RESTUtility.RequestSignaturer signaturer = new RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer(mAPI.mToken);
				HttpResponse response = RESTUtility.get(url, signaturer, GoogleDriveAPI.TIMEOUT);
				
				if (response.getStatusLine().getStatusCode() != 200) {
					RESTUtility.throwException(response);
				} 
					
				JSONObject rawRes = new JSONObject(RESTUtility.decompressGZIP(response));
				JSONArray arr = rawRes.getJSONArray("items");
				// If several files share the title, the first listed is used; with none, a file
				// holding {} is created so later lookups find it.
				if(arr.length() > 0){
					mMetadataFileId = arr.getJSONObject(0).getString("id");
				} else {
					response = mAPI.upload("laban.bckup", "{}", "appdata");
					mMetadataFileId = RESTUtility.convertToJson(response).getString("id");
				}
				// Saving the id lets later instances skip the search, and updateCloudDatabase
				// reads the id from here.
				PrefUtils.setStringPreference(mContext, Config.KEY_METADATA_FILE_ID, mMetadataFileId);
			} catch (IOException e) {
				throw new BackupException(e);
			} catch (JSONException e) {
				throw new BackupException(e);
			}
			
		}
	}
	
	private void updateCloudDatabase() throws BackupException{
		try {
			JSONArray arr = new JSONArray();
			// The whole list is serialised into {"backups":[...]}, the same shape queryAllBackups
			// reads, and replaces the metadata file's content.
			for(BackupInfo item : mBackups){
				arr.put(item.toJSON());
			}
			JSONObject raw = new JSONObject();
			raw.put("backups", arr);
			mAPI.updateFileContent(Config.getSavedMetadataFileId(mContext), raw.toString());
		} catch (JSONException e) {
			throw new BackupException(e);
		}
	}

}

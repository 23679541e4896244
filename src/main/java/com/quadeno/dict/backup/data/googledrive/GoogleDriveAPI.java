/*
 * Wraps the Drive v2 REST calls the backup code needs: creating a folder, uploading a new text
 * file, replacing a file's content, downloading and deleting. Each call first runs
 * initSyncronyous, which obtains an OAuth token for the drive.appdata scope and reuses it until it
 * is older than TIMEOUT; a RESTUtility signaturer then attaches that token to the request. A
 * non-200 status is handed to RESTUtility.throwException, and IO or JSON failures are rethrown as
 * BackupException. mToken is package-visible because DriveBackupManager signs one request itself.
 */
package com.quadeno.dict.backup.data.googledrive;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.quadeno.dict.backup.BackupException;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.util.RESTUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleDriveAPI {
	/**
	 * Serves both as the timeout for the GET, POST and DELETE calls and as the token age, 600000
	 * ms, after which initSyncronyous fetches a new token.
	 */
	public static int TIMEOUT = 10 * 60 * 1000; // 10 minutes

	final Context mContext;
	final String mUsername;
	
	String mToken;
	private boolean isConnected;
	/**
	 * Stays -1 until the first sign-in, so the first initSyncronyous always sees an age above
	 * TIMEOUT and authenticates.
	 */
	private long mAuthenSince = -1;
	
	GoogleDriveAPI(Context ctx, String username){
		mContext = ctx;
		isConnected = false;
		// The stored account name is URL-decoded before it is used as the account for token
		// requests.
		mUsername = URLDecoder.decode(username);
	}
	
	/**
	 * <p>Create new folder</p>
	 * */
	String createDirectory(String parentId, String title) throws BackupException { 
		// POST https://www.googleapis.com/drive/v2/files
		try {
			initSyncronyous();

			JSONObject data = new JSONObject();
			// The folder mime type makes Drive create a folder rather than a file; parents names
			// the single containing folder.
			data.accumulate("title", title);
			data.accumulate("mimeType", "application/vnd.google-apps.folder");
			JSONArray parents = new JSONArray();
			JSONObject p = new JSONObject();
			p.accumulate("id", parentId);
			parents.put(p);
			data.accumulate("parents", parents);
			
			RESTUtility.RequestSignaturer signaturer = new RESTUtility.RequestSignaturer.SimpleAuthenedJsonSignaturer(mToken);
			HttpResponse response = RESTUtility.post(AppConstants.serverUrl("https://www.googleapis.com/drive/v2/files"), data.toString(), signaturer, TIMEOUT);
			if (response.getStatusLine().getStatusCode() != 200) {
				RESTUtility.throwException(response);
				return null;
			} 
				
			String raw = RESTUtility.decompressGZIP(response);
			JSONObject rawRes = new JSONObject(raw);
			String id = rawRes.getString("id");
			
			return id;
		} catch (IOException e) {
			throw new BackupException(e);
		} catch (JSONException e) {
			throw new BackupException(e);
		}
	}
	
	/**
	 * <p>Delete</p>
	 * */
	void delete(String id) throws BackupException{
		
		//DELETE /drive/v2/files/fileId
		
		try {
			initSyncronyous();
			
			RESTUtility.RequestSignaturer signaturer = new RESTUtility.RequestSignaturer.SimpleAuthenedJsonSignaturer(mToken);
			HttpResponse response = RESTUtility.delete(Config.endPointFile(id) , signaturer, TIMEOUT);
			// Drive answers a successful delete with 204 No Content; 200 is accepted as well.
			if (response.getStatusLine().getStatusCode() != 200  && response.getStatusLine().getStatusCode() != 204) {
				RESTUtility.throwException(response);
			} 
		} catch (IOException e) {
			throw new BackupException(e);
		} 
	}
	
	/**
	 * <p>Get downloadstream of file</p>
	 * */
	InputStream getDownloadStream(String id) throws BackupException{
		try {
			initSyncronyous();
			
			// Downloading takes two requests: the file's metadata gives downloadUrl, then that URL
			// is fetched with the same token.
			String url = getDownloadableUrl(id);
			
			RESTUtility.RequestSignaturer signaturer = new RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer(mToken);
			HttpResponse response = RESTUtility.get(url, signaturer, TIMEOUT);
			if (response.getStatusLine().getStatusCode() != 200) {
				RESTUtility.throwException(response);
				return null;
			} 
				
			// The caller owns the returned stream and must close it, as DriveBackupManager does
			// with Commons.tryClose.
			return response.getEntity().getContent();
		} catch (IOException e) {
			throw new BackupException(e);
		} 
	}
	
	/**
	 * <p>Get url for download</p>
	 * */
	String getDownloadableUrl(String id) throws BackupException{
		try {
			initSyncronyous();
			
			// Only downloadUrl and exportLinks are requested; a response without downloadUrl makes
			// getString throw, which surfaces as BackupException.
			HttpResponse response = RESTUtility.get(Config.endPointFile(id) + "?fields=downloadUrl%2CexportLinks", new RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer(mToken), TIMEOUT);
			if (response.getStatusLine().getStatusCode() != 200) {
				RESTUtility.throwException(response);
				return null;
			} 
			String raw = RESTUtility.decompressGZIP(response);
			JSONObject rawRes = new JSONObject(raw);
			return rawRes.getString("downloadUrl");
		} catch (IOException e) {
			throw new BackupException(e);
		} catch (JSONException e) {
			throw new BackupException(e);
		}
	}

	/**
	 * init conection
	 * */
	void initSyncronyous() throws IOException{
		// Example: with TIMEOUT at 600000 ms, a token fetched 660000 ms ago is treated as expired
		// and fetched again, while one fetched 300000 ms ago is reused.
		if(System.currentTimeMillis() - mAuthenSince > TIMEOUT){
			isConnected = false;
		}
		if (!isConnected) { 
			try { 
				// Any failure here, including one where the user must still grant access, becomes
				// an IOException, which each caller wraps in BackupException.
				mToken = GoogleAuthUtil.getTokenWithNotification(mContext, 
						mUsername, Config.AUTH_SCOPE, null);
				isConnected = true;
				mAuthenSince = System.currentTimeMillis();
			} catch(Exception e){ 
				e.printStackTrace();
				isConnected = false;
				throw new IOException("Authentication failed: " + e.getMessage());
			}
		}
	}
	
	/**
	 * <p>Upload a file with its content to a directory</p>
	 * 
	 * @param title : name of file in drive
	 * @param content : String content
	 * @param parentFolderId : id of owner directory
	 * 
	 * */
	HttpResponse upload(String title, String content, String parentFolderId) throws BackupException{
		try {
			initSyncronyous();

			// init data params
			JSONObject data = new JSONObject();
			// Drive's multipart upload takes the metadata part first and the file content second,
			// so the order of the two parts matters.
			data.accumulate("title", title);
			data.accumulate("mimeType", "text/plain");
			JSONArray parents = new JSONArray();
			JSONObject p = new JSONObject();
			// The parent id appdata is Drive's alias for the app-private folder that the
			// drive.appdata scope grants.
			p.accumulate("id", parentFolderId);
			parents.put(p);
			data.accumulate("parents", parents);
		
			// init multi part entity
			MultipartEntity entity = new MultipartEntity();
			StringBody stringBody1 = new StringBody(data.toString(), "application/json", StandardCharsets.UTF_8);
			entity.addPart("File-info", stringBody1);

			StringBody stringBody2 = new StringBody(content, StandardCharsets.UTF_8);
			entity.addPart("File-content", stringBody2);
			
			// init post request
		    HttpPost request = new HttpPost(AppConstants.serverUrl(Config.ENDPOINT_UPLOAD));
		    request.setEntity(entity);
			
		    // sign request
		    RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer s = new RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer(mToken);
		    s.sign(request);
		    
		    // send request
		    HttpResponse response = RESTUtility.execute(request, -1);
			if (response.getStatusLine().getStatusCode() != 200) {
				RESTUtility.throwException(response); 
			} 
		    
		    // The response is returned unread so the caller can parse the new file's resource from
		    // it.
		    return response;
		} catch (IOException e) {
			throw new BackupException(e);
		} catch (JSONException e) {
			throw new BackupException(e);
		}
	}
	
	void updateFileContent(String fileId, String newContent) throws BackupException{
		try {
			initSyncronyous();

			// init data params
			JSONObject params = new JSONObject();
			
			// init multi part entity
			MultipartEntity entity = new MultipartEntity();
			// An empty metadata object leaves title and parents unchanged, so only the content is
			// replaced.
			StringBody stringBody1 = new StringBody(params.toString(), "application/json", StandardCharsets.UTF_8);
			entity.addPart("File-info", stringBody1);

			StringBody stringBody2 = new StringBody(newContent, StandardCharsets.UTF_8);
			entity.addPart("File-content", stringBody2);
			
			// init put request
		    HttpPut request = new HttpPut(Config.endPointUpdateContent(fileId));
		    // A PUT to the upload endpoint with the file id overwrites that file's content in
		    // place instead of creating a new file.
		    request.setEntity(entity);
			
		    // sign request
		    RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer s = new RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer(mToken);
		    s.sign(request);
		    
		    // send request
		    HttpResponse response = RESTUtility.execute(request, -1);
			if (response.getStatusLine().getStatusCode() != 200) {
				RESTUtility.throwException(response); 
			} 
		    
		} catch (IOException e) {
			throw new BackupException(e);
		} 
	}
}

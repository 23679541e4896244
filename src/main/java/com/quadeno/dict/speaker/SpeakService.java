/*
 * Fetches pronunciation audio for a word and accent, keeps it in memory and plays it, reporting
 * each outcome through a Messenger. On a new thread, speak and cacheSound post the word and accent
 * to a server; a non-blank reply is used as a URL, and downloadAndCacheSound stores that file's
 * bytes under the key "word#accent" in a shared map of at most 100 entries. playCachedSound writes
 * the cached bytes to a temp file and plays it on the one shared MediaPlayer. The result goes back
 * as a Message whose arg1 is the accent code and arg2 is -1 for played or 0 for error.
 */
package com.quadeno.dict.speaker;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.helper.DictUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SpeakService {
	/**
	 * Sent as arg1 of every result message so the receiver knows which accent the result is for.
	 */
	public static int LANG_UK = 1;
	public static int LANG_US = 0;

	private static final String domain = "https://sound-api.example/dict/sound";
	/**
	 * Once a put makes the map hold 101 entries, the least recently used one is dropped.
	 */
	private static final int CACHE_MAX_SIZE = 100;

	public enum SpeakLanguage {
		US, UK
	}

	private static final HttpClient staticHttpClient;
	private static final Map<String, ByteArrayOutputStream> mSoundURLCache;
	/**
	 * One player serves every call, and each playback resets it, so a new sound stops any sound
	 * that is still playing.
	 */
	private static final MediaPlayer mediaPlayer = new MediaPlayer();

	// initialize
	static {
		HttpParams params = new BasicHttpParams();
        // Both the connection timeout and the read timeout are three seconds.
        HttpConnectionParams.setConnectionTimeout(params, 3 * 1000);
        HttpConnectionParams.setSoTimeout(params,  3 * 1000);
		// The thread-safe connection manager lets several background requests share this client at
		// once.
		staticHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(), params);
		// access-ordered map that drops the least recently used sound once full; reads reorder it,
		// so every access is synchronized
		mSoundURLCache = Collections.synchronizedMap(new LinkedHashMap<String, ByteArrayOutputStream>(CACHE_MAX_SIZE, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, ByteArrayOutputStream> eldest) {
				return size() > CACHE_MAX_SIZE;
			}
		});
	}

	boolean soundplayed = false;

	/**
	 * On a cache hit, playback starts on the calling thread; on a miss, the request, download and
	 * result message all run on a new thread.
	 */
	public static void speak(final Messenger messenger,final Context context, final String word, final SpeakLanguage language) {
		final String accent = language.toString().toLowerCase();
		String key = word + "#" + accent;
		// The key also matches entries stored as null, so a word the server had no sound for
		// reports an error without a new request.
		if (!mSoundURLCache.containsKey(key)) {
			new Thread(() -> {
				HttpPost request = new HttpPost(AppConstants.serverUrl(domain));
				request.setHeader("Content-Type", "application/json");
				request.setHeader("user-agent", "example-app-adr");
				request.setHeader("user-certificate", WorkbenchApp.getCertificateCode());
				// setHeader replaces the earlier Content-Type, so the body goes out form-encoded,
				// which matches the entity.
				request.setHeader("Content-Type","application/x-www-form-urlencoded");
				HttpResponse responseHttp;
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<>(2);
					nameValuePairs.add(new BasicNameValuePair("word", word));
					nameValuePairs.add(new BasicNameValuePair("accent", accent));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
					request.setEntity(entity);
					responseHttp = staticHttpClient.execute(request);
					int statusCode = responseHttp.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						String response = DictUtil.getStringFromInputStream(responseHttp.getEntity().getContent());
						// A non-blank body is the address of the audio file.
						if (response.trim().length() > 0) {
							downloadAndCacheSound(response, key);
							// If the download failed, nothing was stored, so playCachedSound finds
							// null and reports an error.
							playCachedSound(messenger, context, accent, key);
						} else {
							error(messenger, accent);
							// The null marks the word as having no sound, so later calls reach the
							// error path without asking the server.
							mSoundURLCache.put(key, null);
						}
					} else {
						if (responseHttp.getEntity() != null) {
							// The unread body is consumed so that its connection is released back
							// to the shared manager.
							responseHttp.getEntity().consumeContent();
						}
						error(messenger, accent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					error(messenger, accent);
				}
			}).start();
		} else {
			playCachedSound(messenger, context, accent, key);
		}
	}


	/**
	 * Runs the same request as speak but sends no messages; an empty reply is not recorded, so a
	 * later speak asks the server again.
	 */
	public static void cacheSound(final String word,final SpeakLanguage language) {
		final String accent = language.toString().toLowerCase();
		String key = word + "#" + accent;
		if (!mSoundURLCache.containsKey(key)) {
			new Thread(() -> {
				HttpPost request = new HttpPost(AppConstants.serverUrl(domain));
				request.setHeader("Content-Type", "application/json");
				request.setHeader("user-agent", "example-app-adr");
				request.setHeader("user-certificate", WorkbenchApp.getCertificateCode());
				request.setHeader("Content-Type","application/x-www-form-urlencoded");
				HttpResponse responseHttp;
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<>(2);
					nameValuePairs.add(new BasicNameValuePair("word", word));
					nameValuePairs.add(new BasicNameValuePair("accent", accent));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
					request.setEntity(entity);
					responseHttp = staticHttpClient.execute(request);
					int statusCode = responseHttp.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						String response = DictUtil.getStringFromInputStream(responseHttp.getEntity().getContent());
						if (response.trim().length() > 0) {
							downloadAndCacheSound(response, key);
						}
					} else if (responseHttp.getEntity() != null) {
						responseHttp.getEntity().consumeContent();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}
	}

	/**
	 * Also returns true for words stored as null, which have no playable sound.
	 */
	public static boolean isCached(String word, SpeakLanguage language) {
		String accent = language.toString().toLowerCase();
		String key = word + "#" + accent;
		return mSoundURLCache.containsKey(key);

	}


	private static void playCachedSound(Messenger messenger,Context context, String accent, String key) {
		ByteArrayOutputStream byteArray = mSoundURLCache.get(key);
		if (byteArray != null) {
			byte[] byteArr = byteArray.toByteArray();
			playSound(messenger,accent,byteArr,context);
		} else {
			error(messenger, accent);
		}
	}

	private static void playSound(Messenger messenger, String accent, byte[] buffer,Context mContext) {
		try {
			// The player reads from a file descriptor, so the bytes are first written to a temp
			// file in the app's cache directory.
			File temp = File.createTempFile("soundFile", ".mp3", mContext.getCacheDir());
			temp.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(temp);
			fos.write(buffer);
			fos.close();
			FileInputStream sound = new FileInputStream(temp);
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(sound.getFD());
				// prepareAsync returns at once; playback and the success message happen later,
				// inside the prepared listener.
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener((MediaPlayer mp) -> {
					mp.start();
					success(messenger,accent);
				});
			} finally {
				sound.close();
				temp.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			error(messenger, accent);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			error(messenger, accent);
		}

	}

	private static void success(Messenger messenger, String accent){
		// "us" maps to LANG_US, and every other accent maps to LANG_UK.
		if (accent.equals("us"))
			sendMessage(messenger, LANG_US, -1);
		else
			sendMessage(messenger, LANG_UK, -1);
	}

	private static void error(Messenger messenger, String accent){
		if (accent.equals("us"))
			sendMessage(messenger, LANG_US, 0);
		else
			sendMessage(messenger,LANG_UK,0);
	}

	private static void sendMessage(Messenger messenger, int lang, int status){
		// Message.obtain takes a message from Android's pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.arg1 = lang; // lang US / UK
		msg.arg2 = status; // 0 : error, -1 : sound played

		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			// A failed send is only logged, so the receiver gets no result.
			Log.w("ERROR", "Exception sending message", e);
		}
	}


	/**
	 * Reads the whole file at the given URL into memory in 1024-byte chunks; any exception is
	 * printed, and the key stays absent.
	 */
	private static void downloadAndCacheSound(String url,String key) {
		try {
			URL dataURL = new URL(url);
			URLConnection conn = dataURL.openConnection();
			conn.connect();
			InputStream input = new BufferedInputStream(dataURL.openStream());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				byte[] data = new byte[1024];
				int count = 0;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
			} finally {
				input.close();
			}
			// The bytes are stored only after the stream is fully read, so a partial download
			// never enters the cache.
			mSoundURLCache.put(key, output);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

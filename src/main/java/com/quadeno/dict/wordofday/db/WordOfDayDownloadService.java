/*
 * Downloads the word-of-the-day list from a server and stores it in the local database.
 * startIfNecessary decides whether to launch the service, which then runs
 * processDownloadingWordOfDay on a background thread and stops itself when done. The download
 * sends the stored list version, reads a possibly gzipped reply and parses it. It inserts the
 * words only when the server version is newer or the table is empty. The last-update time is
 * recorded after any 200 response, which limits later starts to about once a day.
 */
package com.quadeno.dict.wordofday.db;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WordOfDayDownloadService extends Service {
    private static final String TAG = "WordOfDayDownloadService";
    private static final String sUrl = "https://dictionary.example/wordofday";
    private static final String PARAM_VERSION = "version";
    /**
     * Twenty-four hours in milliseconds. A check is skipped when the last update is younger than
     * this and the table already holds words.
     */
    private static final long MIN_TIME_CHECK_TO_UPDATE = 24 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Start this service if necessary.
     * @return <b>true</b> if this service has been started; <b>false</b> if it was not needed.
     */
    public static boolean startIfNecessary(Context context) {
        boolean needToStart = true;
        long now = System.currentTimeMillis();
        long dt = now - WorkbenchApp.getWordOfDayLastTimeUpdate();
        final WordOfDayDb wordOfDayDb = WordOfDayDb.getInstance();
        // An empty table forces a download whatever the time. For example, an update made 10 hours
        // ago still starts the service if the table has no rows.
        if (dt < MIN_TIME_CHECK_TO_UPDATE && !wordOfDayDb.isEmpty()) {
            needToStart = false;
        }
        if (needToStart) {
            context.startService(new Intent(context, WordOfDayDownloadService.class));
        }
        return needToStart;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work runs on the shared thread pool so the network call stays off the main thread.
        // onPostExecute calls stopSelf once it finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                processDownloadingWordOfDay(WordOfDayDownloadService.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                stopSelf();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_STICKY;
    }

    public static void processDownloadingWordOfDay(Context context) {
        // The local version is posted as a form field, and the reply's version is compared against
        // it below.
        final HttpPost httpPost = new HttpPost(AppConstants.serverUrl(sUrl));
        int currentVersion = WorkbenchApp.getWordOfDayVersion();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair(PARAM_VERSION, String.valueOf(currentVersion)));

        httpPost.addHeader("Accept-Encoding","gzip");
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            // An encoding failure ends the method before any client is created or any update time
            // is recorded.
            return;
        }

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        try {
            HttpResponse resp = defaultHttpClient.execute(httpPost);
            StatusLine statusLine = resp.getStatusLine();
            // On a non-200 status the body stream is closed and an IOException is thrown. The
            // outer catch turns it into a silent return, so no update time is recorded.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                HttpEntity entity = resp.getEntity();
                entity.getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }

            InputStream inputStream = resp.getEntity().getContent();
            BufferedReader bufferedReader;
            Header contentEncoding = resp.getFirstHeader("Content-Encoding");
            // The request only offers gzip, so the body is unzipped only when the server's
            // Content-Encoding header says gzip.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                bufferedReader = new BufferedReader(
                        new InputStreamReader(new GZIPInputStream(inputStream)));
            } else {
                 bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
            }
            StringBuilder response = new StringBuilder();
            String str;
            try {
                // Lines are joined without their line breaks, so the parser sees the whole body as
                // one string.
                while ((str = bufferedReader.readLine()) != null) {
                    response.append(str);
                }
            } finally {
                bufferedReader.close();
            }

            // Every character with code 8217 is replaced by a plain apostrophe before parsing.
            String s = response.toString().replace((char) 8217, '\'');
            WordOfDayJsonParser.WordOfDayJsonParseResult wpr = WordOfDayJsonParser.parse(s);
            WordOfDayDb wordOfDayDb = WordOfDayDb.getInstance();
            if (wpr != null) {
                // An empty table accepts the data even when the versions match, so a first
                // download still stores words.
                if (wpr.version > currentVersion || wordOfDayDb.isEmpty()) {
                    WorkbenchApp.setWordOfDayVersion(wpr.version);
                    wordOfDayDb.insert(wpr.data);
                    WorkbenchApp.setAllWordOfDaySeen(false);
                }
            }
            // This runs even when parsing returned null, so an unreadable reply still postpones
            // the next attempt by a day.
            WorkbenchApp.markWordOfDayLastTimeUpdate();
        } catch (IOException e) {
            return;
        } finally {
            // Runs on every exit from the try, including the return after an IOException.
            defaultHttpClient.getConnectionManager().shutdown();
        }
    }
}

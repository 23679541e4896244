/*
 * Fetches a test URL `loop` times with HttpURLConnection, optionally as a POST with a fixed form
 * body. Each response's status, length, latency and full text go into a JSON array. Failed
 * iterations are counted, and the negated count is reported to the listener with command 2. An
 * exception that escapes the loop skips that report and notifies failure with -1 instead.
 */
package com.ralravel.zalo.sdk.userqos.runner;

import android.content.Context;

import com.ralravel.zalo.sdk.userqos.test.HttpContentTest;
import com.ralravel.zalo.sdk.userqos.test.Test;
import com.ralravel.zalo.sdk.userqos.util.Log;
import com.ralravel.zalo.sdk.userqos.util.QOSUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpContentTestRunner extends TestRunner {
    public static boolean canRunTest(Test test) {
        return test != null && test.getClass().equals(HttpContentTest.class);
    }

    /**
     * 2 * 60 * 1000 = 120000 ms, used as both the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 2 * 60 * 1000;

    public HttpContentTestRunner(Context context, Test test) {
        super(context, test);
    }

    @Override
    public void execute() {
        Log.i("HttpContentTestRunner####execute");

        HttpContentTest httpConTest = (HttpContentTest) test;
        try {
            JSONArray contents = new JSONArray();
            String url = httpConTest.url;

            int nFailedTest = 0;
            for (int i = 0; i < httpConTest.loop; ++i) {

                // Pre-filled with failure defaults, so an entry appended from the catch block
                // still has every key, with zero status, length and latency.
                JSONObject json = new JSONObject();
                json.put("contentLength", 0);
                json.put("statusCode", 0);
                json.put("errorCode", -60000);
                json.put("latency", 0);
                json.put("content", "");

                URL httpURL = null;
                HttpURLConnection connection = null;
                BufferedReader rd = null;
                // Latency counts from here to receipt of the status code, so it includes URL
                // parsing, connection setup and any POST body write, but not reading the body.
                long requestTime = System.currentTimeMillis();
                try {
                    httpURL = new URL(url);
                    connection = (HttpURLConnection) httpURL.openConnection();
                    connection.setConnectTimeout(DEFAULT_TIMEOUT);
                    connection.setReadTimeout(DEFAULT_TIMEOUT);

                    // Any method value other than post gets the connection's default GET with no
                    // body. A null method throws here and is recorded as a failed iteration.
                    if (httpConTest.method.equalsIgnoreCase("post")) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        OutputStream os = connection.getOutputStream();
                        byte[] data = "a=b".getBytes("UTF-8");
                        os.write(data);
                        os.flush();
                        os.close();
                    }

                    connection.connect();

                    int code = connection.getResponseCode();
                    json.put("statusCode", code);
                    json.put("contentLength", connection.getContentLength());
                    json.put("latency", (System.currentTimeMillis() - requestTime));

                    // For error statuses of 400 and above, getInputStream throws. Such an entry
                    // keeps its status code and latency but gets -60000 and counts as failed.
                    rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuffer lines = new StringBuffer();
                    // Lines are rejoined with a newline after each one, so a non-empty body is
                    // stored ending in a newline.
                    while ((line = rd.readLine()) != null) {
                        lines.append(line);
                        lines.append("\n");
                    }
                    json.put("content", lines.toString());
                    rd.close();
                    json.put("errorCode", 0);
                    contents.put(json);
                    // A status listed in endTestStatusCode sets the shared test's endDate to 0.
                    // The remaining loop iterations still run.
                    if (QOSUtils.indexOf(httpConTest.endTestStatusCode, code) > -1) {
                        ((HttpContentTest) test).endDate = 0;
                    }
                } catch (Exception ex) {
                    json.put("errorCode", -60000);
                    contents.put(json);
                    nFailedTest++;
                } finally {
                    // On success rd was already closed. This close matters when reading failed
                    // midway, and any error from it is ignored.
                    if (rd != null) {
                        try {
                            rd.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "sys");
            map.put("id", httpConTest.id);
            map.put("cmd", 2);
            // For example, loop 3 with one failed iteration gives -1.
            map.put("result", -nFailedTest);
            map.put("contents", contents);
            notifyListenerSuccess(map);
        } catch (Exception e) {
            Log.e(e);
            notifyListenerFailure(-1);
        }
    }
}

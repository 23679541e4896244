/*
 * Runs an HTTP test `loop` times. It follows 301, 302 and 303 responses by recursion and records a
 * JSON entry for the request that ends each chain, with status, content length, server IP,
 * timings, error code and category. execute makes a new contents array and stamps the pass start
 * time before each pass. After the loop it reports the array with command 1 and the negated
 * failure count. createConnection reads and changes the fields contents, startTimeFor1Loop and
 * nFailedTest, so it depends on execute having set them. Final responses are checked against the
 * test's expected status code and content length.
 */
package com.ralravel.zalo.sdk.userqos.runner;

import android.content.Context;
import android.text.TextUtils;

import com.ralravel.zalo.sdk.userqos.test.HttpTest;
import com.ralravel.zalo.sdk.userqos.test.Test;
import com.ralravel.zalo.sdk.userqos.util.Log;
import com.ralravel.zalo.sdk.userqos.util.QOSUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTestRunner extends TestRunner {
    private static final int DEFAULT_TIMEOUT = 2 * 60 * 1000;// 2 minutes

    public static boolean canRunTest(Test test) {
        return test != null && test.getClass().equals(HttpTest.class);
    }


    /**
     * Filled by createConnection. A new array is created on each execute call.
     */
    JSONArray contents;
    /**
     * Set once per pass, before the first hop, so the reported latency spans every redirect hop of
     * that pass.
     */
    private long startTimeFor1Loop = 0;
    /**
     * Failed passes counted while entries are added. Its negation becomes the reported result.
     */
    private int nFailedTest = 0;


    public HttpTestRunner(Context context, Test test) {
        super(context, test);
    }

    @Override
    public void execute() {
        Log.i("HttpTestRunner####execute");
        HttpTest httpTest = (HttpTest) test;

        try {
            contents = new JSONArray();
            String url = httpTest.url;
            for (int i = 0; i < httpTest.loop; ++i) {
                startTimeFor1Loop = System.currentTimeMillis();
                // The first request carries no cookie; only redirect hops forward one.
                createConnection(url, httpTest.method, "");
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "sys");
            map.put("id", httpTest.id);
            map.put("cmd", 1);
            map.put("result", -nFailedTest);
            map.put("contents", contents);
            Log.i("debuglog","submit log to server: "+ QOSUtils.toJSONObject(map).toString());
            notifyListenerSuccess(map);

        } catch (Exception e) {
            Log.e(e);
            notifyListenerFailure(-1);
        }
    }


    /**
     * Issues one request. It either recurses into a redirect's Location target or ends the pass by
     * appending an entry to contents. cookie is the previous hop's Set-Cookie value and is sent
     * only when non-empty.
     */
    private void createConnection(String url, String httpMethod, String cookie) {
        Log.i("debuglog","HttpTestRunner.java---createConnection----URL: "+url);
        try {

            // Defaults describe a generic failure, so each early-return path overwrites only the
            // fields it knows.
            JSONObject json = new JSONObject();
            json.put("contentLength", 0);
            json.put("statusCode", 0);
            json.put("errorCode", -60000);
            json.put("ip", "");
            json.put("redirectUrl", "");
            json.put("latencyRedirect", 0);
            json.put("latency", 0);
            json.put("errorCat", 0);// 0-undefined, 1-IOException on connect,
            // 2-SocketTimeoutException on connect, 3-error while reading the response

            long requestTime = System.currentTimeMillis();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url)
                        .openConnection();
                // Requests an uncompressed body, so the measured length is that of the raw
                // response content.
                connection.setRequestProperty("Accept-Encoding",
                        "identity");
                connection.setConnectTimeout(DEFAULT_TIMEOUT);
                connection.setReadTimeout(DEFAULT_TIMEOUT);
                if(!TextUtils.isEmpty(cookie)){
                    connection.setRequestProperty("Cookie", cookie);
                }
                if (httpMethod.equalsIgnoreCase("post")) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded;charset=UTF-8");
                    OutputStream os = connection.getOutputStream();
                    byte[] data = "a=b".getBytes("UTF-8");
                    os.write(data);
                    os.flush();
                    os.close();
                }
                Log.i("debuglog","HttpTestRunner.java---createConnection------0000000----");
                connection.connect();
                Log.i("debuglog","HttpTestRunner.java---createConnection------1111111----");
            } catch (SocketTimeoutException e2) {
                e2.printStackTrace();
                nFailedTest++;
                json.put("errorCode", -60002);
                json.put("errorCat", 2);
                contents.put(json);
                return;
            } catch (IOException e2) {
                e2.printStackTrace();
                nFailedTest++;
                json.put("errorCode", -60000);
                json.put("errorCat", 1);
                contents.put(json);
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                nFailedTest++;
                json.put("errorCode", -60000);
                json.put("errorCat", 0);
                contents.put(json);
                return;
            }

            Log.i("debuglog","HttpTestRunner.java---createConnection------22222222222222222222----");
            try {
                // Exceptions from here on, including from getResponseCode itself, go to the later
                // catches and get category 3 for timeouts and I/O errors.
                int responseCode = connection.getResponseCode();
                json.put("statusCode", responseCode);

                Log.i("debuglog","HttpTestRunner.java---createConnection-----responseCode: -----: "+responseCode);

                // 301 and 302 come from the constants, and 303 is written as a literal. Any other
                // status, including other 3xx codes, is treated as a final response.
                boolean redirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == 303;

                Log.i("debuglog","HttpTestRunner.java---createConnection-----redirect-----: "+redirect);



                if (redirect) {
                    // user redirection header
                    String redirectUrl = connection.getHeaderField("Location");
                    // The redirect's cookie is forwarded to the next hop. When the header is
                    // absent, the next call sends no Cookie.
                    String cookie2 = connection.getHeaderField("Set-Cookie");
                    Log.i("debuglog","HttpTestRunner.java---createConnection-----get location from header field-----: "+redirectUrl);
                    // The recursive call records the entry for the whole chain, and this hop
                    // records nothing. requestTime restarts on each hop, but startTimeFor1Loop
                    // does not.
                    createConnection(redirectUrl, httpMethod, cookie2);
                    return;
                }

                Log.i("debuglog","HttpTestRunner.java---createConnection-----redirect-----: "+redirect);

                int contentLength = connection.getContentLength();
                InputStream stream = null;
                // A length of -1 means the server sent none, so the body is read fully in 16 KB
                // chunks and its byte count is used instead. For example, reads of 16384, 16384
                // and 100 bytes give 32868. When a length is given, the body is not read at all.
                if (contentLength == -1) {
                    // read the input stream to get the content length
                    byte[] buffer = new byte[16 * 1024];
                    ByteArrayOutputStream baos;
                    try {
                        stream = connection.getInputStream();
                        baos = new ByteArrayOutputStream();
                        int read = 0;
                        while ((read = stream.read(buffer, 0, buffer.length)) != -1) {
                            baos.write(buffer, 0, read);
                        }
                        baos.flush();
                        contentLength = baos.toByteArray().length;

                        Log.i("debuglog","HttpTestRunner.java---createConnection- contentLength: "+contentLength);

                    } catch (Exception e) {
                        // A failure while draining the body gets its own code, -60001, with
                        // category 3.
                        nFailedTest++;
                        json.put("errorCode", -60001);
                        json.put("errorCat", 3);
                        contents.put(json);
                        return;
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                Log.v(e.getMessage());
                            }
                        }
                    }
                }

                // latencyRedirect spans only this final hop from its own request start, while
                // latency spans the whole pass. redirectUrl holds the final URL, which is the
                // original one when no redirect happened.
                json.put("contentLength", contentLength);
                json.put("latencyRedirect",
                        System.currentTimeMillis() - requestTime);
                json.put("redirectUrl", url);
                json.put("latency", System.currentTimeMillis()
                        - startTimeFor1Loop);
                // The IP comes from a separate DNS lookup of the final host after the response. An
                // UnknownHostException is an IOException, so a failed lookup is recorded as -60000
                // with category 3.
                String ipAddr = InetAddress.getByName(new URL(url).getHost())
                        .getHostAddress();
                Log.i("debuglog","HttpTestRunner.java---ip of server ----- : url: "+url+" ip: "+ipAddr);
                json.put("ip", ipAddr);

                // Status is checked before length, so a response that fails both checks is
                // reported only as -60004.
                if (responseCode != ((HttpTest) test).expectedStatusCode) {
                    nFailedTest++;
                    json.put("errorCode", -60004);
                    contents.put(json);
                    return;
                }
                if (contentLength != ((HttpTest) test).expectedContentLength) {
                    nFailedTest++;
                    json.put("errorCode", -60005);
                    contents.put(json);
                    return;
                }

                json.put("errorCode", 0);
                contents.put(json);
                // A status listed in endTestStatusCode sets the shared test's endDate to 0. Later
                // passes still run.
                if (QOSUtils.indexOf(
                        ((HttpTest) test).endTestStatusCode, responseCode) > -1) {
                    ((HttpTest) test).endDate = 0;
                }
            } catch (SocketTimeoutException e2) {
                nFailedTest++;
                json.put("errorCode", -60002);
                json.put("errorCat", 3);
                contents.put(json);
                return;
            } catch (IOException e2) {
                nFailedTest++;
                json.put("errorCode", -60000);
                json.put("errorCat", 3);
                contents.put(json);
                return;
            } catch (Exception e2) {
                nFailedTest++;
                json.put("errorCode", -60000);
                json.put("errorCat", 0);
                contents.put(json);
                return;
            } finally {
                // Runs on every path, including the redirect return, so each hop's connection is
                // released only after its recursive call finishes.
                connection.disconnect();
            }
        } catch (JSONException e1) {

        }
    }

}

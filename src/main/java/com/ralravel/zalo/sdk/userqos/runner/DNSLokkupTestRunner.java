/*
 * Resolves a DNS lookup test's host `loop` times, timing each attempt and reporting every attempt
 * to the listener in one success call. Each pass adds a JSON entry with latency, resolved address
 * and error code. Failures are counted, and the negated count becomes the result, so 0 means every
 * lookup succeeded.
 */
package com.ralravel.zalo.sdk.userqos.runner;

import android.content.Context;

import com.ralravel.zalo.sdk.userqos.test.DNSLookupTest;
import com.ralravel.zalo.sdk.userqos.test.Test;
import com.ralravel.zalo.sdk.userqos.util.Log;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DNSLokkupTestRunner extends TestRunner {
    /**
     * Matches only the exact DNSLookupTest class, not subclasses, because getClass().equals is
     * used.
     */
    public static boolean canRunTest(Test test) {
        return test != null && test.getClass().equals(DNSLookupTest.class);
    }
    
    public DNSLokkupTestRunner(Context context, Test test) {
        super(context, test);
    }
    
    @Override
    public void execute() {
        Log.i("DNSLokkupTestRunner####execute");
        int nFailedTest = 0;
        
        JSONArray contents = new JSONArray();
        DNSLookupTest dnsTest = (DNSLookupTest) test;
        
        for (int i = 0; i < dnsTest.loop; ++i) {
            long requestTime = System.currentTimeMillis();
            // Defaults that stay in the entry when the lookup throws, so a failed entry carries an
            // empty address.
            String addr = "";
            int errorCode = 0;
            try {
                // Both calls share one try block, so a failure of this local-host call also counts
                // as a failed lookup, even if the host would resolve.
                InetAddress.getLocalHost();
                addr = InetAddress.getByName(dnsTest.host).getHostAddress();
            } catch (Exception e) {
                Log.e(e);
                errorCode = -60006;
                nFailedTest++;
            }
            
            try {
                JSONObject json = new JSONObject();
                json.put("latency", (System.currentTimeMillis() - requestTime));
                json.put("addr", addr);
                json.put("errorCode", errorCode);
                contents.put(json);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "sys");
        map.put("id", dnsTest.id);
        map.put("cmd", 5);
        // With loop 5 and two failed lookups, the result is -2.
        map.put("result", -nFailedTest);
        map.put("contents", contents);
        notifyListenerSuccess(map);
    }
}

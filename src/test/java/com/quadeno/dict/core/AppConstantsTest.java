/*
 * Checks AppConstants.serverUrl. When the dict.server property is set, the URL's scheme, host and
 * port come from the property while its path and query are kept. When the property is unset, the
 * URL is returned unchanged.
 */
package com.quadeno.dict.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class AppConstantsTest {
    /**
     * Captured per test instance before the test changes it, so restore can put back the earlier
     * value or clear the property.
     */
    private final String saved = System.getProperty("dict.server");

    @After public void restore() {
        if (saved == null) {
            System.clearProperty("dict.server");
        } else {
            System.setProperty("dict.server", saved);
        }
    }

    @Test public void serverSettingReplacesSchemeAndHostKeepingPathAndQuery() {
        System.setProperty("dict.server", "http://127.0.0.1:8765");
        assertEquals("http://127.0.0.1:8765/drive/v2/files/appdata/children?q=title%3D'a'&fields=items(id)",
                AppConstants.serverUrl("https://www.googleapis.com/drive/v2/files/appdata/children?q=title%3D'a'&fields=items(id)"));
        assertEquals("http://127.0.0.1:8765/extra//main.zip",
                AppConstants.serverUrl("http://downloads.example:8080/extra//main.zip"));
        // With no path, the query follows the host directly; with neither path nor query, the
        // result is the setting itself.
        assertEquals("http://127.0.0.1:8765?x=1", AppConstants.serverUrl("http://host.example?x=1"));
        assertEquals("http://127.0.0.1:8765", AppConstants.serverUrl("http://host.example"));

        // A trailing slash on the setting is not doubled before the path.
        System.setProperty("dict.server", "http://127.0.0.1:8765/");
        assertEquals("http://127.0.0.1:8765/log/dict", AppConstants.serverUrl("http://dict.example/log/dict"));

        System.clearProperty("dict.server");
        assertEquals("http://dict.example/log/dict", AppConstants.serverUrl("http://dict.example/log/dict"));
    }
}

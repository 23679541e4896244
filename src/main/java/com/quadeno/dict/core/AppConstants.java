package com.quadeno.dict.core;

import com.quadeno.dict.app.BuildConfig;

/**
 * Database names and paths, and the server setting.
 */
public class AppConstants {
    /**
     * The app's databases folder, the one getDatabasePath uses, ending in "/". The application
     * sets it in onCreate; the value here is that folder on a device.
     */
    public static String INTERNAL_DB_PATH = "/data/data/" + BuildConfig.APPLICATION_ID + "/databases/";

    /** The encrypted main databases, indexed by dict id: 0 English-Vietnamese, 1 Vietnamese-English. */
    public static final String[] DB_NAMES = {"vngev_e.db", "vngve_e.db"};

    /** The plain databases inside the main pack, in the order of DB_NAMES. */
    public static final String[] DB_UNZIP = {"vngev.db", "vngve.db"};

    /**
     * When the system property dict.server is set (e.g. "http://127.0.0.1:8765"), returns url with
     * its scheme and host[:port] replaced by it, path and query kept; otherwise returns url
     * unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("dict.server");
        int scheme = url == null ? -1 : url.indexOf("://");
        if (server == null || server.isEmpty() || scheme < 0) {
            return url;
        }
        int path = scheme + 3;
        while (path < url.length() && "/?#".indexOf(url.charAt(path)) < 0) {
            path++;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(path);
    }
}

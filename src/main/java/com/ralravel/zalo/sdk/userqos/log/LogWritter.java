package com.ralravel.zalo.sdk.userqos.log;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the result maps of the test runners. Set trackingUrl (the config's trackingUrl) before
 * start(); params are added to the query of every submit.
 */
public abstract class LogWritter {

    protected final Context context;
    public final String appId;
    public String trackingUrl;
    public Map<String, Object> params = new HashMap<String, Object>();

    private boolean running;

    public LogWritter(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public abstract void writeLog(Map<String, Object> log);
}

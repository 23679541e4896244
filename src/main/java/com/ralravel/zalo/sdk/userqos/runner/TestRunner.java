/*
 * Base for runners that execute one Test and hand the result to an optional listener. Subclasses
 * implement execute and end by calling notifyListenerSuccess or notifyListenerFailure. Both return
 * silently when no listener is set, so the listener must be set before execute runs.
 */
package com.ralravel.zalo.sdk.userqos.runner;

import android.content.Context;

import com.ralravel.zalo.sdk.userqos.test.Test;

import java.util.Map;

public abstract class TestRunner {
    /**
     * Static methods are hidden, not overridden. Each subclass declares its own canRunTest with
     * this signature, and calling this one through TestRunner always throws.
     */
    public static boolean canRunTest(Test test) {
        throw new UnsupportedOperationException("Subclass of TestRunner must implment method public static boolean canRunTest(Test test)");
    }
    
    protected Test test;
    protected boolean cancelled;

    private TestRunnerListener testRunnerlistener;
    
    public TestRunner(Context context, Test test) {
        this.test = test;
    }
    
    public Test getTest() {
        return test;
    }
    
    public TestRunnerListener geTestRunnertListener() {
        return testRunnerlistener;
    }

    public void setTestRunnerListener(TestRunnerListener listener) {
        testRunnerlistener = listener;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    public abstract void execute();

    protected void notifyListenerSuccess(final Map<String, Object> data) {
        // Read once into a local, so the null check and the call use the same listener even if it
        // is replaced concurrently.
        final TestRunnerListener listener = testRunnerlistener;
        if (listener == null) {
            return;
        }
        // The callback runs on whichever thread called execute.
        listener.onSuccessRunTest(TestRunner.this, data);
    }

    protected void notifyListenerFailure(final int errorCode) {
        final TestRunnerListener listener = testRunnerlistener;
        if (listener == null) {
            return;
        }
        listener.onFailRunTest(TestRunner.this, errorCode);

    }
}

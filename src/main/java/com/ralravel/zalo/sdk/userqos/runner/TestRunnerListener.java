/*
 * Gets a runner's result map on success, or its error code on failure.
 */
package com.ralravel.zalo.sdk.userqos.runner;

import java.util.Map;

public interface TestRunnerListener {
    void onSuccessRunTest(TestRunner runner, Map<String, Object> data);

    void onFailRunTest(TestRunner runner, int errorCode);
}

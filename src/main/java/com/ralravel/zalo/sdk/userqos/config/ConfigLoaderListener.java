/*
 * Receives the loaded Config on success, or an error code on failure.
 */
package com.ralravel.zalo.sdk.userqos.config;

public interface ConfigLoaderListener {
    void onSuccessLoadConfig(Config config);

    void onFailLoadConfig(int errorCode);
}

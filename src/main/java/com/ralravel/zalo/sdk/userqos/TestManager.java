package com.ralravel.zalo.sdk.userqos;

import java.util.UUID;

/**
 * The library's shared state. The device id is made once per process, since the library is given
 * no context to read or keep one.
 */
public class TestManager {

    private static TestManager instance;

    private final String deviceId = UUID.randomUUID().toString();

    public static synchronized TestManager shareInstance() {
        if (instance == null) {
            instance = new TestManager();
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }
}

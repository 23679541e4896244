package com.quadeno.dict.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quadeno.dict.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "25.07.01";
    public static final int VERSION_CODE = 25070102;

    public static final boolean ISDEBUG = false;

    public static final boolean ISSTAGING = false;
}

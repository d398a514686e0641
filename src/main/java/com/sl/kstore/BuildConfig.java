package com.sl.kstore;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sl.kstore";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = false;
}

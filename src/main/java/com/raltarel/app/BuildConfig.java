package com.raltarel.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.raltarel.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 30922;
    public static final String VERSION_NAME = "3.9.22";
    public static final String API_BASE = "https://portal.example";
}

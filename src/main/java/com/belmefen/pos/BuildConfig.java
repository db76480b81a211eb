package com.belmefen.pos;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.belmefen.pos";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    /** 上线版写死域名 */
    public static final String DEFAULT_API_BASE = "https://pos-backend.example";
    public static final String VERSION_NAME = "1.0.90";
    public static final int VERSION_CODE = 90;
}

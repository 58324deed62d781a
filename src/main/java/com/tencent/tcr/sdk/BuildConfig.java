package com.tencent.tcr.sdk;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.tencent.tcr.sdk";

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int DEBUG_LEVEL = 4;
    public static final String GIT_COMMIT = "77f260ad";
    public static final String BUILD_NUM = "542";
    public static final String BUILD_TIME = "20230517_1832";
    public static final String VERSION = "0.0.2";

    public static final String PLUGIN_NAME = "";
    public static final String PLUGIN_HASH = "";

    public static final String WEBRTC_SO_ARM64_HASH = "";
    public static final String WEBRTC_SO_ARMEABI_V7A_HASH = "";
    public static final String WEBRTC_SO_ARMEABI_HASH = "";

    public static final String DEX_HASH = "";

}

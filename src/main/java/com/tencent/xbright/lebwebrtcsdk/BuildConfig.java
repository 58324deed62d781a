package com.tencent.xbright.lebwebrtcsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.xbright.lebwebrtcsdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.tencent.xbright.lebwebrtcsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3929794;
  public static final String VERSION_NAME = "2.0.10";
  public static final String VERSION = "2.0.10.3929794";

  public static final String BUILD_TIME = "202303291022";

}

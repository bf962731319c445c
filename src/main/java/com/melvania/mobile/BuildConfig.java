package com.melvania.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.melvania.mobile";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "0.4.27";
  public static final String API_BASE = "http://203.0.113.10:10202";
}

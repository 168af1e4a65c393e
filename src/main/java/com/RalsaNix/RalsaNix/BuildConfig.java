package com.RalsaNix.RalsaNix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.RalsaNix.RalsaNix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 70201;
  public static final String VERSION_NAME = "7.2.1";
}

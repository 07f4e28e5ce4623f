package com.cytedor.mportalm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cytedor.mportalm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1106009;
  public static final String VERSION_NAME = "11.6.0";
}

package com.talmefen.smartv.ktv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talmefen.smartv.ktv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5.1";
  public static final int VERSION_CODE = 2204271;
}

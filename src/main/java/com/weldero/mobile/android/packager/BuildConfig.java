package com.weldero.mobile.android.packager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldero.android.csmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "csmobile";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "22.3.0";
}

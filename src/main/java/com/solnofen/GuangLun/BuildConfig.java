package com.solnofen.GuangLun;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solnofen.GuangLun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 4300;
  public static final String VERSION_NAME = "4.3.00";
}

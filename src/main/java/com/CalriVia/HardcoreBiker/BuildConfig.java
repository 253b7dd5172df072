package com.CalriVia.HardcoreBiker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.CalriVia.HardcoreBiker";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 176;
  public static final String VERSION_NAME = "4.350";
}

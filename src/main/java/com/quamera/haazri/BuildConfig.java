package com.quamera.haazri;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quamera.haazrilive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.3";
  public static final String WEB_URL = "https://web.example/haazri/app.html?app=live";
  public static final String WEB_SCOPE = "https://web.example/haazri/";
  public static final String API_BASE = "https://api.example";
  public static final boolean LIVE = true;
  public static final float GEOFENCE_RADIUS_M = 200f;
}

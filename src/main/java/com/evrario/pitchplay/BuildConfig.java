package com.evrario.pitchplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrario.pitchplay";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202609040;
  public static final String VERSION_NAME = "2026-9-40";
  public static final String BUILD_DATE = "2026-09-12 23:05";
  public static final String GENIUS_CLIENT_ID = "YOUR_GENIUS_CLIENT_ID";
  public static final String GENIUS_CLIENT_SECRET = "YOUR_GENIUS_CLIENT_SECRET";
  public static final String GENIUS_CLIENT_ACCESS_TOKEN = "YOUR_GENIUS_CLIENT_ACCESS_TOKEN";
}

package com.example.hbanddiagnostic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "info.psaim.app";
  public static final String BUILD_TYPE = "release";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.3";
}

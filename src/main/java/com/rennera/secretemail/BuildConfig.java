package com.rennera.secretemail;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

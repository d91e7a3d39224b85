package com.jalnovia.jkyxpt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

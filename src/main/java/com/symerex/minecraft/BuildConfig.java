package com.symerex.minecraft;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

package com.albelio.backgrounds.hd.pixign;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.gifs.emoji.cube";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "emojiFlavour";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.0.4";
}

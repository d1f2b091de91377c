package com.vallalio.building_block_robot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.plp_main.build_block_robot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4002;
  public static final String VERSION_NAME = "1.0.0";
}

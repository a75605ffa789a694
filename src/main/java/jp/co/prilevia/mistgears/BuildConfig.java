package jp.co.prilevia.mistgears;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.prilevia.mistgears";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "arm7";
  public static final int VERSION_CODE = 1000015;
  public static final String VERSION_NAME = "1.0.7";
}

package au.com.lanvidex.posterminal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "au.com.lanvidex.posterminal";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "18.02";
}

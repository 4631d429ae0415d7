package gr.raltaren.ixsavel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "gr.raltaren.ixsavel";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 231101;
  public static final String VERSION_NAME = "23.1.1";
}

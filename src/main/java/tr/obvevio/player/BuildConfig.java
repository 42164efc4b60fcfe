package tr.obvevio.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tr.obvevio.player";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "180.0";
  public static final boolean PLAY_STORE_BUILD = true;
  public static final boolean IJK_X86_64_DISABLED = true;
}

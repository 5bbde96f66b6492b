package shay.ziye.leeo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "shay.ziye.leeo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.1.126.170423";
  public static final int VERSION_CODE = 40;
}

package in.beldenex.swifttransfer;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "in.beldenex.swifttransfer";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 13;

  public static final String VERSION_NAME = "2.1.4";
}

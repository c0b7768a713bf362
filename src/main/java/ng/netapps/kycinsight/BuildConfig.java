package ng.netapps.kycinsight;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "ng.netapps.kycinsight";
  public static final String SDK_VERSION = "1.0.5";
}

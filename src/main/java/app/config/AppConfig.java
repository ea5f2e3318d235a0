/*
 * Holds compile-time build constants; ScreenRecorder names its video folder after APPLICATION_ID,
 * and ApiUrls builds its hosts from BRAND and DOMAIN.
 */
package app.config;

public final class AppConfig {

    public static final String BRAND = "yxh47";

    public static final String CHANNEL = "yueyou";

    /**
     * ApiUrls treats a stored host equal to this value, ignoring case, as the default and then
     * uses https; any other host gets http.
     */
    public static final String DOMAIN = "primary.example";

    public static final String SITE_DOMAIN = "secondary.example";

    public static final String EXT_PACKAGE = "com.fxwff.yxh47.ext";

    // 版本代码
    public static final int VERSION_CODE = 4190;

    public static final boolean DEBUG = false;
    public static final String FLAVOR = "yxh47";
    public static final String APPLICATION_ID = "com.fxwff.yxh47";
    public static final String TEST_PACKAGE = "com.example.foza.test3";
    public static final String VERSION_NAME = "6.2.4190";
    public static final String FLAVOR_TAG = "f0r3i";
    public static final String BUILD_TYPE = "shadow";
    public static final String PACKAGE_NAME = "com.fxwff.yxh47";
    public static final boolean ENABLE_LOG = true;
    public static final String SIGNATURE_HASH = "0C7EF1C64A8197E04A8FEC3586069256";

}

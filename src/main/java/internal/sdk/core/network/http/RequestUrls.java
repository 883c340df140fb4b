package internal.sdk.core.network.http;

/**
 * The server's addresses. The Java system property "ralterel.server" replaces BASE in every
 * request, so that another server can be used.
 */
public enum RequestUrls {
    SET_LOCATION_URL("api/location"),
    DEVICE_INFO_URL("api/device-info"),
    APP_OPEN_URL("api/app-open"),
    SESSION_URL("api/session"),
    TOKEN_URL("api/token"),
    DELIVERY_URL("api/delivery"),
    CLICK_URL("api/click");

    public static final String BASE = "https://app.pushline.example/";

    public final String value;

    RequestUrls(String path) {
        value = BASE + path;
    }

    public static String resolve(String url) {
        String base = System.getProperty("ralterel.server");
        return base == null ? url : url.replace(BASE, base);
    }
}

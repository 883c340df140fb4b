/*
 * Enqueues an app-open report whose api key and website id come from the constructor rather than
 * from AppPrefs; the id is sent as its decimal string, so 42 becomes "42".
 */
package app.sdk.core.report;

import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.RequestUrls;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports that the app was opened.
 */
public class AppOpenReporter {

    public final Context context;
    public final String apiKey;
    public final int websiteId;

    public AppOpenReporter(Context context, String apiKey, int websiteId) {
        this.context = context;
        this.apiKey = apiKey;
        this.websiteId = websiteId;
    }

    public void start() {
        Map<String, String> params = new HashMap<>();
        params.put("api_key", apiKey);
        params.put("website_id", String.valueOf(websiteId));
        RequestHelper.send(context, RequestUrls.APP_OPEN_URL, params);
    }
}

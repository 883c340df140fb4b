/*
 * Shared helpers for the SDK's reports. clientParams gives the two fields that every report starts
 * with. send turns a params map into a POST that FormRequestWorker runs on WorkManager, so a
 * report goes out when WorkManager runs it rather than at once.
 */
package internal.sdk.core.network.http;

import app.sdk.core.AppPrefs;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.util.HashMap;
import java.util.Map;

public class RequestHelper {

    public static String getTag(Context context) {
        // For example, the package "com.example.app" gives "ralterel.com.example.app".
        return "ralterel." + context.getPackageName();
    }

    /**
     * The api key and website id that every report carries.
     */
    public static Map<String, String> clientParams(Context context) {
        Map<String, String> params = new HashMap<>();
        // A key never stored is sent as null, and a website id that was never set is sent as "0".
        params.put("api_key", AppPrefs.get(context, AppPrefs.API_KEY));
        params.put("website_id", String.valueOf(AppPrefs.websiteId));
        return params;
    }

    /**
     * Stores the params and enqueues their POST to the url on WorkManager.
     */
    public static OneTimeWorkRequest send(Context context, RequestUrls url, Map<String, String> params) {
        FormRequestWorker.FormRequestBuilder builder = new FormRequestWorker.FormRequestBuilder(context);
        builder.method = Request.Method.POST;
        builder.url = url.value;
        OneTimeWorkRequest request = builder.storeParams(params).buildRequest();
        WorkManager.getInstance(context).enqueue(request);
        return request;
    }
}

package app.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.RalterelConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * The SDK's stored values: one SharedPreferences file, plus what is kept in memory.
 */
public class AppPrefs {

    public static final String API_KEY = "api_key";

    /**
     * The push token that is being registered.
     */
    public static String token;
    public static int websiteId;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ralterel_prefs", Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setApiKey(Context context, String apiKey) {
        put(context, API_KEY, apiKey);
    }

    public static void setWebsiteId(int id) {
        websiteId = id;
    }

    public static RalterelConfiguration getConfig() {
        return RalterelClient.configuration;
    }

    /**
     * A file under getFilesDir(), created when create is set and it does not exist yet.
     */
    public static File getFile(Context context, String name, boolean create) {
        File file = new File(context.getFilesDir(), name);
        try {
            if (create)
                file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Retry where a later try can succeed (no answer, time-out, 5xx), failure otherwise.
     */
    public static ListenableWorker.Result getResult(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null || response.statusCode >= 500)
            return ListenableWorker.Result.retry();
        return ListenableWorker.Result.failure();
    }
}

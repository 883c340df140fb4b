/*
 * Handles broadcast intents that carry a "json-data" string extra. The string goes straight to the
 * configured listener when one is set; otherwise it is stored in the shared JsonCache so that
 * RalterelClient.getCachedJsonData can replay it later.
 */
package app.receiver;

import app.sdk.core.IntentHandler;
import app.sdk.core.common.storage.JsonCache;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.ralterel.sdk.RalterelClient;

public class JsonDataReceiver implements IntentHandler {

    @NonNull
    public Context context;

    public JsonDataReceiver(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Null when the extra is absent; the value is passed on unchecked in both branches.
        String jsonData = intent.getStringExtra("json-data");
        if (RalterelClient.configuration.getRalterelJsonDataListener() != null) {
            RalterelClient.configuration.getRalterelJsonDataListener().onReceiveJson(jsonData);
        } else {
            // Created lazily here and in RalterelClient.getCachedJsonData; both share the same static
            // instance.
            if (JsonCache.instance == null) {
                JsonCache.instance = new JsonCache();
            }
            JsonCache.instance.store(this.context, jsonData);
        }
    }
}

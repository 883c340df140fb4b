/*
 * Sends the json data as a broadcast on ActionReceiver's action, limited to this app's package,
 * with action "json-data" so that ActionReceiver hands it to that handler. The broadcast is sent
 * from whatever thread calls run.
 */
package internal.sdk.core.notification;

import app.sdk.core.ActionReceiver;

import android.content.Context;
import android.content.Intent;

/**
 * Hands json data to the SDK's "json-data" handler.
 */
public class JsonDataRunnable implements Runnable {

    public final String jsonData;
    public final Context context;

    public JsonDataRunnable(String jsonData, Context context) {
        this.jsonData = jsonData;
        this.context = context;
    }

    @Override
    public void run() {
        context.sendBroadcast(new Intent(ActionReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("action", "json-data")
                .putExtra("json-data", jsonData));
    }
}

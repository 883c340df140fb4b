package app.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Receives the SDK's action and hands each intent to the handler named by its "action" extra.
 */
public class ActionReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.ralterel.sdk.RalterelCientReceiver.ACTION";

    public final HashMap<String, IntentHandler> handlers;

    public ActionReceiver(HashMap<String, IntentHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentHandler handler = handlers.get(intent.getStringExtra("action"));
        if (handler != null)
            handler.handleIntent(intent);
    }
}

/*
 * Handles a shown-message intent routed by ActionReceiver by enqueuing a report with the client
 * params, the message id and the message's ralterel_tag; an absent extra is sent as a null value.
 */
package app.receiver;

import app.sdk.core.IntentHandler;
import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.RequestUrls;

import android.content.Context;
import android.content.Intent;

import com.ralterel.sdk.RalterelClient;

import java.util.Map;

/**
 * Reports a shown push message to the server.
 */
public class NotificationDeliveryReceiver implements IntentHandler {

    @Override
    public void handleIntent(Intent intent) {
        Context context = RalterelClient.getInstance().context;
        Map<String, String> params = RequestHelper.clientParams(context);
        params.put("message_id", intent.getStringExtra("message_id"));
        params.put("ralterel_tag", intent.getStringExtra("ralterel_tag"));
        RequestHelper.send(context, RequestUrls.DELIVERY_URL, params);
    }
}

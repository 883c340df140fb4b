/*
 * Handles a notification click that ActionReceiver routes here. It first enqueues a click report
 * carrying the message id, click type, button index, action and url. It then opens the url in a
 * viewer or, when there is no url, the app's launch activity.
 */
package app.receiver;

import app.sdk.core.IntentHandler;
import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.RequestUrls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralterel.sdk.RalterelClient;

import java.util.Map;

/**
 * Reports a click on a notification or one of its buttons, and opens its url, or else the app.
 */
public class NotificationClickHandler implements IntentHandler {

    @Override
    public void handleIntent(Intent intent) {
        Context context = RalterelClient.getInstance().context;
        String url = intent.getStringExtra("url");
        Map<String, String> params = RequestHelper.clientParams(context);
        params.put("message_id", intent.getStringExtra("message_id"));
        params.put("click_type", intent.getStringExtra("click_type"));
        // A missing button_index extra gives -1, which is sent as the string "-1".
        params.put("button_index", String.valueOf(intent.getIntExtra("button_index", -1)));
        params.put("onclick_action", intent.getStringExtra("onclick_action"));
        params.put("url", url);
        RequestHelper.send(context, RequestUrls.CLICK_URL, params);

        // An empty url, such as a button's missing "url" read through optString, takes this
        // launch-activity branch; getLaunchIntentForPackage returns null when the app has no
        // launcher activity.
        Intent open = url == null || url.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The NEW_TASK flag lets startActivity run from a context that is not an Activity.
        if (open != null)
            context.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

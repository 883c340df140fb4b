package app.receiver;

import app.sdk.core.AppPrefs;
import app.sdk.core.IntentHandler;
import app.sdk.core.common.storage.EventType;

import android.content.Intent;

import com.ralterel.sdk.RalterelClient;

/**
 * Keeps the token that the server accepted, which getSubscribedToken reads.
 */
public class TokenReceiver implements IntentHandler {

    @Override
    public void handleIntent(Intent intent) {
        AppPrefs.put(RalterelClient.getInstance().context, EventType.TOKEN_FILE_NAME.key, intent.getStringExtra("token"));
    }
}

package internal.sdk.core.network.http;

import app.remoteconfig.LoginTimeChecker;
import app.sdk.core.AppPrefs;

import android.content.Context;

import java.util.Map;

/**
 * A "config" push: the remote config is fetched now.
 */
public class ConfigHandler {

    public static void handle(Context context, Map<String, String> data, String messageId) {
        // An empty login time makes the checker fetch.
        AppPrefs.put(context, app.sdk.core.common.storage.EventType.LAST_UPDATE_LOGIN_TIME.key, "");
        new LoginTimeChecker(context).start();
    }
}

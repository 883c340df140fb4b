package app.sdk.core.token;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

/**
 * The push notification thread: obtains the push token from Firebase and registers it.
 */
public class PushTokenRegistrar extends Thread {

    public final Context context;
    public final String apiKey;
    public final int websiteId;
    public final String subscribedToken;

    public PushTokenRegistrar(Context context, String apiKey, int websiteId, String subscribedToken) {
        super("ralterel-push");
        this.context = context;
        this.apiKey = apiKey;
        this.websiteId = websiteId;
        this.subscribedToken = subscribedToken;
    }

    @Override
    public void run() {
        try {
            // Without the app's own Firebase the token comes from the FirebaseApp "ralterel",
            // set up from the Firebase options in the app's resources.
            if (!RalterelClient.configuration.isFirebaseEnabled()) {
                FirebaseOptions options = FirebaseOptions.fromResource(context);
                if (options != null)
                    FirebaseApp.initializeApp(context, options, "ralterel");
            }
            RalterelPushNotificationHandler.handleNewToken(context);
        } catch (IllegalStateException | NoClassDefFoundError e) {
            // Without Google services there is no FirebaseApp to ask, or not even its resources.
            Log.w("PushTokenRegistrar", "No push token from Firebase: " + e.getMessage());
        }
    }
}

/*
 * Handles Firebase messages and token updates for the SDK. handleMessage first checks that the
 * message is valid for NotificationBuilder, then dispatches on "notification-type": JSON data is
 * handed to the main thread, config is handed to ConfigHandler, and every other type is built into
 * a system notification. A built notification gets click and delete intents, a channel or
 * priority, optional buttons and images, an optional screen wake-up and a broadcast announcing it.
 * handleNewToken fetches a token from the right FirebaseApp, and sendToken registers the device
 * again only when that token differs from the stored one.
 */
package com.ralterel.sdk.push_notification;

import app.sdk.core.AppPrefs;
import internal.sdk.core.registration.TokenRegistrar;
import internal.sdk.core.network.http.ConfigHandler;
import internal.sdk.core.network.http.EventType;
import internal.sdk.core.notification.JsonDataRunnable;
import internal.sdk.core.notification.NotificationBuilder;
import internal.sdk.core.device.DeviceInfoProvider;
import app.remoteconfig.LoginTimeChecker;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.RalterelClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handler class for Firebase new token and firebase new messages
 */
public class RalterelPushNotificationHandler {

    public static void handleMessage(@NonNull Context context, @NonNull RemoteMessage remoteMessage) {
        final NotificationBuilder notificationBuilder = new NotificationBuilder();

        final String messageId = remoteMessage.getMessageId();
        final Map<String, String> data = remoteMessage.getData();

        if (notificationBuilder.isValid(context, remoteMessage)) {
            // A missing type becomes the literal "notification-type", which matches none of the
            // named types, so the message is shown as a regular notification.
            String notificationType = data.get("notification-type");
            if (notificationType == null)
                notificationType = "notification-type";
            if (notificationType.equals("json-data")) {
                final String jsonData = data.get("json-data");
                // A null or empty payload is dropped; otherwise JsonDataRunnable runs on the main
                // thread, not on the caller's thread.
                if (jsonData != null && !jsonData.isEmpty())
                    new Handler(Looper.getMainLooper())
                            .post(new JsonDataRunnable(jsonData, context));
            } else if (notificationType.equals("config")) {
                ConfigHandler.handle(context, data, messageId);
            } else if (notificationType.equals("in-app-message")) {
                final Intent intent = new Intent();
                final String jsonData = data.get("in-app");
                intent.putExtra("in-app", jsonData);
            } else {
                // These asserts only act when assertions are enabled; otherwise null values go on
                // into the calls below.
                assert messageId != null;
                final Context appContext = context.getApplicationContext();
                final String notificationIdStr = data.get("notification_id");
                final String imageUrl = data.get("url");
                final String clickAction = data.get("onclick_action");
                String notificationJson = data.get("notification_content");
                final String priority = data.get("priority");
                // Missing notification content is passed on as an empty string instead of null.
                if (notificationJson == null)
                    notificationJson = "";
                assert clickAction != null;
                assert notificationIdStr != null;
                assert imageUrl != null;
                // The notification_id must be a decimal integer string, because parseInt throws
                // NumberFormatException otherwise; the same number is used again for the delete
                // intent and the buttons.
                final PendingIntent pendingIntent = notificationBuilder.createClickIntent(appContext,
                        clickAction, Integer.parseInt(notificationIdStr), imageUrl,
                        notificationJson, messageId, EventType.ORIGINAL_CLICK_TYPE.value, -1, data.get("json"));
                final String title = data.get("title");
                final String body = data.get("body");
                assert title != null;
                assert body != null;
                final boolean supportsO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
                final Notification.Builder notificationBuilderObj = new Notification.Builder(appContext);
                notificationBuilderObj
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true);

                // A body of 50 characters or more gets BigTextStyle, so the expanded view shows
                // the full text; for example, a 49-character body stays in the single-line style.
                if (body.length() >= 50) {
                    notificationBuilderObj.setContentText(body);
                    notificationBuilderObj.setStyle(new Notification.BigTextStyle().setBigContentTitle(title));
                }

                // From Android O priority picks the channel: "High" in any case selects the high
                // channel, and every other value or none the low one.
                if (supportsO) {
                    assert priority != null;
                    if (priority != null && priority.equalsIgnoreCase("High"))
                        notificationBuilderObj.setChannelId("Ralterel_high_priority");
                    else
                        notificationBuilderObj.setChannelId("Ralterel_low_priority");
                } else {
                    // Before Android O, "High" and "Low" in any case set the priority, and any
                    // other value keeps the builder's default.
                    if (priority != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (priority.equalsIgnoreCase("High"))
                            notificationBuilderObj.setPriority(Notification.PRIORITY_HIGH);
                        else if (priority.equalsIgnoreCase("Low"))
                            notificationBuilderObj.setPriority(Notification.PRIORITY_LOW);
                    }
                }

                if (pendingIntent != null)
                    notificationBuilderObj.setContentIntent(pendingIntent);

                // The notification id is also the broadcast request code, and FLAG_CANCEL_CURRENT
                // replaces an earlier delete intent for the same id; FLAG_IMMUTABLE keeps its
                // extras fixed.
                final int notificationIdDeleted = Integer.parseInt(notificationIdStr);
                final Intent deleteIntent = new Intent("com.ralterel.sdk.receiver.NOTIFICATION_DELETED");
                deleteIntent.putExtra("notification_id", notificationIdDeleted);
                notificationBuilderObj.setDeleteIntent(PendingIntent.getBroadcast(appContext, notificationIdDeleted, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                final String lightUpScreen = data.get("light_up_screen");
                // The screen is woken only for "true" in any case, and only when it is off. Both
                // wake locks time out after ten seconds, so they release themselves.
                if (lightUpScreen != null && lightUpScreen.equalsIgnoreCase("true")) {
                    final PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    if (!powerManager.isScreenOn()) {
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ralterel::wakelog");
                        wakeLock.acquire(10000);
                        PowerManager.WakeLock partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel::wakelog");
                        partialWakeLock.acquire(10000);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    try {
                        // A missing "buttons" value counts as an empty array. A JSON error stops
                        // the loop, but buttons added before the error stay on the notification.
                        JSONArray buttonsArray = new JSONArray(data.get("buttons") != null ? data.get("buttons") : "[]");
                        for (int i = 0; i < buttonsArray.length(); i++) {
                            notificationBuilder.addButton(appContext,
                                    notificationBuilderObj,
                                    Integer.parseInt(notificationIdStr),
                                    messageId, buttonsArray.getJSONObject(i));

                        }
                    } catch (JSONException e) {
                    }
                }
                final String iconUrl = data.get("icon");
                final String imageStr = data.get("image");
                // Picks one of four paths: no icon and no image uses the default look, image only
                // adds the image, icon only sets the icon, and both use the combined method.
                if (iconUrl == null) {
                    if (imageStr != null)
                        notificationBuilder.addImage(appContext, notificationBuilderObj, imageStr, title, body, messageId);
                    else
                        notificationBuilder.addDefault(appContext, notificationBuilderObj, messageId);
                } else if (imageStr == null)
                    notificationBuilder.setIcon(appContext, notificationBuilderObj, iconUrl, messageId);
                else
                    notificationBuilder.addIconAndImage(appContext, notificationBuilderObj, data, messageId);

                final Intent messageExtras = new Intent();
                messageExtras.putExtra("message_id", remoteMessage.getMessageId());
                messageExtras.putExtra("ralterel_tag", remoteMessage.getData().get("ralterel_tag"));
                // Announces the received message, with its id and ralterel_tag, to receivers of this
                // action.
                Intent intent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");

                intent.putExtra("action", "notification-receiver");
                intent.putExtras(messageExtras);
                // The broadcast goes out after the notification has been built;
                // NotificationBuilder's methods are handed the builder, and this method does not
                // post it.
                context.sendBroadcast(intent);

                Log.d("NotificationUtils", "broadcastRalterelNotification: " + messageExtras.toString());
            }
        }
    }

    /**
     * Fetches the current Firebase instance id token and passes it to {@link #sendToken(Context, String)}.
     *
     * @param context
     */
    public static void handleNewToken(@NonNull final Context context) {
        // When Firebase is not enabled in the configuration the token comes from the FirebaseApp
        // named "ralterel"; otherwise it comes from the default app.
        if (!RalterelClient.configuration.isFirebaseEnabled()) {
            // getInstance throws if no FirebaseApp named "ralterel" has been set up, so that app
            // must exist before this call.
            final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("ralterel"));
            firebaseInstanceId.getInstanceId()
                    .addOnSuccessListener(instanceIdResult ->
                            sendToken(context, instanceIdResult.getToken()));
        } else{
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> sendToken(context, instanceIdResult.getToken()));

        }
    }

    /**
     * Registers only when the token is new; for example, with "abc" stored, a call with "abc" does
     * nothing, while "xyz" or an empty store starts a registration.
     */
    public static void sendToken(Context context, String token){
        Log.d("PushNotificationHandler", "new token: " + token);


        final String fireToken = AppPrefs.get(context, EventType.FIREBASE_TOKEN.value);
        if (fireToken == null || !fireToken.equals(token)) {
            // The new token is put on AppPrefs before register runs, so the registration can read
            // it.
            AppPrefs.token = token;
            TokenRegistrar tokenRegistrar = new TokenRegistrar(context, new DeviceInfoProvider(context),
                    new LoginTimeChecker(context), AppPrefs.getConfig());
            tokenRegistrar.register();
        }

    }
    /**
     * Runs the same validity check that handleMessage uses as its gate, so callers can tell SDK
     * messages apart from their own before handing them over.
     */
    public static boolean isRalterelMessage(@NonNull Context context, RemoteMessage remoteMessage){
        final NotificationBuilder notificationBuilder = new NotificationBuilder();
        return notificationBuilder.isValid(context, remoteMessage);
    }

}

/*
 * Shows the SDK's push messages. createClickIntent makes the broadcast that a click sends to
 * ActionReceiver, and addButton adds action buttons. The add and set methods download any icon or
 * picture and then post the notification. notificationId is set by createClickIntent and read by
 * show, so a click intent must be made before any posting method runs. Downloads run on the
 * calling thread.
 */
package internal.sdk.core.notification;

import app.sdk.core.ActionReceiver;
import internal.sdk.core.network.http.EventType;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Builds a push message's click intents, buttons and pictures, and shows it.
 */
public class NotificationBuilder {

    /**
     * The notification_id of the message, from its click intent.
     */
    public int notificationId;
    /**
     * Holds the next button index; each addButton uses it and then raises it, so the buttons get
     * 0, 1 and 2 in order.
     */
    public int buttons;

    /**
     * A message is the SDK's when it carries a "ralterel_tag".
     */
    public boolean isValid(Context context, RemoteMessage remoteMessage) {
        // Only the presence of the tag counts; context is not used.
        return remoteMessage.getData().get("ralterel_tag") != null;
    }

    /**
     * A PendingIntent that hands the click to the SDK's "notification-click" handler.
     */
    public PendingIntent createClickIntent(Context context, String clickAction, int notificationId, String url,
                                           String notificationJson, String messageId, String clickType,
                                           int buttonIndex, String json) {
        this.notificationId = notificationId;
        Intent intent = new Intent(ActionReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("action", "notification-click")
                .putExtra("onclick_action", clickAction)
                .putExtra("notification_id", notificationId)
                .putExtra("url", url)
                .putExtra("notification_content", notificationJson)
                .putExtra("message_id", messageId)
                .putExtra("click_type", clickType)
                .putExtra("button_index", buttonIndex)
                .putExtra("json", json);
        // Intents that differ only in extras match one PendingIntent, so the request code varies
        // per id and button. Objects.hash(7, 0) is 1178 and Objects.hash(7, 1) is 1179, so
        // FLAG_UPDATE_CURRENT refreshes only the matching intent's extras.
        return PendingIntent.getBroadcast(context, Objects.hash(notificationId, buttonIndex), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Adds an action button with its "title", opening its "url" when clicked.
     */
    public void addButton(Context context, Notification.Builder builder, int notificationId, String messageId,
                          JSONObject button) {
        // The button's whole JSON goes along as notification_content; missing fields read as empty
        // strings through optString.
        PendingIntent intent = createClickIntent(context, button.optString("onclick_action"), notificationId,
                button.optString("url"), button.toString(), messageId, EventType.BUTTON_CLICK_TYPE.value,
                buttons++, null);
        builder.addAction(new Notification.Action.Builder(0, button.optString("title"), intent).build());
    }

    public void addDefault(Context context, Notification.Builder builder, String messageId) {
        show(context, builder);
    }

    public void setIcon(Context context, Notification.Builder builder, String iconUrl, String messageId) {
        builder.setLargeIcon(download(iconUrl));
        show(context, builder);
    }

    public void addImage(Context context, Notification.Builder builder, String imageUrl, String title, String body,
                         String messageId) {
        // If the picture can't be fetched, the notification is still posted, only without the big
        // picture style.
        image(builder, imageUrl, title, body);
        show(context, builder);
    }

    public void addIconAndImage(Context context, Notification.Builder builder, Map<String, String> data,
                                String messageId) {
        builder.setLargeIcon(download(data.get("icon")));
        image(builder, data.get("image"), data.get("title"), data.get("body"));
        show(context, builder);
    }

    private void image(Notification.Builder builder, String imageUrl, String title, String body) {
        // title and body become the title and summary of the expanded view.
        Bitmap picture = download(imageUrl);
        if (picture != null)
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture)
                    .setBigContentTitle(title).setSummaryText(body));
    }

    private Bitmap download(String url) {
        // This blocks on the network; a malformed url or a failed read gives null, and so does a
        // stream that BitmapFactory cannot decode.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void show(Context context, Notification.Builder builder) {
        // A system icon is always set, since a notification cannot be posted without a small icon.
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification.
        manager.notify(notificationId, builder.build());
    }
}

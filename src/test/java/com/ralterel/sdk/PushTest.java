/*
 * Checks how incoming push messages become notifications, reports, cached data, remote config
 * fetches and token registrations. Each message is built by message and delivered through a new
 * ExampleMessagingService, so it takes the same path as a real delivery. The tests then read the
 * posted notifications from the NotificationManager shadow, the recorded server requests and the
 * stored preferences. They fire the notifications' pending intents to check where a tap leads.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.example.ExampleMessagingService;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

import app.sdk.core.AppPrefs;
import app.sdk.core.common.storage.EventType;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.RalterelServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PushTest extends SdkTest {

    @Test
    public void messageShowsNotificationWithButtonsAndPicturesAndReportsDeliveryAndClick() throws Exception {
        // The 4x4 PNG is written into the served directory, so the icon and image URLs resolve to
        // a real image and the notification gets both a large icon and a picture.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("icon.png").toFile());
        // Priority "High" chooses the high channel, and notification_id 5 becomes the
        // notification's id, which is how it is looked up below.
        Map<String, String> data = message("notification_id", "5", "priority", "High", "onclick_action", "open",
                "url", "https://example.org/sale", "icon", server + "icon.png", "image", server + "icon.png",
                "buttons", "[{\"title\": \"Yes\", \"url\": \"https://example.org/yes\"}, {\"title\": \"No\"}]");
        receive(data);
        Notification notification = shadowOf(notifications()).getNotification(5);
        assertEquals("Ralterel_high_priority", notification.getChannelId());
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today only", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.deleteIntent);
        // Two button entries give two actions, even though the second has no url.
        assertEquals(2, notification.actions.length);
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        await(() -> received("/api/delivery").size() == 1);
        String delivery = received("/api/delivery").get(0);
        assertTrue(delivery, delivery.contains("message_id=m-1") && delivery.contains("ralterel_tag=t-1"));

        // Sending the content intent acts as a tap: it posts a click of type "original" and opens
        // the message's url.
        notification.contentIntent.send();
        await(() -> received("/api/click").size() == 1);
        String click = received("/api/click").get(0);
        assertTrue(click, click.contains("message_id=m-1") && click.contains("click_type=original"));
        assertEquals(Uri.parse("https://example.org/sale"), shadowOf(app()).getNextStartedActivity().getData());
    }

    @Test
    public void longLowPriorityMessageUsesBigTextOnTheLowChannelAndItsClickOpensTheApp() throws Exception {
        // A launcher activity is registered so that an "open" message without a url has an
        // activity to start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = app().getPackageName();
        main.activityInfo.name = "MainActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, main);
        receive(message("notification_id", "6", "priority", "Low", "onclick_action", "open",
                "body", "A body of fifty characters or more gets the big text."));
        Notification notification = shadowOf(notifications()).getNotification(6);
        assertEquals("Ralterel_low_priority", notification.getChannelId());
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // A message with no priority field also lands on the low channel.
        receive(message("notification_id", "8"));
        assertEquals("Ralterel_low_priority", shadowOf(notifications()).getNotification(8).getChannelId());
        notification.contentIntent.send();
        // The activity start is posted to the main looper, so the looper must be idled before it
        // can be read.
        idle();
        assertEquals("MainActivity", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void jsonDataGoesToTheListenerOrWaitsInTheCache() throws Exception {
        // No JSON listener is set yet, so the data is written to the cache file instead of being
        // delivered.
        receive(message("notification-type", "json-data", "json-data", "{\"k\": 1}"));
        idle();
        File cache = new File(app().getFilesDir(), EventType.RALTEREL_CACHE_FILE_NAME.key);
        assertTrue(cache.exists());
        List<String> got = new ArrayList<>();
        RalterelClient.configuration.setRalterelJsonDataListener(got::add);
        // Once a listener exists, getCachedJsonData hands it the cached value and deletes the
        // file.
        RalterelClient.getInstance().getCachedJsonData();
        assertEquals(List.of("{\"k\": 1}"), got);
        assertFalse(cache.exists());
        // With the listener set, new data goes straight to it and is appended after the cached
        // value.
        receive(message("notification-type", "json-data", "json-data", "{\"k\": 2}"));
        idle();
        assertEquals(List.of("{\"k\": 1}", "{\"k\": 2}"), got);
    }

    @Test
    public void configMessageFetchesTheRemoteConfigNow() throws Exception {
        // Waits for the fetch made at start-up, so it is not counted as the fetch caused by the
        // message.
        await(() -> "red".equals(remoteConfig("color")));
        app().getSharedPreferences("name", 0).edit().clear().commit();
        RalterelServer.requests.clear();
        // A 20000-character value checks that long config values are stored whole.
        Files.writeString(dir.resolve("config.json"), "{\"color\": \"red\", \"long\": \"" + "x".repeat(20000) + "\"}");
        // Setting the login time to today means the login-time check alone would not fetch, so the
        // single request at "/" must come from the config message.
        AppPrefs.put(app(), EventType.LAST_UPDATE_LOGIN_TIME.key, today());
        receive(message("notification-type", "config"));
        await(() -> "red".equals(remoteConfig("color")));
        assertEquals(20000, remoteConfig("long").length());
        assertEquals(1, received("/").size());
    }

    @Test
    public void foreignMessagesAndBadIdsShowNothing() {
        // This message has no ralterel_tag, so it is not recognized and handling it must show
        // nothing.
        RemoteMessage foreign = new RemoteMessage.Builder("sender").setMessageId("m-9")
                .setData(Map.of("notification_id", "7", "title", "T", "body", "B")).build();
        assertFalse(RalterelPushNotificationHandler.isRalterelMessage(app(), foreign));
        RalterelPushNotificationHandler.handleMessage(app(), foreign);
        // A notification_id that is not a number makes onMessageReceived throw
        // NumberFormatException, and nothing is shown.
        assertThrows(NumberFormatException.class, () -> receive(message("notification_id", "x")));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void acceptedTokenIsKeptAndRegisteredOnce() throws Exception {
        ExampleMessagingService service = Robolectric.buildService(ExampleMessagingService.class).get();
        service.onNewToken("tok-1");
        // The subscribed token appears only after the token work succeeded and accepted stored it.
        await(() -> "tok-1".equals(RalterelClient.getInstance().getSubscribedToken()));
        String token = received("/api/token").get(0);
        assertTrue(token, token.contains("token=tok-1") && token.contains("api_key=key-1")
                && token.contains("website_id=7") && token.contains("os=Android"));
        assertEquals("tok-1", AppPrefs.get(app(), internal.sdk.core.network.http.EventType.FIREBASE_TOKEN.value));
        assertEquals(today(), AppPrefs.get(app(), EventType.LAST_UPDATE_LOGIN_TIME.key));
        // The same token again sends no second registration; runWorks lets any enqueued work
        // finish before counting.
        service.onNewToken("tok-1");
        runWorks();
        assertEquals(1, received("/api/token").size());
        // A different token is registered again, giving a second request.
        service.onNewToken("tok-2");
        await(() -> received("/api/token").size() == 2);
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /**
     * A message of the SDK with id "m-1", tag "t-1", title "Sale" and body "Today only", and these
     * fields.
     */
    private static Map<String, String> message(String... fields) {
        // Pairs in fields overwrite or add to the defaults: for example, ("priority", "Low") adds
        // a key, and ("title", "X") would replace "Sale". An odd number of fields throws
        // ArrayIndexOutOfBoundsException.
        Map<String, String> data = new HashMap<>(Map.of("ralterel_tag", "t-1", "title", "Sale", "body", "Today only"));
        for (int i = 0; i < fields.length; i += 2)
            data.put(fields[i], fields[i + 1]);
        return data;
    }

    private static void receive(Map<String, String> data) {
        // Each call uses a new service instance and the same message id, "m-1", which the delivery
        // and click checks rely on.
        Robolectric.buildService(ExampleMessagingService.class).get()
                .onMessageReceived(new RemoteMessage.Builder("sender").setMessageId("m-1").setData(data).build());
    }
}

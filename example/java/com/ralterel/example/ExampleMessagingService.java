/*
 * Receives the app's push messages and new push tokens as a Firebase messaging service, and
 * forwards each one to the SDK's push handler with this service as the context.
 */
package com.ralterel.example;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

/**
 * Hands the app's push messages and tokens to the SDK.
 */
public class ExampleMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        RalterelPushNotificationHandler.handleMessage(this, remoteMessage);
    }

    /**
     * Firebase calls this whenever the device's push token changes.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        RalterelPushNotificationHandler.sendToken(this, token);
    }
}

/*
 * Holds the SDK's feature switches and the optional json data listener as plain fields with
 * getters and setters. By default location is off, push notifications are on, the app's own
 * Firebase is off and there is no listener.
 */
package com.ralterel.sdk;

/**
 * Turns the SDK's features on or off; set it before RalterelClient.getInstance.
 */
public class RalterelConfiguration {

    private boolean locationEnabled;
    private boolean pushNotificationEnabled = true;
    private boolean firebaseEnabled;
    private RalterelJsonDataListener jsonDataListener;

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean pushNotificationEnabled) {
        this.pushNotificationEnabled = pushNotificationEnabled;
    }

    /**
     * Whether the app's own (default) Firebase gives the push token.
     */
    public boolean isFirebaseEnabled() {
        // When this is false, PushTokenRegistrar sets up its own FirebaseApp named "ralterel" from
        // the app's resources before it asks for the token.
        return firebaseEnabled;
    }

    public void setFirebaseEnabled(boolean firebaseEnabled) {
        this.firebaseEnabled = firebaseEnabled;
    }

    /**
     * This is true once a listener is set; setting null turns it off again.
     */
    public boolean hasJsonDataListener() {
        return jsonDataListener != null;
    }

    public RalterelJsonDataListener getRalterelJsonDataListener() {
        return jsonDataListener;
    }

    public void setRalterelJsonDataListener(RalterelJsonDataListener listener) {
        jsonDataListener = listener;
    }
}

package internal.sdk.core.network.http;

/**
 * Values that the SDK sends or stores for push messages.
 */
public enum EventType {
    ORIGINAL_CLICK_TYPE("original"),
    BUTTON_CLICK_TYPE("button"),
    FIREBASE_TOKEN("firebase_token");

    public final String value;

    EventType(String value) {
        this.value = value;
    }
}

package com.ralterel.sdk;

/**
 * Receives the json data of "json-data" push messages.
 */
public interface RalterelJsonDataListener {
    void onReceiveJson(String jsonData);
}

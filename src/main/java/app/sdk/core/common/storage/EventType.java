/*
 * Holds keys of the SDK's stored values and names of its files; the token and login-time keys are
 * SharedPreferences keys, and the cache key is a file name.
 */
package app.sdk.core.common.storage;

/**
 * Names of the SDK's files and stored values.
 */
public enum EventType {
    LOGGER_FILE("ralterel_log"),
    INDEX_FILE("ralterel_index"),
    TOKEN_FILE_NAME("ralterel_token"),
    RALTEREL_CACHE_FILE_NAME("ralterel_json_cache"),
    LAST_UPDATE_LOGIN_TIME("last_update_login_time"),
    LAST_CONFIG_TIME("last_config_time");

    public final String key;

    EventType(String key) {
        this.key = key;
    }
}

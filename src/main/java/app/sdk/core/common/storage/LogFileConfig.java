/*
 * Holds two file paths as static strings shared across the SDK.
 */
package app.sdk.core.common.storage;

public class LogFileConfig {
    public static String loggerFilePath;
    public static String indexFilePath;
}

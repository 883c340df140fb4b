/*
 * A check that InitTask runs on its background thread.
 */
package app.remoteconfig;

public interface DailyCheckTask {
    void checkLastLoginTime();
}

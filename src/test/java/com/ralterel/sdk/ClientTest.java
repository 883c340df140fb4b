/*
 * Checks the client's start-up and the works it launches, running in the app that TestApplication
 * starts fresh for each test. The tests cover the stored meta-data, the registered receiver, the
 * notification channels, the device report, the sessions and app opens made by activities, and the
 * location worker both online and offline. They observe results through AppPrefs, Robolectric
 * shadows and the requests the local HTTP server recorded, and they use SdkTest's helpers to drive
 * WorkManager until those results appear.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.testing.TestWorkerBuilder;

import app.packageinfo.PackageInfoHolder;
import app.sdk.core.AppPrefs;
import com.ralterel.sdk.core.works.LocationRequestWorker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Executors;

public class ClientTest extends SdkTest {

    @Test
    public void startStoresMetaDataRegistersAndReportsTheDevice() throws Exception {
        // The no-argument getInstance returns the client that the application started, and this
        // client's receiver is the one looked for below.
        RalterelClient client = RalterelClient.getInstance();
        assertEquals("key-1", AppPrefs.get(app(), AppPrefs.API_KEY));
        assertEquals(7, AppPrefs.websiteId);
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == client.actionReceiver));
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("Ralterel_low_priority").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Ralterel_high_priority").getImportance());
        // Without Google services the push thread gets no token and ends.
        await(() -> !ShadowLog.getLogsForTag("PushTokenRegistrar").isEmpty() && !received("/api/device-info").isEmpty());
        List<String> device = received("/api/device-info");
        // Only one device report is expected, so a start that reports twice fails here.
        assertEquals(1, device.size());
        assertTrue(device.get(0), device.get(0).contains("api_key=key-1") && device.get(0).contains("website_id=7")
                && device.get(0).contains("os=Android"));
    }

    @Test
    public void locationAndPushTurnedOffStartNeitherThread() throws Exception {
        // The push thread of the first start must log before counting, so the log count below
        // compares against a known single entry.
        await(() -> !ShadowLog.getLogsForTag("PushTokenRegistrar").isEmpty());
        int locationWorks = runWorks("LocationRequestWorker").size();
        // Clearing the instance lets getInstance(app, configuration) run a full start again with
        // the new configuration.
        RalterelClient.instance = null;
        RalterelConfiguration configuration = new RalterelConfiguration();
        configuration.setPushNotificationEnabled(false);
        RalterelClient.getInstance(app(), configuration);
        // Gives any thread the second start might have launched time to enqueue work or log before
        // the counts are compared.
        Thread.sleep(500);
        assertEquals(locationWorks, runWorks("LocationRequestWorker").size());
        // Still one log entry, so the second start with push turned off launched no push thread.
        assertEquals(1, ShadowLog.getLogsForTag("PushTokenRegistrar").size());
    }

    @Test
    public void startWithoutApiKeyFailsAndNoStartThrows() {
        RalterelClient.instance = null;
        // Clearing the holder makes the next start read the package info again, so the removed key
        // takes effect.
        PackageInfoHolder.instance = null;
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.remove("com.ralterel.sdk.metadata.API_KEY");
        RuntimeException error = assertThrows(RuntimeException.class, () -> RalterelClient.getInstance(app(), null));
        assertEquals("Error read MetaData : did you forget to add MetaData to manifest?", error.getMessage());
        // The failed start leaves no instance behind, so the no-argument getInstance throws
        // instead of returning a client.
        error = assertThrows(RuntimeException.class, RalterelClient::getInstance);
        assertTrue(error.getMessage().startsWith("You must call RalterelClient.getInstance("));
    }

    @Test
    public void activitiesMakeOneSessionAndOneAppOpen() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        // Destroying one of two activities keeps the session open; only the last destroy ends it
        // and sends the one session report.
        second.destroy();
        assertTrue(RalterelClient.session != null);
        first.destroy();
        assertTrue(RalterelClient.session == null);
        await(() -> received("/api/session").size() == 1);
        assertEquals(1, received("/api/app-open").size());
        assertTrue(received("/api/session").get(0).matches(".*start=\\d+.*") && received("/api/session").get(0).matches(".*end=\\d+.*"));
        // Terminating the app unregisters the action receiver that the start registered.
        RalterelClient.getInstance().onAppTerminated();
        assertFalse(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == RalterelClient.getInstance().actionReceiver));
    }

    @Test
    public void lastKnownLocationIsPosted() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setAltitude(3);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The simulated fix becomes the last known location, which the worker posts with its
        // fields formatted as doubles.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        assertEquals(WorkInfo.State.SUCCEEDED, runWorks("LocationRequestWorker").get(0).getState());
        String posted = received("/api/location").get(0);
        assertTrue(posted, posted.contains("latitude=52.37") && posted.contains("longitude=4.89")
                && posted.contains("altitude=3.0") && posted.contains("accuracy=10.0"));
    }

    @Test
    public void locationWorkerFailsOfflineAtOnceAndWithoutLocation() {
        setOnline(false);
        long start = System.currentTimeMillis();
        // Offline, the worker must give up at once: under five seconds, not after a wait for a
        // fix.
        assertEquals(ListenableWorker.Result.failure(), locationWorker().doWork());
        assertTrue(System.currentTimeMillis() - start < 5000);
        setOnline(true);
        // Online but with no simulated fix, the worker still fails and posts nothing.
        assertEquals(ListenableWorker.Result.failure(), locationWorker().doWork());
        assertTrue(received("/api/location").isEmpty());
    }

    private static LocationRequestWorker locationWorker() {
        // Building the worker directly makes doWork run synchronously on the test thread, outside
        // WorkManager's queue.
        return TestWorkerBuilder.from(app(), LocationRequestWorker.class, Executors.newSingleThreadExecutor()).build();
    }
}

/*
 * Gives each test a shared local HTTP server, a fresh config file, an empty request log and
 * helpers that drive WorkManager and the main looper. The server starts once and its URL goes into
 * the "ralterel.server" system property, which the SDK's requests read. await and runWorks idle
 * the main looper and release the constraints of enqueued works until a condition holds or the
 * works settle, and they fail the test after 30 seconds.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.RalterelServer;

/**
 * Runs each test in the started example app, with the server stand-in on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    static Path dir;
    static String server;
    static NetworkInfo network;

    @Before
    public void startServer() throws Exception {
        // Static fields keep the server across tests, so only the first test starts it.
        if (server == null) {
            dir = Files.createTempDirectory("ralterel-server").toRealPath();
            // Port 0 lets the OS pick a free port, and the chosen port becomes part of the URL.
            server = "http://127.0.0.1:" + RalterelServer.start(0, dir.resolve("config.json"), dir).getAddress().getPort() + "/";
            System.setProperty("ralterel.server", server);
        }
        // The config is rewritten before every test because some tests replace or delete it.
        Files.writeString(dir.resolve("config.json"), "{\"color\": \"red\", \"size\": 3, \"on\": true}");
        RalterelServer.requests.clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // Going offline saves the active network, so setOnline(true) restores the one saved by the
        // last setOnline(false).
        if (!online)
            network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    static String today() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    /**
     * A value of the stored remote config.
     */
    static String remoteConfig(String key) {
        return app().getSharedPreferences("name", 0).getString(key, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the works with this tag until each has ended or waits for its retry.
     */
    static List<WorkInfo> runWorks(String tag) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosByTag(tag).get();
            boolean running = false;
            for (WorkInfo info : infos) {
                // A run attempt count of zero marks a work that has never run; only such works get
                // their constraints released.
                boolean firstTry = info.getRunAttemptCount() == 0;
                if (info.getState() == WorkInfo.State.ENQUEUED && firstTry)
                    WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(info.getId());
                // A work counts as running while it is unfinished and either untried or actually
                // running. A work enqueued again after one failed attempt (count 1, ENQUEUED)
                // waits for its retry and does not block the return.
                running |= !info.getState().isFinished() && (firstTry || info.getState() == WorkInfo.State.RUNNING);
            }
            if (!running)
                return infos;
            assertTrue("works of " + tag + " still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static List<WorkInfo> runWorks() throws Exception {
        return runWorks("FormRequestWorker");
    }

    /**
     * The requests that the server got at this path.
     */
    static List<String> received(String path) {
        // Each entry is "METHOD PATH BODY"; the split limit of 3 keeps spaces in the body, and
        // index 1 is the path.
        return RalterelServer.requests.stream().filter(r -> r.split(" ", 3)[1].equals(path)).collect(Collectors.toList());
    }

    /**
     * Runs the SDK's works and the main looper until the condition holds.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // Each pass runs pending form works, so conditions that depend on a report being
            // posted can become true.
            runWorks();
            Thread.sleep(20);
        }
    }
}

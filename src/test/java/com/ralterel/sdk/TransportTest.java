/*
 * Checks FormRequestWorker's delivery of stored form parameters: a successful post, server errors,
 * an unreachable server and a missing path. enqueue stores the parameters in a shared-preferences
 * file and enqueues the work, run drives it through SdkTest.runWorks, and the tests then read the
 * work's state and whether the preferences file still exists.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;
import internal.sdk.core.network.http.CustomRequest;
import internal.sdk.core.network.http.RequestUrls;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

public class TransportTest extends SdkTest {

    @Test
    public void storedFormReachesTheServerAndIsDeleted() throws Exception {
        OneTimeWorkRequest request = enqueue(RequestUrls.CLICK_URL.value);
        WorkInfo info = run(request);
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        // The server answers report paths with a JSON object beginning with "received", and the
        // worker passes that answer through as output data.
        assertTrue(info.getOutputData().getString("response").startsWith("{\"received\""));
        String form = received("/api/click").get(0);
        assertTrue(form, form.startsWith("POST") && form.contains("a=1") && form.contains("b=two"));
        // After a successful post the worker deletes the preferences file that held the
        // parameters.
        assertFalse(fileKept(request));

        // Without the server property, CustomRequest leaves the URL unchanged; the property is set
        // again so later requests reach the local server.
        System.clearProperty("ralterel.server");
        assertEquals(RequestUrls.CLICK_URL.value, new CustomRequest(Request.Method.GET, RequestUrls.CLICK_URL.value, null, null).getUrl());
        System.setProperty("ralterel.server", server);
    }

    @Test
    public void serverErrorsAndNoServerRetryAndNotFoundFails() throws Exception {
        // Without the config file the server answers "/" with status 500.
        Files.delete(dir.resolve("config.json"));
        OneTimeWorkRequest serverError = enqueue(RequestUrls.BASE);
        OneTimeWorkRequest notFound = enqueue(RequestUrls.BASE + "missing");
        int closed;
        // Binding port 0 and closing it at once yields a port with no listener, so that request
        // cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        OneTimeWorkRequest noServer = enqueue("http://127.0.0.1:" + closed + "/api/click");
        for (OneTimeWorkRequest retried : new OneTimeWorkRequest[]{serverError, noServer}) {
            WorkInfo info = run(retried);
            // A server error and a failed connection both leave the work enqueued for a retry
            // after one attempt, with its parameters still stored.
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
            assertEquals(1, info.getRunAttemptCount());
            assertEquals("two", app().getSharedPreferences(prefsName(retried), Context.MODE_PRIVATE).getString("b", null));
        }
        // A 404 answer fails the work outright, and its stored parameters are deleted.
        assertEquals(WorkInfo.State.FAILED, run(notFound).getState());
        assertFalse(fileKept(notFound));
    }

    private static OneTimeWorkRequest enqueue(String url) {
        FormRequestWorker.FormRequestBuilder builder = new FormRequestWorker.FormRequestBuilder(app());
        builder.method = Request.Method.POST;
        builder.url = url;
        // storeParams saves the form under a name kept in the work's input data; prefsName
        // rebuilds the file name from it.
        OneTimeWorkRequest request = builder.storeParams(Map.of("a", "1", "b", "two")).buildRequest();
        WorkManager.getInstance(app()).enqueue(request);
        return request;
    }

    private static WorkInfo run(OneTimeWorkRequest request) throws Exception {
        runWorks("FormRequestWorker");
        return WorkManager.getInstance(app()).getWorkInfoById(request.getId()).get();
    }

    private static String prefsName(OneTimeWorkRequest request) {
        return "post" + request.getWorkSpec().input.getString("name");
    }

    private static boolean fileKept(OneTimeWorkRequest request) {
        // The shared_prefs directory sits beside the files directory, in the app's data directory.
        return new File(app().getFilesDir().getParent(), "shared_prefs/" + prefsName(request) + ".xml").exists();
    }
}

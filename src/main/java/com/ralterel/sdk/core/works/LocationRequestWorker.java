/*
 * Sends the device's location to the server as a WorkManager job. doWork gives up at once when
 * there is no connection. Otherwise it posts a location lookup to the main thread and waits up to
 * ten seconds on this worker's monitor, then reads the location field that the lookup fills in. It
 * sends latitude, longitude, altitude and accuracy as a blocking POST to the location URL, and
 * maps Volley errors to a Result through AppPrefs. No location, or no connection, gives failure,
 * so neither case is retried.
 */
package com.ralterel.sdk.core.works;

import app.sdk.core.AppPrefs;
import internal.sdk.core.network.ConnectivityUtils;
import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.LocationRequest;
import internal.sdk.core.network.http.RequestQueues;
import internal.sdk.core.network.http.RequestUrls;
import internal.sdk.core.device.LocationProvider;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * A {@link Worker} that sends the device's last known location to the server.
 */
public class LocationRequestWorker extends BaseWorker {

    /**
     * Written by the runnable on the main thread and read by the worker thread after the wait; it
     * stays null if the lookup has not finished or found nothing.
     */
    public Location location;

    public LocationRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Static entry point so the main-thread runnable can call fetchLocation on the worker it
     * belongs to.
     */
    public static Location getLocation(LocationRequestWorker worker){
        return worker.fetchLocation();
    }
    @NonNull
    @Override
    public Result doWork() {
        if (!ConnectivityUtils.isConnected(getApplicationContext()))
            return Result.failure();
        // The lookup runs on the main looper, while doWork keeps running on its background thread
        // and moves on to the timed wait.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        LocationRequestWorker.this.location =   getLocation(LocationRequestWorker.this);
                    }
                });

        // Gives the main-thread lookup up to ten seconds to fill in the location.
        try {
            synchronized (this) {
                wait(10000);
            }
        } catch (InterruptedException e) {
            return errorResult();
        }
        // Copies the field once, so the null check and the reads below see the same object.
        final Location location = this.location;
        if (location!=null)  {

        Map<String, String> params = new HashMap<>();
        // Each value is sent as its decimal text; for example a latitude of 52.5 becomes "52.5".
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        params.put("altitude", String.valueOf(location.getAltitude()));
        params.put("accuracy", String.valueOf(location.getAccuracy()));


        final LocationRequest.Builder requestBuilder = new LocationRequest.Builder();
        requestBuilder.async = false;
        requestBuilder.url = RequestUrls.SET_LOCATION_URL.value;
        requestBuilder.params.putAll(params);
        requestBuilder.method = Request.Method.POST;
        requestBuilder.tag = RequestHelper.getTag(getApplicationContext());
        // Since async is false, the built request is expected to carry a responseFuture, which the
        // get call below blocks on.
        final LocationRequest request = requestBuilder.build();
        RequestQueues.getInstance(getApplicationContext()).add(request);

            try {
                // The response body is not used; the call only has to complete without an error.
                request.responseFuture.get();

            } catch (InterruptedException interruptedException) {
                return errorResult();
            } catch (ExecutionException executionException) {
                if (executionException.getCause() instanceof VolleyError) {
                    // As in the form worker, only a failure result is also reported to the
                    // future's error listener.
                    Result result = AppPrefs.getResult((VolleyError) executionException.getCause());
                    if (result.equals(Result.failure())) {
                        request.responseFuture.onErrorResponse((VolleyError) executionException.getCause());
                    }
                    return result;
                }
                return errorResult();
            } catch (AssertionError assertionError) {
                return errorResult();
            }

        return Result.success();
    } else {
            // No location within the wait gives failure rather than retry.
            return Result.failure();
        }
    }

    /**
     * Returns the last known location from {@link LocationProvider}, or null if it cannot be read.
     */
    @Nullable
    public final Location fetchLocation() {
        try {
            // Any exception from the provider is printed and turned into null, so doWork sees it
            // the same way as having no location.
            return LocationProvider.getInstance(getApplicationContext()).getLastLocation(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Runs a form request as a deferred WorkManager job. FormRequestBuilder stores the parameters in a
 * private preferences file named "post" plus a random id, and enqueues a worker whose input data
 * holds only the URL, the method and that id. When doWork runs, it reads the "post" and "header"
 * files back under that id and sends a blocking Volley request. On success it returns the response
 * as output and deletes both files. On a Volley error it maps the error to a Result through
 * AppPrefs, and keeps the files only when the job is to be retried.
 */
package com.ralterel.sdk.core.works;

import app.sdk.core.AppPrefs;
import internal.sdk.core.network.http.RequestBuilder;
import internal.sdk.core.network.http.CustomRequest;
import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.RequestQueues;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class FormRequestWorker extends BaseWorker {

    /**
     * Holds the id from the input data; deleteSharedPrefFiles builds file names from it, so it has
     * to be set by doWork first.
     */
    public String requestName;
    /**
     * Holds the request that was built last, so the catch blocks can reach its response future.
     */
    public CustomRequest volleyRequest;

    public FormRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // This id is the suffix of both preferences files that FormRequestBuilder created, for
        // example "post" plus 32 hex digits.
        requestName = getInputData().getString("name");
        final CustomRequest.Builder requestBuilder = new CustomRequest.Builder();
        // With async false, the branch below builds the request around a RequestFuture, which
        // doWork needs in order to block until the response arrives.
        requestBuilder.async = false;
        requestBuilder.tag = RequestHelper.getTag(getApplicationContext());
        requestBuilder.url = getInputData().getString("url");
        // Params and headers were stored by FormRequestBuilder under the request name.
        final Map<String, String> params = new HashMap<>();
        final SharedPreferences postPrefs = getApplicationContext().getSharedPreferences("post" + requestName, Context.MODE_PRIVATE);
        // Every entry in the file becomes a form parameter; an empty or missing file just sends no
        // parameters.
        final Set<String> paramKeys = postPrefs.getAll().keySet();
        for (String key : paramKeys) {
            params.put(key, postPrefs.getString(key, ""));
        }
        requestBuilder.params.putAll(params);
        Map<String, String> headers = new HashMap<>();
        final SharedPreferences headerPrefs = getApplicationContext().getSharedPreferences("header" + requestName, Context.MODE_PRIVATE);
        final Set<String> headerKeys = headerPrefs.getAll().keySet();
        for (String key : headerKeys) {
            headers.put(key, headerPrefs.getString(key, ""));
        }
        requestBuilder.headers.putAll(headers);
        // Without a stored method the request falls back to Volley's GET.
        requestBuilder.method = getInputData().getInt("method", Request.Method.GET);
        final CustomRequest customRequest;
        if (requestBuilder.async) {
            customRequest = new CustomRequest(requestBuilder.method, requestBuilder.url, requestBuilder.listener, requestBuilder.errorListener);
        } else {
            // A blocking request: the worker waits on this future for the response.
            final RequestFuture<String> future = RequestFuture.newFuture();
            customRequest = new CustomRequest(requestBuilder.method, requestBuilder.url, future, requestBuilder.errorListener);
            customRequest.responseFuture = future;
        }
        for (String key : requestBuilder.headers.keySet()) {
            customRequest.addHeader(key, requestBuilder.headers.get(key));
        }
        for (String key : requestBuilder.params.keySet()) {
            customRequest.addParam(key, requestBuilder.params.get(key));
        }
        // Caching is off, so each run, including retries, goes to the network.
        customRequest.setShouldCache(false);
        customRequest.setRequestTag(requestBuilder.tag);
        volleyRequest = customRequest;
        try {
            RequestQueues.getInstance(getApplicationContext()).add(volleyRequest);
            // Blocks this background thread until Volley delivers a response, or fails with an
            // ExecutionException that carries the VolleyError.
            String response = volleyRequest.responseFuture.get();
            volleyRequest.responseFuture.onResponse(response);

            // The stored parameters are cleared and their files deleted only after a response has
            // arrived, so a failed attempt can still rebuild the same request.
            getApplicationContext().getSharedPreferences("post"+requestName, Context.MODE_PRIVATE)
                    .edit().clear().apply();

            getApplicationContext().getSharedPreferences("header"+requestName, Context.MODE_PRIVATE)
                    .edit().clear().apply();
            deleteSharedPrefFiles();
            // WorkManager caps output Data at 10240 bytes, so a longer response is kept in the
            // "response" preferences under the work's id instead.
            try {
                return Result.success(new Data.Builder().putString("response", response).build());
            } catch (IllegalStateException tooLong) {
                getApplicationContext().getSharedPreferences("response", Context.MODE_PRIVATE)
                        .edit().putString(getId().toString(), response).apply();
                return Result.success();
            }
        } catch (InterruptedException interruptedException) {
            return errorResult();
        } catch (ExecutionException executionException) {
            // AppPrefs.getResult chooses success, failure or retry from the Volley error. Only a
            // failure is also passed to the future's error path.
            if (executionException.getCause() instanceof VolleyError) {
                Result result = AppPrefs.getResult((VolleyError) executionException.getCause());
                if (result.equals(Result.failure())) {
                    volleyRequest.responseFuture.onErrorResponse((VolleyError) executionException.getCause());
                }
                // On a retry the files are kept, because the next attempt reads the same "post"
                // and "header" files again.
                if (!(result instanceof Result.Retry)) {
                    deleteSharedPrefFiles();
                }
                return result;
            }
            // Interruptions, non-Volley causes and assertion errors all end in errorResult from
            // BaseWorker.
            return errorResult();
        } catch (AssertionError assertionError) {
            return errorResult();
        }
    }

    public final void deleteSharedPrefFiles() {
        // Builds the path of the XML file that backs the named preferences, in the app's
        // shared_prefs folder next to the files folder. The delete results are ignored, so a file
        // that is already gone is not an error.
        final File deletePostFile = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/post"+requestName+".xml");
        deletePostFile.delete();

        final File deleteHeaderFile = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/header"+requestName+".xml");
        deleteHeaderFile.delete();
    }

    /**
     * Collects the method and URL and stores the parameters on disk, then turns them into a
     * one-time work request for FormRequestWorker.
     */
    public static class FormRequestBuilder implements RequestBuilder<OneTimeWorkRequest> {

        public int method;
        public String url;
        public SharedPreferences prefs;
        public String requestId;


        public FormRequestBuilder(@NonNull Context context) {
            method = Request.Method.GET;
            // A random UUID without dashes gives a 32-character id, which names the preferences
            // files and travels to the worker as "name".
            requestId = UUID.randomUUID().toString().replaceAll("-", "");
            prefs = context.getSharedPreferences("post" + requestId, Context.MODE_PRIVATE);
            // Opens the header file under the same id, matching the "header" plus name lookup in
            // doWork.
            context.getSharedPreferences("header" + requestId, Context.MODE_PRIVATE);
        }

        /**
         * Must be called before the work is enqueued, because the worker reads the parameters from
         * this file when it runs; later keys overwrite earlier ones with the same name.
         */
        public FormRequestBuilder storeParams(@NonNull Map<String, String> params) {
            final SharedPreferences.Editor editor = prefs.edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
            return this;
        }

        @NonNull
        @Override
        public OneTimeWorkRequest buildRequest() {
            // The job waits for any network connection. Retries back off exponentially, starting
            // at one minute.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();

            Data.Builder data = new Data.Builder();
            data.putString("url", url);
            data.putInt("method", method);
            // Only these three small values go into the input data; the parameters stay in
            // preferences.
            data.putString("name", requestId);


            // Tagging the work with its URL lets callers look up or cancel the work for a given
            // endpoint.
            return new OneTimeWorkRequest.Builder(FormRequestWorker.class)
                    .setInputData(data.build())
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .addTag("ralterel.workmanager")
                    .addTag("FormRequestWorker")
                    .addTag(url)
                    .build();
        }
    }

}

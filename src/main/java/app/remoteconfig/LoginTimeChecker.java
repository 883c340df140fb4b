/*
 * Decides on a background thread whether remote configuration should be fetched again, using a
 * dd/MM/yyyy day string kept in app preferences. When a fetch is due, it enqueues a one-time form
 * request through WorkManager and hands the work's status LiveData to a RemoteConfigSaver, which
 * writes the result. The checker's context and date format are shared with that saver, so both
 * read and write dates in the same pattern.
 */
package app.remoteconfig;

import app.sdk.core.AppPrefs;
import internal.sdk.core.network.ConnectivityUtils;
import app.sdk.core.common.storage.EventType;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.FormRequestWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Starting this thread runs the check off the caller's thread, which is why the observer is
 * registered through the main looper.
 */
public class LoginTimeChecker extends Thread implements DailyCheckTask {

    public Context context;
    public SimpleDateFormat dateFormat;

    public LoginTimeChecker(Context context) {
        this.context = context;

        // Locale.US keeps ASCII digits whatever the device locale is.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    }

    @Override
    public void checkLastLoginTime() {
        // Without a connection nothing is read or fetched; the next run checks again.
        if (!ConnectivityUtils.isConnected(context))
            return;

        String loginTimeToString = AppPrefs.get(context, EventType.LAST_UPDATE_LOGIN_TIME.key);

        boolean updateConfig = false;

        if (loginTimeToString == null || loginTimeToString.isEmpty()) {
            updateConfig = true;
            AppPrefs.put(context, EventType.LAST_CONFIG_TIME.key,
                    dateFormat.format(new Date(System.currentTimeMillis())));

            Log.d("RemoteConfig", "checkLastLoginTime: " + "loginTimeToString isEmpty");
        } else {
            try {
                // A string that cannot be parsed throws and is caught below, leaving updateConfig
                // false, so no fetch happens.
                Date loginTime = dateFormat.parse(loginTimeToString);
                // A login older than 14 days, or in an earlier month or year, fetches again. A
                // login on the 1st qualifies from the 15th.
                if (loginTime.before(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14))) ||
                        loginTime.getMonth() != (new Date(System.currentTimeMillis())).getMonth() ||
                        loginTime.getYear() != (new Date(System.currentTimeMillis())).getYear()) {
                    updateConfig = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (updateConfig) {

            FormRequestWorker.FormRequestBuilder formRequestBuilder = new FormRequestWorker.FormRequestBuilder(context);
            formRequestBuilder.url = "https://app.pushline.example/";

            OneTimeWorkRequest oneTimeWorkRequest = formRequestBuilder.buildRequest();
            WorkManager.getInstance().enqueue(oneTimeWorkRequest);

            LiveData liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(oneTimeWorkRequest.getId());
            // observeForever is not bound to a lifecycle. The saver removes itself after the first
            // successful result.
            // LiveData must be observed on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> liveData.observeForever(new RemoteConfigSaver(this, liveData)));
        }
    }

    @Override
    public void run() {
        checkLastLoginTime();
    }


}

package com.ralterel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.packageinfo.PackageInfoHolder;
import app.sdk.core.common.storage.JsonCache;
import com.ralterel.example.ExampleApplication;
import internal.sdk.core.network.http.RequestQueues;

import java.util.concurrent.Executors;

/**
 * The example app as the tests start it: with the manifest meta-data API_KEY "key-1" and
 * WEBSITE_ID 7, a WorkManager for tests, and none of the SDK's state of an earlier test.
 */
public class TestApplication extends ExampleApplication {

    @Override
    public void onCreate() {
        RalterelClient.instance = null;
        RalterelClient.session = null;
        PackageInfoHolder.instance = null;
        RequestQueues.instance = null;
        JsonCache.instance = null;
        ApplicationInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("com.ralterel.sdk.metadata.API_KEY", "key-1");
        info.metaData.putInt("com.ralterel.sdk.metadata.WEBSITE_ID", 7);
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        super.onCreate();
    }
}

package com.ralterel.sdk;

import app.sdk.core.ActionReceiver;
import app.sdk.core.AppPrefs;
import app.sdk.core.IntentHandler;
import app.sdk.core.common.ActivityStackListener;
import app.sdk.core.common.SessionTracker;
import app.sdk.core.common.storage.EventType;
import app.sdk.core.common.storage.JsonCache;
import app.sdk.core.common.storage.LogFileConfig;
import app.sdk.core.common.task.InitTask;
import app.sdk.core.common.task.SessionStore;
import app.sdk.core.device.DeviceInfoReporter;
import internal.sdk.core.device.DeviceInfoProvider;
import app.packageinfo.PackageInfoHolder;
import app.receiver.JsonDataReceiver;
import app.receiver.NotificationClickHandler;
import app.receiver.NotificationDeliveryReceiver;
import app.receiver.TokenReceiver;
import app.sdk.core.report.AppOpenReporter;
import app.sdk.core.token.PushTokenRegistrar;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *  This class tracks each Activity to ensure that the app is in a foreground state or not.
 */
public class RalterelClient implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned only by getInstance. Calling a public constructor directly creates a separate
     * client that this field does not hold.
     */
    public static RalterelClient instance = null;
    /**
     * List of objects that needs to be callbacked when any activity changes state inside Application.
     */
    public List<Application.ActivityLifecycleCallbacks> callbacks = new ArrayList<>();

    /**
     * The object that class stores to be able to unregister all registered receivers once
     * application gets terminated or any related method invokes.
     */
    public ActionReceiver actionReceiver;

    public static SessionStore session;

    /**
     * The object that contains client environment data.
     */
    public static RalterelConfiguration configuration;

    /**
     * The stored application context which is usefull for using Application related methods(like
     * unregisterReceiver(broadcastReceiver)).
     */
    public Context context;

    /**
     * A stack that stores all Activities state changes.
     */
    public ActivityStackListener backStack;

    /**
     * Client API key which is read from <meta-data> in manifest.
     */
    public String apiKey;
    /**
     * Client Website ID which is read from <meta-data> in manifest.
     */
    public int websiteId;

    /**
     * Returns the single instance of {@link RalterelClient}, creating it on the first call; later calls
     * return the existing instance and ignore their parameters.
     * @param appContext which is saved for future use of unregistering broadcast receivers and getting specific data
     *                   from manifest.
     * @param configuration used to enable or disable SDK features.
     */
    @NonNull
    public static RalterelClient getInstance(@NonNull Context appContext,
                                          @Nullable RalterelConfiguration configuration) {
        // A null configuration falls back to a default RalterelConfiguration through the one-argument
        // constructor.
        if (instance == null) {
            if (configuration == null) {
                instance = new RalterelClient(appContext);
            } else {
                instance = new RalterelClient(appContext, configuration);
            }
        }
        return instance;
    }

    public static RalterelClient getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("You must call RalterelClient.getInstance(Context appContext, " +
                "RalterelConfiguration configuration); first.");
    }

    @Deprecated
    public RalterelClient(Context appContext) {
        this(appContext, new RalterelConfiguration());
    }

    @Deprecated
    public RalterelClient(@NonNull Context appContext, @NonNull RalterelConfiguration configuration) {
        // Initiate base configurations
        this.context = appContext;
        // Static, so each constructed client replaces the configuration seen by every reader,
        // including JsonDataReceiver.
        RalterelClient.configuration = configuration;
        // Runs first, so the LogFileConfig paths are set before any thread, receiver or task below
        // is started.
        initStorageConfigs(appContext);

        // Get client apiKey and websiteId and do validation
        String apikey = PackageInfoHolder.getInstance(getAppInfo(appContext)).info.metaData.
                getString("com.ralterel.sdk.metadata.API_KEY");
        // A missing API key aborts construction before anything is stored, started or registered.
        if (apikey == null) {
            throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
        } else {
            apiKey = apikey;
        }
        // Bundle.getInt returns 0 when the key is absent or holds a non-int value, so 0 is treated
        // as missing and can never be a valid website ID.
        int websiteIdentifier = PackageInfoHolder.getInstance(getAppInfo(appContext)).info.metaData.
                getInt("com.ralterel.sdk.metadata.WEBSITE_ID");
        if (websiteIdentifier == 0) {
            throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
        } else {
            websiteId = websiteIdentifier;
        }

        // Store apiKey and websiteId into preferences
        AppPrefs.setWebsiteId(websiteId);
        AppPrefs.setApiKey(appContext, apiKey);

        // Create user location provider thread
        if (configuration.isLocationEnabled())
            new DeviceInfoProvider(appContext).start();

        // Create push notification thread
        if (configuration.isPushNotificationEnabled())
            new PushTokenRegistrar(appContext, apiKey, websiteId, getSubscribedToken()).start();

        // Report device info
        new DeviceInfoReporter(appContext).start();

        // Register our custom receivers that we created when application gets active
        HashMap<String, IntentHandler> receivers = new HashMap<>();
        // Each handler is stored under a string key. The "json-data" handler reads an intent extra
        // of the same name.
        receivers.put("json-data", new JsonDataReceiver(appContext));
        receivers.put("ralterel-token", new TokenReceiver());
        receivers.put("notification-receiver", new NotificationDeliveryReceiver());
        receivers.put("notification-click", new NotificationClickHandler());
        actionReceiver = new ActionReceiver(receivers);
        IntentFilter actionFilter = new IntentFilter("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering this
        // action. Apps targeting API 34 or later must pass an export flag for receivers like this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(actionReceiver, actionFilter);
        }

        // Keep a stack of activities that is also notified of lifecycle changes
        backStack = new ActivityStackListener();
        // backStack is the first callback, so every lifecycle event reaches it before any callback
        // added later.
        callbacks.add(backStack);

        // Creating notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.
                    NOTIFICATION_SERVICE);
            assert notificationManager != null;
            // The ID is what notifications use to pick a channel; changing it creates a separate
            // channel instead of renaming this one.
            NotificationChannel lowPriorityChannel = new NotificationChannel("Ralterel_low_priority",
                    "Pushline notification channel for low priority notifications.", NotificationManager.IMPORTANCE_DEFAULT);
            lowPriorityChannel.setShowBadge(true);
            lowPriorityChannel.enableLights(true);
            lowPriorityChannel.enableVibration(true);
            lowPriorityChannel.setLightColor(Color.CYAN);
            notificationManager.createNotificationChannel(lowPriorityChannel);

            NotificationChannel highPriorityChannel = new NotificationChannel("Ralterel_high_priority",
                    "Pushline notification channel for high priority notifications.", NotificationManager.IMPORTANCE_HIGH);
            highPriorityChannel.setShowBadge(true);
            highPriorityChannel.enableLights(true);
            highPriorityChannel.enableVibration(true);
            highPriorityChannel.setLightColor(Color.CYAN);
            notificationManager.createNotificationChannel(highPriorityChannel);
        }

        // Run the initial background task
        new InitTask(appContext).execute();

    }

    /**
     * Both paths point to files directly under getFilesDir(), named by their EventType keys.
     */
    private void initStorageConfigs(@NonNull Context appContext) {
        // Initialize logger file path
        LogFileConfig.loggerFilePath = Uri.fromFile(appContext.getFilesDir())
                .buildUpon().appendPath(EventType.LOGGER_FILE.key).build().getPath();

        // Initialize index file path
        LogFileConfig.indexFilePath = Uri.fromFile(appContext.getFilesDir())
                .buildUpon().appendPath(EventType.INDEX_FILE.key).build().getPath();
    }

    /**
     * GET_META_DATA is required, or metaData would be null. Returns null when the package lookup
     * fails.
     */
    @Nullable
    public final ApplicationInfo getAppInfo(@NonNull Context appContext) {
        try {
            return appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method will retrieve the latest subscribedToken saved in preferences.
     * @return the latest subscribedToken that saved before, or null if none is saved.
     */
    @Nullable
    public String getSubscribedToken() {
        // An empty stored token is reported as null, the same as no token.
        String subscribedToken = AppPrefs.get(context, EventType.TOKEN_FILE_NAME.key);
        if (subscribedToken == null || subscribedToken.isEmpty())
            return null;
        else
            return subscribedToken;
    }

    /**
     * Without a listener the cache is left in place, so entries wait until one is registered.
     */
    public void getCachedJsonData() {
        // Do nothing if no listener is registered to receive json data
        if (!configuration.hasJsonDataListener())
            return;
        // Initiate JsonCache object that knows how to store or load json data
        if (JsonCache.instance == null)
            JsonCache.instance = new JsonCache();
        // Get cached json data from storage
        JSONArray cachedData = JsonCache.instance.load(context);
        // Null means there is no cached data to deliver.
        if (cachedData == null)
            return;
        // The cache file is deleted only after every entry has been forwarded. If a JSONException
        // occurs partway through, the file stays, and entries already forwarded are sent again on
        // the next call.
        try {
            // Forward caches json to listening bodies
            for (int i = 0; i < cachedData.length(); i++) {
                String jsonData = cachedData.getString(i);
                configuration.getRalterelJsonDataListener().onReceiveJson(jsonData);
            }
            // Clear cache file
            AppPrefs.getFile(this.context, EventType.RALTEREL_CACHE_FILE_NAME.key, true).delete();
        } catch (JSONException ignore) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        SessionTracker.getInstance().startSession();
        // Checked before the event reaches backStack, so the stack does not yet contain this
        // activity; an empty stack marks an app open.
        if (backStack.empty()) {
            new AppOpenReporter(context, apiKey, websiteId).start();
        }
        // Callbacks are forwarded in the order they were added.
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityCreated(activity, bundle);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityDestroyed(activity);
        }
        // Checked after backStack removed this activity, so an empty stack marks the last one.
        if (backStack.isEmpty()) {
            SessionTracker.getInstance().endSession();
        }
    }

    /**
     * This method unregisters what this class has registered and will be called when implementation
     * code gets this event.
     */
    public void onAppTerminated() {
        // Call at most once per registration; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(actionReceiver);
    }
}

package com.ralterel.example;

import android.app.Application;

import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.RalterelConfiguration;

/**
 * An app that starts the SDK; its manifest holds the API_KEY and WEBSITE_ID meta-data.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RalterelConfiguration configuration = new RalterelConfiguration();
        configuration.setLocationEnabled(true);
        registerActivityLifecycleCallbacks(RalterelClient.getInstance(this, configuration));
    }
}

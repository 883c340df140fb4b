/*
 * Tracks the app's live activities as a stack when registered as lifecycle callbacks. Each created
 * activity is pushed on top, and each destroyed one is removed from wherever it sits. The top is
 * therefore the latest created activity that is still alive.
 */
package app.sdk.core.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

/**
 * The back stack of the app's activities: pushed when created, removed when destroyed.
 */
public class ActivityStackListener extends Stack<Activity> implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        push(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        remove(activity);
    }
}

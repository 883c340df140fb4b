package app.sdk.core.common.task;

import app.remoteconfig.DailyCheckTask;
import app.remoteconfig.LoginTimeChecker;

import android.content.Context;
import android.os.AsyncTask;

/**
 * The SDK's initial background task: the daily check of the remote config.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {

    public final DailyCheckTask dailyCheckTask;

    public InitTask(Context context) {
        dailyCheckTask = new LoginTimeChecker(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        dailyCheckTask.checkLastLoginTime();
        return null;
    }
}

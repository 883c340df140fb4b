/*
 * Serves two purposes. getDeviceInfo gathers seven device facts into a new map for reports. As a
 * thread named "ralterel-location", its run method enqueues one LocationRequestWorker on
 * WorkManager.
 */
package internal.sdk.core.device;

import android.content.Context;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.LocationRequestWorker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device facts that the SDK sends; as the user location provider thread it enqueues the
 * location report.
 */
public class DeviceInfoProvider extends Thread {

    public final Context context;

    public DeviceInfoProvider(Context context) {
        super("ralterel-location");
        this.context = context;
    }

    @Override
    public void run() {
        // The two tags let WorkManager find or cancel this work by tag. run only enqueues the
        // work, so the thread ends at once and the worker runs on WorkManager's schedule.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(LocationRequestWorker.class)
                .addTag("ralterel.workmanager")
                .addTag("LocationRequestWorker")
                .build());
    }

    public Map<String, String> getDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        // For example, this gives "en" for English and an id such as "Europe/Paris" for the time
        // zone.
        info.put("language", Locale.getDefault().getLanguage());
        info.put("timezone", TimeZone.getDefault().getID());
        info.put("package", context.getPackageName());
        return info;
    }
}

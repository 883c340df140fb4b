/*
 * Sends the push token read from AppPrefs.token, with the client parameters and device facts, to
 * the token endpoint as a WorkManager request, and then watches that work's state on the main
 * thread. When the work ends, the observer removes itself, and only a successful end calls
 * accepted. accepted runs the login-time check, stores the token and today's login time, and
 * broadcasts the token to the app's own ActionReceiver. The token is read once, at the start of
 * register, so a later change to AppPrefs.token does not change what this request stores.
 */
package internal.sdk.core.registration;

import app.remoteconfig.LoginTimeChecker;
import app.sdk.core.ActionReceiver;
import app.sdk.core.AppPrefs;
import app.sdk.core.common.storage.EventType;
import internal.sdk.core.device.DeviceInfoProvider;
import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.RequestUrls;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralterel.sdk.RalterelConfiguration;

import java.util.Date;
import java.util.Map;

/**
 * Registers AppPrefs.token with the device facts at the server, and keeps it once accepted.
 */
public class TokenRegistrar {

    public final Context context;
    public final DeviceInfoProvider deviceInfoProvider;
    public final LoginTimeChecker loginTimeChecker;
    public final RalterelConfiguration configuration;

    public TokenRegistrar(Context context, DeviceInfoProvider deviceInfoProvider,
                          LoginTimeChecker loginTimeChecker, RalterelConfiguration configuration) {
        this.context = context;
        this.deviceInfoProvider = deviceInfoProvider;
        this.loginTimeChecker = loginTimeChecker;
        this.configuration = configuration;
    }

    public void register() {
        final String token = AppPrefs.token;
        Map<String, String> params = RequestHelper.clientParams(context);
        // Device facts are added after the client parameters, so a device key with the same name
        // overwrites the client value; "token" is put last, so it wins over both.
        params.putAll(deviceInfoProvider.getDeviceInfo());
        params.put("token", token);
        OneTimeWorkRequest request = RequestHelper.send(context, RequestUrls.TOKEN_URL, params);
        final LiveData<WorkInfo> liveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(request.getId());
        // LiveData.observeForever must be called on the main thread, so the call is posted to the
        // main looper rather than made on the caller's thread.
        new Handler(Looper.getMainLooper()).post(() -> liveData.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // A null value and the unfinished states (enqueued, blocked, running) are skipped,
                // so the observer stays attached until the work reaches a final state.
                if (workInfo == null || !workInfo.getState().isFinished())
                    return;
                // Detaching before acting means accepted runs at most once for each request, and
                // the LiveData holds no observer after the work ends.
                liveData.removeObserver(this);
                // A failed or cancelled work only detaches the observer; the token is neither
                // stored nor broadcast.
                if (workInfo.getState() == WorkInfo.State.SUCCEEDED)
                    accepted(token);
            }
        }));
    }

    /**
     * Runs the remote config check against the previous login time, then stores the token and
     * this login and hands the token to the "ralterel-token" handler.
     */
    private void accepted(String token) {
        // This must come before LAST_UPDATE_LOGIN_TIME is written below, or the check would see
        // today's date instead of the earlier login.
        loginTimeChecker.checkLastLoginTime();
        AppPrefs.put(context, internal.sdk.core.network.http.EventType.FIREBASE_TOKEN.value, token);
        AppPrefs.put(context, EventType.LAST_UPDATE_LOGIN_TIME.key, loginTimeChecker.dateFormat.format(new Date()));
        // setPackage keeps the broadcast inside this app, so only receivers of this package get
        // the token.
        context.sendBroadcast(new Intent(ActionReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("action", "ralterel-token")
                .putExtra("token", token));
    }
}

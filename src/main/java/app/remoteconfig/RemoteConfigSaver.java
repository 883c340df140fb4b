/*
 * Observes the status of the remote-config work request and, once it succeeds, copies each entry
 * of the response's "remote_config" object into the "name" preferences as strings. It reads the
 * response from the work output or, if it is absent there, from the "response" preferences under
 * the work id. Observation ends after a success or after any other finished state.
 */
package app.remoteconfig;

import app.sdk.core.AppPrefs;
import app.sdk.core.common.storage.EventType;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigSaver implements Observer<WorkInfo> {

    public final LiveData liveData;
    public final LoginTimeChecker loginChecker;

    public RemoteConfigSaver(LoginTimeChecker loginChecker, LiveData liveData) {
        this.loginChecker = loginChecker;
        this.liveData = liveData;
    }


    @Override
    public void onChanged(@Nullable WorkInfo workInfo) {
        // Updates with a null WorkInfo or an unfinished state are ignored; a failed or cancelled
        // work ends observation with nothing saved.
        if (workInfo != null && workInfo.getState().isFinished() && !workInfo.getState().equals(WorkInfo.State.SUCCEEDED))
            liveData.removeObserver(this);
        if (workInfo != null && workInfo.getState().equals(WorkInfo.State.SUCCEEDED)) {

            String response = workInfo.getOutputData().getString("response");
            // A response too long for the output data waits in the "response" preferences.
            if (response == null) {
                SharedPreferences longResponses = loginChecker.context.getSharedPreferences("response", Context.MODE_PRIVATE);
                // The entry is read and then deleted, so a second delivery of the same result
                // would find no response here.
                response = longResponses.getString(workInfo.getId().toString(), null);
                longResponses.edit().remove(workInfo.getId().toString()).apply();
            }

            // The fetch time is recorded before parsing, so a malformed response still counts as
            // the latest fetch.
            AppPrefs.put(loginChecker.context, EventType.LAST_CONFIG_TIME.key,
                    loginChecker.dateFormat.format(new Date(System.currentTimeMillis())));

            Log.d("RemoteConfig", "saveRemoteConfig: " + response);
            try {
                JSONObject jsonObject = new JSONObject(response);

                Log.d("RemoteConfig", "saveRemoteConfig: " + jsonObject);

                // A missing "remote_config" key throws JSONException; the catch then skips saving,
                // but observation still ends below.
                JSONObject remoteConfig = jsonObject.getJSONObject("remote_config");

                Log.d("RemoteConfig", "saveRemoteConfig: " + remoteConfig);

                SharedPreferences sharedPreferences = loginChecker.context.getSharedPreferences("name", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Iterator<String> keys = remoteConfig.keys();
                while (keys.hasNext()) {
                    String configKey = keys.next();
                    String value = remoteConfig.getString(configKey);
                    // Keys absent from this response keep their earlier values, since nothing is
                    // cleared first.
                    editor.putString(configKey, value);
                }

                editor.apply();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            liveData.removeObserver(this);
        }
    }


}

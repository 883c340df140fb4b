/*
 * Checks when the remote config is fetched and how its answer is stored. fetches sets a last login
 * time, runs LoginTimeChecker.checkLastLoginTime and reports whether new work tagged with the base
 * URL appeared. The tests compare that result for several login dates and for the offline case,
 * and they feed RemoteConfigSaver an answer that is not JSON.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.remoteconfig.LoginTimeChecker;
import app.remoteconfig.RemoteConfigSaver;
import app.sdk.core.AppPrefs;
import app.sdk.core.common.storage.EventType;
import internal.sdk.core.network.http.RequestUrls;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class RemoteConfigTest extends SdkTest {

    @Test
    public void firstStartFetchesTheConfigThenTheLoginTimeDecides() throws Exception {
        // The start-up fetch stores each config value as a string (3 becomes "3", true becomes
        // "true") and records today as the config time.
        await(() -> "red".equals(remoteConfig("color")));
        assertEquals("3", remoteConfig("size"));
        assertEquals("true", remoteConfig("on"));
        assertEquals(today(), AppPrefs.get(app(), EventType.LAST_CONFIG_TIME.key));
        assertEquals(1, received("/").size());

        // With the last login on the 1st, a fetch is expected exactly when today is the 15th or
        // later: on the 20th it fetches, on the 10th it does not.
        Calendar day = Calendar.getInstance();
        boolean fifteenthOrLater = day.get(Calendar.DAY_OF_MONTH) >= 15;
        day.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(fifteenthOrLater, fetches(day));
        assertFalse(fetches(Calendar.getInstance()));
        day = Calendar.getInstance();
        day.add(Calendar.YEAR, -1);
        assertTrue(fetches(day));

        // Offline, with an empty login time, no fetch is made and the earlier config time stays
        // unchanged.
        setOnline(false);
        AppPrefs.put(app(), EventType.LAST_UPDATE_LOGIN_TIME.key, "");
        AppPrefs.put(app(), EventType.LAST_CONFIG_TIME.key, "earlier");
        assertFalse(fetches(null));
        assertEquals("earlier", AppPrefs.get(app(), EventType.LAST_CONFIG_TIME.key));
        setOnline(true);
    }

    @Test
    public void answerThatIsNotJsonStoresNothingButRecordsTheFetch() throws Exception {
        await(() -> "red".equals(remoteConfig("color")));
        app().getSharedPreferences("name", 0).edit().clear().commit();
        AppPrefs.put(app(), EventType.LAST_CONFIG_TIME.key, "earlier");
        MutableLiveData<WorkInfo> liveData = new MutableLiveData<>();
        // The saver is given its own LiveData, which lets the test check that it detaches after a
        // finished work.
        liveData.observeForever(new RemoteConfigSaver(new LoginTimeChecker(app()), liveData));
        liveData.setValue(new WorkInfo(UUID.randomUUID(), WorkInfo.State.SUCCEEDED, Set.of(),
                new Data.Builder().putString("response", "oops").build()));
        assertNull(remoteConfig("color"));
        // An answer that is not JSON stores no values, but the fetch date is still recorded and
        // the observer removes itself.
        assertEquals(today(), AppPrefs.get(app(), EventType.LAST_CONFIG_TIME.key));
        assertFalse(liveData.hasObservers());
    }

    /**
     * Whether a check with this last login time (none when null) fetches the remote config.
     */
    private static boolean fetches(Calendar loginTime) throws Exception {
        if (loginTime != null)
            AppPrefs.put(app(), EventType.LAST_UPDATE_LOGIN_TIME.key,
                    new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(loginTime.getTime()));
        // Works are counted before and after the check; any new work tagged with the base URL
        // counts as a fetch.
        int before = WorkManager.getInstance(app()).getWorkInfosByTag(RequestUrls.BASE).get().size();
        new LoginTimeChecker(app()).checkLastLoginTime();
        return WorkManager.getInstance(app()).getWorkInfosByTag(RequestUrls.BASE).get().size() > before;
    }
}

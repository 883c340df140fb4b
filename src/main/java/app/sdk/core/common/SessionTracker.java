/*
 * Keeps at most one running session in RalterelClient.session through a lazily created singleton.
 * startSession opens a session stamped with the current time, and endSession closes it and
 * enqueues a report of its start and end. Both methods are synchronized on the singleton, so a
 * start and an end never interleave.
 */
package app.sdk.core.common;

import app.sdk.core.common.task.SessionStore;
import internal.sdk.core.network.http.RequestHelper;
import internal.sdk.core.network.http.RequestUrls;

import android.content.Context;

import com.ralterel.sdk.RalterelClient;

import java.util.Map;

/**
 * Starts and ends the session that RalterelClient.session holds, and reports it when it ends.
 */
public class SessionTracker {

    private static SessionTracker instance;

    public static synchronized SessionTracker getInstance() {
        if (instance == null)
            instance = new SessionTracker();
        return instance;
    }

    /**
     * Starts a session unless one is running.
     */
    public synchronized void startSession() {
        if (RalterelClient.session == null)
            RalterelClient.session = new SessionStore(System.currentTimeMillis());
    }

    public synchronized void endSession() {
        SessionStore session = RalterelClient.session;
        if (session == null)
            return;
        session.end = System.currentTimeMillis();
        // The session is cleared before the report is sent, so a repeated end returns at the null
        // check; for example, a start of 1000 and an end of 61000 are sent as "1000" and "61000".
        RalterelClient.session = null;
        Context context = RalterelClient.getInstance().context;
        Map<String, String> params = RequestHelper.clientParams(context);
        params.put("start", String.valueOf(session.start));
        params.put("end", String.valueOf(session.end));
        RequestHelper.send(context, RequestUrls.SESSION_URL, params);
    }
}

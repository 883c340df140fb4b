/*
 * Provides one started Volley queue, made lazily, with a disk cache in the cache dir's "volley"
 * folder and a HurlStack network.
 */
package internal.sdk.core.network.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley queue of the SDK.
 */
public class RequestQueues {

    public static RequestQueues instance;
    public final RequestQueue queue;

    private RequestQueues(Context context) {
        queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // The queue is started here, so added requests run without a separate start call.
        queue.start();
    }

    public static synchronized RequestQueues getInstance(Context context) {
        if (instance == null)
            instance = new RequestQueues(context.getApplicationContext());
        return instance;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }
}

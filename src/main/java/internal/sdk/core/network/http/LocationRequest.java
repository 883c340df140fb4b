/*
 * A blocking CustomRequest for the location report. Its builder makes one RequestFuture serve as
 * both the success listener and responseFuture, so the future completes on either outcome.
 */
package internal.sdk.core.network.http;

import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

/**
 * The request that sends the device's location.
 */
public class LocationRequest extends CustomRequest {

    public LocationRequest(int method, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public static class Builder extends CustomRequest.Builder {

        /**
         * A blocking request: its responseFuture gets the answer.
         */
        public LocationRequest build() {
            RequestFuture<String> future = RequestFuture.newFuture();
            LocationRequest request = new LocationRequest(method, url, future, errorListener);
            request.responseFuture = future;
            // The builder's maps are copied into the request's own maps, so later changes to the
            // builder don't reach the request; with caching off, Volley never answers from its
            // disk cache.
            request.params.putAll(params);
            request.headers.putAll(headers);
            request.setShouldCache(false);
            request.setRequestTag(tag);
            return request;
        }
    }
}

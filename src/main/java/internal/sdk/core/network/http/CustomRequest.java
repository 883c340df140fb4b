/*
 * A Volley request that resolves its url through RequestUrls.resolve, sends its params map as form
 * fields and its headers map as headers, and decodes the response body as UTF-8 text for the
 * listener. When responseFuture is set, it also receives errors, so a thread waiting on it wakes
 * on failure as well as on success.
 */
package internal.sdk.core.network.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends its params as a form, with its headers, and answers with the body as text.
 */
public class CustomRequest extends Request<String> {

    /**
     * Set for a blocking request: it gets the response, and the error too.
     */
    public RequestFuture<String> responseFuture;
    public final Response.Listener<String> listener;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, String> headers = new HashMap<>();

    public CustomRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        // The url is resolved once here, so a server override set later does not change this
        // request.
        super(method, RequestUrls.resolve(url), errorListener);
        this.listener = listener;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void setRequestTag(Object tag) {
        setTag(tag);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map into the form body for POST and PUT; for GET the map is not
        // sent.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The body is read as UTF-8 whatever charset the response names.
        return Response.success(new String(response.data, Charset.forName("UTF-8")),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null)
            listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // The future gets the error before the error listener does, so a caller blocked on it gets
        // an ExecutionException.
        if (responseFuture != null)
            responseFuture.onErrorResponse(error);
        super.deliverError(error);
    }

    /**
     * A plain holder of request settings for the subclasses' builders; the defaults are method GET
     * and async on.
     */
    public static class Builder {
        public boolean async = true;
        public Object tag;
        public String url;
        public Map<String, String> params = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public int method = Request.Method.GET;
        public Response.Listener<String> listener;
        public Response.ErrorListener errorListener;
    }
}

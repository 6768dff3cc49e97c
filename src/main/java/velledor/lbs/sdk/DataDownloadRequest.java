/*
 * A Volley request that fetches a URL with GET and hands the raw response body to its listener as
 * a ByteArrayInputStream.
 */
package velledor.lbs.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayInputStream;

/**
 * A Volley GET request whose answer is the body's bytes.
 */
public class DataDownloadRequest extends Request<ByteArrayInputStream> {
    private final Response.Listener<ByteArrayInputStream> listener;

    public DataDownloadRequest(String url, Response.Listener<ByteArrayInputStream> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<ByteArrayInputStream> parseNetworkResponse(NetworkResponse response) {
        // Passing a null cache entry keeps the response out of Volley's cache. The whole body is
        // held in memory before it is delivered.
        return Response.success(new ByteArrayInputStream(response.data), null);
    }

    @Override
    protected void deliverResponse(ByteArrayInputStream response) {
        // Volley calls this on its delivery thread after parseNetworkResponse succeeds; errors go
        // to the error listener given to the constructor instead.
        listener.onResponse(response);
    }
}

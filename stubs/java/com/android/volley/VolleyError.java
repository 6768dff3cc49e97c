/*
 * Stand-in for Volley's com.android.volley.VolleyError (Volley is not served by any reachable
 * registry): a failed request, with the HTTP answer when there was one.
 */
package com.android.volley;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        super("HTTP " + response.statusCode);
        this.networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }
}

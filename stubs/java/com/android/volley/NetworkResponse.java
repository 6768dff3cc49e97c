/*
 * Stand-in for Volley's com.android.volley.NetworkResponse (Volley is not served by any reachable
 * registry): the status code and body bytes of an HTTP answer.
 */
package com.android.volley;

public class NetworkResponse {
    public final int statusCode;
    /**
     * Volley's also carries headers; this keeps status and body.
     */
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}

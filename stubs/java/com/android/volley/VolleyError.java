/*
 * Stand-in for Volley's com.android.volley.VolleyError (Volley is not served by any reachable
 * registry): a failed request.
 */
package com.android.volley;

public class VolleyError extends Exception {
    public VolleyError(NetworkResponse response) {
        // Message "HTTP <code>" is this stub's; Volley's sets none.
        super("HTTP " + response.statusCode);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}

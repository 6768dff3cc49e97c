/*
 * Stand-in for Volley's com.android.volley.Cache (Volley is not served by any reachable registry):
 * only the Entry type that Response.success takes; nothing is cached.
 */
package com.android.volley;

public interface Cache {
    /**
     * Empty, unlike Volley's Entry with data, etag and ttl.
     */
    class Entry {
    }
}

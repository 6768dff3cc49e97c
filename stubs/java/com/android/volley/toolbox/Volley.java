/*
 * Stand-in for Volley's com.android.volley.toolbox.Volley (Volley is not served by any reachable
 * registry): makes a RequestQueue.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {
    public static RequestQueue newRequestQueue(Context context) {
        // Volley's version also sets up a disk cache; nothing is cached here.
        return new RequestQueue();
    }
}

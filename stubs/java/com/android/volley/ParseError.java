/*
 * Stand-in for Volley's com.android.volley.ParseError (Volley is not served by any reachable
 * registry): an answer whose body could not be parsed.
 */
package com.android.volley;

public class ParseError extends VolleyError {
    public ParseError(Throwable cause) {
        super(cause);
    }
}

// Stand-in for Volley (com.android.volley), which Maven Central serves in no release that has the members this SDK calls.
package com.android.volley;

/**
 * A failed request; {@link #networkResponse} holds the response when one came back.
 */
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        super(response == null ? null : "HTTP " + response.statusCode);
        this.networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }
}

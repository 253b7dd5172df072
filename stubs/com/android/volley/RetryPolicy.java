// Stand-in for Volley (com.android.volley), which Maven Central serves in no release that has the members this SDK calls.
package com.android.volley;

/**
 * Decides the timeout of each attempt of a request, and whether a failed attempt is tried again.
 */
public interface RetryPolicy {
    /** The timeout of the next attempt, in milliseconds. */
    int getCurrentTimeout();

    /** Prepares the next attempt after {@code error}; throws {@code error} when no attempt is left. */
    void retry(VolleyError error) throws VolleyError;
}

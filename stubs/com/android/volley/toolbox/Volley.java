// Stand-in for Volley (com.android.volley), which Maven Central serves in no release that has the members this SDK calls.
package com.android.volley.toolbox;

import android.content.Context;
import com.android.volley.RequestQueue;

/**
 * Makes request queues.
 */
public class Volley {
    /** Returns a new queue; it sends nothing until it is started. */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}

// Stand-in for Volley (com.android.volley), which Maven Central serves in no release that has the members this SDK calls.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

/**
 * Reads what a response's headers say of caching it.
 */
public class HttpHeaderParser {
    /** Returns a cache entry for the response, holding for the max-age of its Cache-Control header, if any. */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.lastModified = now;
        entry.ttl = now;
        String cacheControl = response.headers == null ? null : response.headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String directive : cacheControl.split(",")) {
                directive = directive.trim();
                if (directive.startsWith("max-age=")) {
                    try {
                        entry.ttl = now + Long.parseLong(directive.substring(8)) * 1000;
                    } catch (NumberFormatException ignored) {
                        // an unreadable max-age leaves the entry expired
                    }
                }
            }
        }
        return entry;
    }
}

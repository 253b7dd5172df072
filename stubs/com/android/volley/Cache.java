// Stand-in for Volley (com.android.volley), which Maven Central serves in no release that has the members this SDK calls.
package com.android.volley;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The request queue's cache, kept in memory.
 */
public class Cache {
    /** A cached value: its bytes, when it was written and until when it holds (milliseconds since epoch). */
    public static class Entry {
        public byte[] data;
        public long lastModified;
        public long ttl;
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public Entry get(String key) {
        return entries.get(key);
    }

    public void put(String key, Entry entry) {
        entries.put(key, entry);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}

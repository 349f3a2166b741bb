/*
 * Lazily creates one process-wide store that maps string keys to objects. One activity puts a
 * value and the next reads it with the same key. Entries stay until they are overwritten, because
 * no method removes them.
 */
package me.zallefen.go.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands objects that cannot go into an Intent to the next activity.
 */
public class ActivityDataStore {
    private static ActivityDataStore instance;
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public static synchronized ActivityDataStore getInstance() {
        if (instance == null) {
            instance = new ActivityDataStore();
        }
        return instance;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        // ConcurrentHashMap throws NullPointerException on a null key or value, so null cannot be
        // stored.
        values.put(key, value);
    }
}

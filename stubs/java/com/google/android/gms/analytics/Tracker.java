/* Stand-in for Google Analytics' Tracker, which no registry serves:
 * keeps set values and records each hit (kept values merged with the hit's) in a list. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> kept = new HashMap<>();

    /** A value sent with every later hit, e.g. "&cd" the screen name. */
    public synchronized void set(String key, String value) {
        kept.put(key, value);
    }

    public synchronized String get(String key) {
        return kept.get(key);
    }

    /** Records the hit. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(kept);
        merged.putAll(hit);
        hits.add(Collections.unmodifiableMap(merged));
    }
}

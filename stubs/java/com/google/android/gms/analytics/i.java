/* Stand-in for Google Analytics' Tracker (obfuscated name "i"), which no registry serves:
 * keeps set values and records each hit (kept values merged with the hit's) in a list. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class i {
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> kept = new HashMap<>();

    /** set: a value sent with every later hit, e.g. "&cd" the screen name. */
    public synchronized void a(String key, String value) {
        kept.put(key, value);
    }

    public synchronized String get(String key) {
        return kept.get(key);
    }

    /** send: records the hit. */
    public synchronized void a(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(kept);
        merged.putAll(hit);
        hits.add(Collections.unmodifiableMap(merged));
    }
}

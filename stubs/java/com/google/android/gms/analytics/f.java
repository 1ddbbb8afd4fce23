/* Stand-in for Google Analytics' HitBuilders (obfuscated name "f"), which no registry serves:
 * builders of hit parameter maps for events (a) and screen views (d). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {
    /** EventBuilder. */
    public static class a {
        private final Map<String, String> params = new HashMap<>();

        public a a(String category) {
            params.put("&ec", category);
            return this;
        }

        public a b(String action) {
            params.put("&ea", action);
            return this;
        }

        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>(params);
            hit.put("&t", "event");
            return hit;
        }
    }

    /** ScreenViewBuilder. */
    public static class d {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}

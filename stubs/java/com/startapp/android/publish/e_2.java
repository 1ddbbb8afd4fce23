/* Stand-in for the StartApp ads SDK's log switch (obfuscated name "e_2"), which no registry serves:
 * the SDK's logger (com.startapp.android.publish.i.n) writes only while it is on. */
package com.startapp.android.publish;

public class e_2 {
    /** The switch itself; on by default. */
    public static volatile boolean enabled = true;

    public static boolean a() {
        return enabled;
    }
}

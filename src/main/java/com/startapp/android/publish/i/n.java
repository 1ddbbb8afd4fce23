/*
 * Writes log lines under the tag "startapp" or "startapp.<tag>", and only when e_2.a() returns
 * true. The shorter overloads fill in a null tag or a null throwable and pass through to the
 * four-argument method. That method splits long text, and b turns the level into the Log call.
 */
package com.startapp.android.publish.i;

import android.util.Log;

import com.startapp.android.publish.e_2;

public class n{
    /*
     * Levels follow android.util.Log; only ERROR (6) is written.
     */

    public static void a(int lvl, String message) {
        if (e_2.a()) {
            a(lvl, message, null);
        }
    }

    public static void a(String tag, int lvl, String message) {
        if (e_2.a()) {
            a(tag, lvl, message, null);
        }
    }

    public static void a(int lvl, String message, Throwable tr) {
        a(null, lvl, message, tr);
    }

    public static void a(String tag, int lvl, String message, Throwable tr) {
        // A null tag logs under plain "startapp"; any other tag goes after a dot, so "net" gives
        // "startapp.net". A null message makes the StringBuffer constructor throw
        // NullPointerException.
        String tagStr = tag == null ? "" : "." + tag;
        if (e_2.a()) {
            // Messages longer than 4000 characters are written in numbered chunks
            StringBuffer sb = new StringBuffer(message);
            if (sb.length() > 4000) {
                b("startapp" + tagStr, lvl, "sb.length = " + sb.length(), tr);
                int chunkCount = sb.length() / 4000;     // integer division
                // For a 9000-character message, chunkCount is 2. A header line carries the
                // throwable, then chunks 0/2 (0–4000), 1/2 (4000–8000) and 2/2 (8000 to the end)
                // are logged without it.
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    // The chunk that reaches the end of the buffer takes everything from its start
                    // onward, so no substring index passes the length.
                    if (max >= sb.length()) {
                        b("startapp" + tagStr, lvl, i + "/" + chunkCount + ":" + sb.substring(4000 * i), null);
                    } else {
                        b("startapp" + tagStr, lvl, i + "/" + chunkCount + ":" + sb.substring(4000 * i, max), null);
                    }
                }
            } else {
                b("startapp" + tagStr, lvl, message, tr);
            }
        }
    }

    private static void b(String tag, int lvl, String message, Throwable tr) {
        switch (lvl) {
            case 6 :
                Log.e(tag, message, tr);
                break;
        }
    }
}

/* Stand-in for Google Play services' ResultCallback (obfuscated name "g"), which no registry serves:
 * told the result of a PendingResult. */
package com.google.android.gms.common.api;

public interface g {
    void a(f result);
}

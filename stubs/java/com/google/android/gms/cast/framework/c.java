/* Stand-in for Google Cast's CastSession (obfuscated name "c"), which no registry serves:
 * a session with a cast device, holding its RemoteMediaClient in field b. */
package com.google.android.gms.cast.framework;

public class c extends e {
    public final com.google.android.gms.cast.framework.media.b b =
            new com.google.android.gms.cast.framework.media.b();

    c() {
    }
}

/* Stand-in for Google Cast's RemoteMediaClient (obfuscated name "b"), which no registry serves:
 * keeps the media loaded on the (absent) cast device and whether it is playing. */
package com.google.android.gms.cast.framework.media;

import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.f;

public class b {
    /** MediaChannelResult. */
    public interface b_2 extends f {
        Status e();
    }

    private static final class Done implements b_2 {
        public Status e() {
            return new Status(0);
        }
    }

    /** The API-client handle that requests such as b$6 are built with. */
    public final Object a = new Object();

    private MediaInfo mediaInfo;
    private boolean playing;

    /** load: the media becomes the loaded one and plays; the callback gets success on the main looper. */
    public e a(MediaInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("MediaInfo cannot be null");
        }
        synchronized (this) {
            mediaInfo = info;
            playing = true;
        }
        return new e(new Done());
    }

    /** Runs a request built for this client, e.g. b$6 which stops and clears the loaded media. */
    public e a(b$6 request) {
        if (request.client != this) {
            throw new IllegalArgumentException("request was built for another client");
        }
        request.a();
        return new e(new Done());
    }

    /** Main-thread check. */
    public void o() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /** Plays the loaded media; nothing without one. */
    public synchronized void play() {
        playing = mediaInfo != null;
    }

    public synchronized void pause() {
        playing = false;
    }

    synchronized void stopAndClear() {
        playing = false;
        mediaInfo = null;
    }
}

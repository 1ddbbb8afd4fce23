/* Stand-in for Google Cast's RemoteMediaClient, which no registry serves:
 * keeps the media loaded on the (absent) cast device and whether it is playing. */
package com.google.android.gms.cast.framework.media;

import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaClient {
    public interface MediaChannelResult extends Result {
        Status getStatus();
    }

    private static final class Done implements MediaChannelResult {
        public Status getStatus() {
            return new Status(0);
        }
    }

    private MediaInfo mediaInfo;
    private boolean playing;

    /** The media becomes the loaded one and plays; the callback gets success on the main looper. */
    public PendingResult load(MediaInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("MediaInfo cannot be null");
        }
        synchronized (this) {
            mediaInfo = info;
            playing = true;
        }
        return new PendingResult(new Done());
    }

    /** Stops and clears the loaded media; only from the main thread. */
    public PendingResult stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
        synchronized (this) {
            playing = false;
            mediaInfo = null;
        }
        return new PendingResult(new Done());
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
}

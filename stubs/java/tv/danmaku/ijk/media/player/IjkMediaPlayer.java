/* Stand-in for ijkplayer's IjkMediaPlayer, which no registry serves: a player that decodes and draws
 * nothing. prepareAsync opens the source over HTTP on a background thread (200 = prepared, with the
 * duration from the Content-Duration header, RFC 3803; else an error), then it keeps a play state and
 * a position that advances with the clock while playing. setDisplay only keeps the holder. Listeners
 * run on the main looper. */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;

    private static boolean librariesLoaded;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private final Map<Integer, Map<String, String>> options = new HashMap<>();
    private SurfaceHolder display; // kept only: nothing is drawn
    private String url;
    private Map<String, String> headers = new HashMap<>();
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnErrorListener onError;
    private OnCompletionListener onCompletion;
    private int generation; // bumped by stop/release so a late prepare result is dropped
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private long duration; // ms, 0 = unknown (live)
    private long position; // ms at playingSince
    private long playingSince;

    /** Marks the native libraries loaded (there are none to load), asking the loader once if given. */
    public static synchronized void loadLibrariesOnce(IjkLibLoader loader) {
        if (librariesLoaded) {
            return;
        }
        if (loader != null) {
            loader.loadLibrary("ijkffmpeg");
            loader.loadLibrary("ijksdl");
            loader.loadLibrary("ijkplayer");
        }
        librariesLoaded = true;
    }

    public static void native_profileEnd() {
    }

    public synchronized void setOption(int category, String name, String value) {
        options.computeIfAbsent(category, k -> new HashMap<>()).put(name, value);
    }

    public synchronized void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public synchronized void setDataSource(String url, Map<String, String> headers) {
        stop();
        this.url = url;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
        position = 0;
        duration = 0;
    }

    public void prepareAsync() {
        final String source;
        final Map<String, String> request = new LinkedHashMap<>();
        final int token;
        synchronized (this) {
            if (released) {
                throw new IllegalStateException("player released");
            }
            request.putAll(headers);
            source = url;
            token = ++generation;
        }
        Thread opener = new Thread(() -> {
            long[] result = open(source, request);
            handler.post(() -> opened(token, (int) result[0], result[1]));
        }, "IjkMediaPlayer-prepare");
        opener.setDaemon(true);
        opener.start();
    }

    /** GETs the url with the headers: {HTTP status or -1 on failure, duration in ms or 0}. */
    static long[] open(String url, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            long ms = status == 200 ? parseDuration(connection.getHeaderField("Content-Duration")) : 0;
            return new long[] {status, ms};
        } catch (Exception e) { // unknown protocol (rtmp://), not HTTP, network failure
            return new long[] {-1, 0};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** RFC 3803 Content-Duration: up to 10 digits of seconds; anything else is unknown (0). */
    static long parseDuration(String value) {
        if (value == null || !value.trim().matches("\\d{1,10}")) {
            return 0;
        }
        return Long.parseLong(value.trim()) * 1000;
    }

    private void opened(int token, int status, long ms) {
        OnPreparedListener preparedListener;
        OnErrorListener errorListener;
        OnCompletionListener completionListener;
        synchronized (this) {
            if (released || token != generation) {
                return;
            }
            if (status == 200) {
                prepared = true;
                duration = ms;
            }
            preparedListener = onPrepared;
            errorListener = onError;
            completionListener = onCompletion;
        }
        if (status == 200) {
            if (preparedListener != null) {
                preparedListener.onPrepared(this);
            }
        } else if ((errorListener == null || !errorListener.onError(this, MEDIA_ERROR_UNKNOWN, status))
                && completionListener != null) {
            completionListener.onCompletion(this); // an unhandled error ends playback
        }
    }

    /** Plays from the current position; ignored until prepared. */
    public synchronized void start() {
        if (!prepared || released || playing) {
            return;
        }
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        schedule();
    }

    public synchronized void pause() {
        position = currentPosition();
        playing = false;
        schedule();
    }

    /** Stops playing; a new prepareAsync is needed before start. */
    public synchronized void stop() {
        pause();
        prepared = false;
        generation++;
    }

    public void release() {
        synchronized (this) {
            stop();
            released = true;
            onPrepared = null;
            onInfo = null;
            onError = null;
            onCompletion = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getCurrentPosition() {
        return currentPosition();
    }

    public synchronized long getDuration() {
        return duration;
    }

    public synchronized void seekTo(long ms) {
        position = duration > 0 ? Math.min(Math.max(ms, 0), duration) : Math.max(ms, 0);
        playingSince = SystemClock.uptimeMillis();
        schedule();
    }

    public synchronized void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public synchronized void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public synchronized void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public synchronized void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    private long currentPosition() {
        long now = playing ? position + SystemClock.uptimeMillis() - playingSince : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** (Re)posts onCompletion for when the position reaches a known duration while playing. */
    private void schedule() {
        handler.removeCallbacks(completion);
        if (playing && duration > 0) {
            handler.postDelayed(completion, duration - currentPosition());
        }
    }

    private void complete() {
        OnCompletionListener listener;
        synchronized (this) {
            if (!playing || released) {
                return;
            }
            if (currentPosition() < duration) {
                schedule();
                return;
            }
            position = duration;
            playing = false;
            listener = onCompletion;
        }
        if (listener != null) {
            listener.onCompletion(this);
        }
    }
}

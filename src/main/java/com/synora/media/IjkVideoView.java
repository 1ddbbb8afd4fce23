/*
 * Playback is tracked by two states: currentState is what the player has reached, and targetState
 * is what the controls asked for. Each setVideoUri or restart releases any old player and builds a
 * new IjkMediaPlayer. The new player gets its options, its callbacks and the current surface, then
 * prepares asynchronously. A start() that arrives before preparation only records the target, and
 * the prepared callback starts playback then. Surface callbacks attach and detach the display on
 * whichever player exists, so the render view can be set before or after a video is opened.
 */
package com.synora.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The view around the ijkplayer: it creates a player for each URI, hands it the rtmp parameters
 * and headers, forwards the player's events to the listeners set on it and keeps the player's
 * state for the play controls. The render view's surface is handed to the player while it exists.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready, so PREPARED, PLAYING,
     * PAUSED and PLAYBACK_COMPLETED allow playback calls.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public IMediaPlayer mediaPlayer;
    /**
     * Set by openVideo, releasePlayer, the player callbacks and by start and pause once a player
     * is ready.
     */
    public int currentState = STATE_IDLE;
    /**
     * Changed even while no player is ready, so a request made during preparation is kept until
     * onPrepared acts on it.
     */
    public int targetState = STATE_IDLE;
    public final Context context;

    private Uri uri;
    private Map<String, String> headers;
    private Map<String, String> rtmpParams;
    /**
     * Read only when a player is built, and also makes both canSeek methods return false.
     */
    private boolean streaming;
    private AspectRenderView renderView;
    /**
     * Null until the render surface exists and after it is destroyed. openVideo passes it on as it
     * is, and surfaceCreated attaches it later.
     */
    private SurfaceHolder surfaceHolder;
    private PlayerController mediaController;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Live streams ask the player to reconnect when the connection drops.
     */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setVideoUri(Uri uri, Map<String, String> headers, Map<String, String> rtmpParams) {
        this.uri = uri;
        this.headers = headers;
        this.rtmpParams = rtmpParams;
        // Opens at once, so setStreaming and the listeners must be set beforehand to affect this
        // player, since they are read when it is built.
        openVideo();
    }

    /**
     * Opens the current URI again with a new player.
     */
    public void restart() {
        // Forces the target to playing, so the new player starts once prepared even after an
        // earlier pause, error or completion.
        targetState = STATE_PLAYING;
        openVideo();
    }

    private void openVideo() {
        // The old player is released before a new one is made, which resets currentState to IDLE
        // when there was one.
        releasePlayer();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        IjkMediaPlayer player = new IjkMediaPlayer();
        if (streaming) {
            // The reconnect format option is set only for streams.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", "1");
        }
        // Each entry becomes one format option, name to value, on the new player.
        if (rtmpParams != null) {
            for (Map.Entry<String, String> param : rtmpParams.entrySet()) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, param.getKey(), param.getValue());
            }
        }
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // PREPARED is set before the outside listener runs, so a start() from that
                // listener already passes isInPlaybackState and the check below then sees the
                // player playing.
                currentState = STATE_PREPARED;
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
                if (mp.isPlaying()) currentState = STATE_PLAYING;
                else if (targetState == STATE_PLAYING) start();
            }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // With no listener set, it reports the info as not handled.
                return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Both states become ERROR, so later calls do nothing until restart builds a new
                // player.
                currentState = STATE_ERROR;
                targetState = STATE_ERROR;
                if (onErrorListener != null) onErrorListener.onError(mp, what, extra);
                // The view handles every error, so the player does not report a completion too.
                return true;
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                currentState = STATE_PLAYBACK_COMPLETED;
                targetState = STATE_PLAYBACK_COMPLETED;
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            }
        });
        // May be null here if the surface does not exist yet; surfaceCreated attaches the display
        // when it does.
        player.setDisplay(surfaceHolder);
        // uri must have been set by setVideoUri first, or toString fails on null.
        player.setDataSource(uri.toString(), headers);
        // Stored before prepareAsync, so the callbacks and the control methods act on this new
        // player.
        mediaPlayer = player;
        currentState = STATE_PREPARING;
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // The state is reset only when a player existed; with none, currentState keeps its
            // value.
            currentState = STATE_IDLE;
        }
    }

    public void setRenderView(AspectRenderView view) {
        // A previous render view is removed so only one surface is inside this layout.
        if (renderView != null) removeView(renderView);
        renderView = view;
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // Covers a surface that appears after the player was made.
                if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Detaches the display so the player no longer draws to the destroyed surface.
                if (mediaPlayer != null) mediaPlayer.setDisplay(null);
            }
        });
        // Placed to fill this view; the render view then shrinks itself to its chosen ratio.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setMediaController(PlayerController controller) {
        mediaController = controller;
        // The controller drives playback through this view's MediaPlayerControl methods and is
        // anchored over it.
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
    }

    public void toggleMediaControls() {
        // Does nothing until a controller has been set.
        if (mediaController == null) return;
        if (mediaController.isShowing()) mediaController.hide();
        else mediaController.show();
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pauses only a player that is actually playing, but always records PAUSED so a pending
        // start is cancelled.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        // Returns -1 when no player is ready to report a duration.
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        // Seeks requested before preparation are dropped, not queued.
        if (isInPlaybackState()) mediaPlayer.seekTo(position);
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0 buffered.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Streams cannot be sought in either direction; other media can.
        return !streaming;
    }

    @Override
    public boolean canSeekForward() {
        return !streaming;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}

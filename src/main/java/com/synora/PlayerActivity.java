/*
 * Plays one live channel, movie or series episode, taken from the intent extras, in an
 * IjkVideoView, with info, channel-list and program-guide overlays for live TV. onCreate reads the
 * extras, adjusts the address and headers, and wires the player listeners. setupPlayer then builds
 * the ads, controller, render view, header map, overlays and buttons. loadStream works out the
 * final address and startPlayback hands it to the view. streamUrl, headerMap and rtmpParams are
 * shared state that startPlayback reads, so setupPlayer must fill headerMap before the first
 * loadStream. The lifecycle methods start and pause the video and a 5-minute analytics loop, and
 * onDestroy releases the player.
 */
package com.synora;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.startapp.android.publish.StartAppAd;
import com.synora.adapter.EpgAdapter;
import com.synora.media.AspectRenderView;
import com.synora.media.IjkVideoView;
import com.synora.media.PlayerController;
import com.synora.model.EpgItem;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@SuppressWarnings({"FieldCanBeLocal", "deprecation"})
public class PlayerActivity extends AppCompatActivity {

    // Set in onCreate and cleared in onDestroy only while it still points at that instance, so
    // destroying an older player never erases a newer one.
    public static Context appContext = null;
    private ImageView aspectRatioButton;
    private ImageView epgButton;
    private ImageView channelsButton;
    private ImageView playPauseButton;
    private ProgressBar progressBar;
    private Runnable analyticsTask;
    private Runnable hideInfoTask;
    private Runnable hideEpgTask;
    private Tracker tracker;
    private RecyclerView.Adapter channelAdapter;
    private InterstitialAd interstitialAd;
    AspectRenderView renderView;
    RecyclerView channelList;
    private String channelId;
    private String streamUrl;
    // The stream address as onCreate leaves it; every loadStream starts again from it.
    private String baseStreamUrl;
    private String channelName;
    private String imageUrl;
    // Raw "Name:value" lines joined by CRLF; onCreate replaces them for movies and series, and
    // setupPlayer parses them into headerMap.
    private String headers;
    // One of typeTv (1, also the default), typeMovie (2) or typeSeries (3); it gates most TV-only
    // behaviour below.
    int type;
    // The play/pause media key toggles on this field rather than asking the player, so every start
    // and pause here also updates it.
    private int playState;
    private boolean adsEnabled;
    // Row of this channel in the shared channel list; toggleChannels scrolls to it.
    private int position;
    IjkVideoView videoView;
    RelativeLayout loadingLayout;
    private RelativeLayout infoLayout;
    private RelativeLayout channelsLayout;
    private RelativeLayout epgLayout;
    private TextView channelNameView;
    private TextView shareView;
    private TextView programView;
    private TextView fbView;
    private TextView synopsisView;
    private ImageView logoView;
    // True when the address starts with Utils.baseUrl; only then does loadStream add the quality
    // and proxy parameters.
    private boolean needsProxy = false;
    // Errors since the last successful prepare; onError retries while it is below 2.
    int errorCount = 0;

    // Filled once in setupPlayer and sent with every setVideoUri call.
    private HashMap<String, String> headerMap = new HashMap<>();
    // Posts the delayed immersive-mode hide after a touch.
    private final Handler handler = new Handler();
    private Handler analyticsHandler = new Handler();
    private Handler infoHandler = new Handler();
    private Handler epgHandler = new Handler();

    // Stays null unless loadStream finds the rtmp pattern in the address; startPlayback passes it
    // to the view as is.
    Map<String, String> rtmpParams = null;

    private final int typeTv = 1;
    private final int typeMovie = 2;
    private final int typeSeries = 3;
    private final int statePlaying = 1;
    private final int statePaused = 2;
    // Empty means the guide has not been loaded successfully yet; toggleEpg fetches only while it
    // is empty.
    private String epgCache = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        PlayerActivity.appContext = this;

        // find views by id
        videoView = findViewById(R.id.videoView);
        loadingLayout = findViewById(R.id.rl_loading);
        infoLayout = findViewById(R.id.rl_info);
        channelNameView = findViewById(R.id.canal_nombre);
        shareView = findViewById(R.id.compartir);
        programView = findViewById(R.id.canal_programa);
        synopsisView = findViewById(R.id.canal_sinopsis);
        fbView = findViewById(R.id.fb);
        logoView = findViewById(R.id.canal_logo);
        progressBar = findViewById(R.id.progress_bar);
        aspectRatioButton = findViewById(R.id.aspectRatio);
        epgButton = findViewById(R.id.btnEPG);
        channelsButton = findViewById(R.id.btnCanales);
        playPauseButton = findViewById(R.id.btnPlayPause);
        channelsLayout = findViewById(R.id.rlCanales);
        epgLayout = findViewById(R.id.layoutEpg);
        channelList = findViewById(R.id.rv);

        channelId = getIntent().getStringExtra("id");
        streamUrl = getIntent().getStringExtra("url");
        channelName = getIntent().getStringExtra("nombre");
        imageUrl = getIntent().getStringExtra("imagen");
        headers = getIntent().getStringExtra("headers");
        // getExtras() is used without a null check, so the intent must carry extras; both start
        // overloads always add them.
        type = getIntent().getExtras().getInt("tipo", typeTv);
        position = getIntent().getExtras().getInt("position", 0);

        // The query string is added with "?", which is why later additions in loadStream begin
        // with "&".
        if (streamUrl.startsWith(Utils.baseUrl)) {
            streamUrl = streamUrl + "?" + Utils.queryString;
            needsProxy = true;
        }

        if (type != typeTv) {
            // The headers from the intent are replaced here. The Referer is the address after the
            // query string above was added.
            headers = "User-Agent:" + Utils.randomUserAgent() + "\r\nReferer:" + streamUrl;
        }

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // A successful prepare refills the retry budget, so only errors in a row lead to
                // the dialog.
                errorCount = 0;
                mp.start();
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Shows the loading layout while the player buffers and hides it when buffering
                // ends; other info codes are ignored.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        loadingLayout.setVisibility(View.VISIBLE);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        loadingLayout.setVisibility(View.INVISIBLE);
                        break;
                }

                return false;
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Post-increment: errors 1 and 2 (count 0 and 1) retry after 1.25 s, and error 3
                // (count 2) shows the dialog instead.
                if (errorCount++ < 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry reuses the streamUrl already computed, without reading the
                            // preferences or testing the proxy again.
                            PlayerActivity.this.startPlayback();
                        }
                    }, 1250);
                } else {
                    String typeName = type == typeTv ? "canal" : "video";
                    AlertDialog alertDialog = new AlertDialog.Builder(PlayerActivity.this)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNeutralButton("Reintentar", new DialogInterface.OnClickListener() {
                                // Unlike the automatic retries, this goes through loadStream,
                                // which rebuilds the address and may test the proxy again.
                                public void onClick(DialogInterface dialog, int which) {
                                    // reset the error count before retrying
                                    errorCount = 0;
                                    // re-attempt to restart playback
                                    loadStream();
                                    dialog.dismiss();
                                }
                            }).setTitle("Lo " +
                                    "sentimos" +
                                    " este " + typeName +
                                    " no esta disponible, intente mas tarde")
                            .create();

                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back (key 4) closes the player as well as the dialog. Other keys
                            // reach the dialog, so a remote can move between its buttons.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                finish();
                                dialog.dismiss();
                            }
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    });

                    alertDialog.show();
                }
                return false;
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // A live channel that ends is restarted with the loading layout shown; a movie or
                // episode closes the player.
                if (type == typeTv) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    videoView.restart();
                } else {
                    finish();
                }
            }
        });

        // loadStream rebuilds streamUrl from this value, so it must be saved before the first
        // call; setupPlayer runs first so headerMap is filled when playback starts.
        baseStreamUrl = streamUrl;
        setupPlayer();
        loadStream();
    }

    // Shortcut that opens the player as live TV (type 1).
    public static void start(Context context, String id, String url, String nombre, String imagen, String headers, int position) {
        start(context, id, url, nombre, imagen, headers, position, 1);
    }

    public static void start(Context context, String id, String url, String nombre, String imagen, String headers, int position, int type) {
        // The extra keys here must match the ones onCreate reads.
        Intent i = new Intent(context, PlayerActivity.class);
        i.putExtra("id", id);
        i.putExtra("url", url);
        i.putExtra("nombre", nombre);
        i.putExtra("imagen", imagen);
        i.putExtra("headers", headers);
        i.putExtra("position", position);
        i.putExtra("tipo", type);
        context.startActivity(i);
    }

    final void loadStream() {
        // Native player libraries must be loaded before the view creates a player.
        IjkMediaPlayer.loadLibrariesOnce(null);
        final SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Quality "2" is the default and adds nothing to the address; any other stored value is
        // appended.
        final String quality = preferences.getString("calidad", "2");
        final int proxyStatus = preferences.getInt("statusProxy", HttpURLConnection.HTTP_OK);
        // A retry starts from the address before any quality, proxy or rtmp change, so none is
        // applied twice.
        streamUrl = baseStreamUrl;

        if (needsProxy && type == typeTv) {
            // Example: base "...?q" with quality "1" becomes "...?q&calidad=1".
            if (!quality.equals("2")) {
                streamUrl += "&calidad=" + quality;
            }
        }

        Matcher match = Pattern.compile("rtmp([^\\s<>]*)\\s*<playpath>([^\\s<>]*)\\s*<swfUrl>([^\\s<>]*).*<pageUrl>([^\\s<>]*)\\s*live=(\\d)").matcher(streamUrl);
        if (match.find()) {
            rtmpParams = new HashMap<>();
            rtmpParams.put("rtmp_playpath", match.group(2));
            rtmpParams.put("rtmp_swfurl", match.group(3));
            rtmpParams.put("rtmp_live", match.group(5));
            rtmpParams.put("rtmp_pageurl", match.group(4));
            streamUrl = "rtmp" + match.group(1);
        }

        // The proxy test runs only when the stored status is not 200 (the default is 200).
        // Playback starts in the callback whatever the test returns, adding "&proxy" first when
        // the test fails.
        if (type == typeTv && proxyStatus != HttpURLConnection.HTTP_OK && needsProxy) {
            new Utils.HttpRequestTask(preferences.getString("tp", "testproxy"), new Utils.HttpRequestTask.ResponseCallback() {
                @Override
                public void onResponse(int code, String response) {
                    if (code != HttpURLConnection.HTTP_OK) {
                        streamUrl += "&proxy";
                    }
                    startPlayback();
                }
            }).execute();
        } else {
            startPlayback();
        }
    }

    final void startPlayback() {
        if (type == typeTv) {
            // Only live channels are put in streaming mode.
            videoView.setStreaming(true);
        }
        videoView.setVideoUri(Uri.parse(streamUrl), headerMap, rtmpParams);
        playState = statePlaying;
    }

    private void setupPlayer() {
        final SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        adsEnabled = preferences.getBoolean("ad", true);

        if (adsEnabled) {
            // Alternates two ad networks through "adsN". With adsN 1 and an interval "adt" of 15
            // minutes (900 s), an interstitial loads only if more than 900 s have passed since
            // "adsT". adsN is then set to 2, so the next player shows the other network, stamps
            // adsT and sets adsN back to 1.
            if (preferences.getInt("adsN", 1) == 1) {
                int timeLastAd = preferences.getInt("adsT", 0);
                int delayAd = preferences.getInt("adt", 15) * 60;
                // Seconds since the epoch in an int, the same unit as the stored "adsT".
                int timeSecs = (int) (System.currentTimeMillis() / 1000);

                if (timeLastAd + delayAd < timeSecs) {
                    preferences.edit().putInt("adsN", 2).apply();
                    interstitialAd = new InterstitialAd(this);
                    interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    interstitialAd.setAdListener(new AdListener() {
                        // The interstitial shows itself as soon as it has loaded, over the player.
                        public void onAdLoaded() {
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }
                        }
                    });
                }
            } else {
                StartAppAd.showAd(this);
                preferences.edit().putInt("adsT", (int) (System.currentTimeMillis() / 1000)).apply();
                preferences.edit().putInt("adsN", 1).apply();
            }
        }

        PlayerController mediaController = new PlayerController(this);
        mediaController.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns false, so the key still reaches other handlers after finish() is called.
                if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });

        renderView = new AspectRenderView(this);
        renderView.setAspectRatio(3);

        if (headers != null && !headers.equals("")) {
            // Each line is split at its first colon, so a line must contain one. "User-Agent:abc"
            // gives key "User-Agent" and value "abc", and any space after the colon stays in the
            // value.
            for (String header : headers.split("\r\n")) {
                int delimiter = header.indexOf(":");
                headerMap.put(header.substring(0, delimiter), header.substring(delimiter + 1));
            }
        }

        videoView.setRenderView(renderView);

        // Only movies and episodes get the seek controller; live TV uses the custom buttons.
        if (type != typeTv) {
            videoView.setMediaController(mediaController);
        }

        // Inserting "B3" after "#" adds an alpha byte of 179/255 (about 70% opacity). "#2196F3"
        // becomes "#B32196F3", so themeColor must be a six-digit "#RRGGBB".
        infoLayout.getChildAt(0).setBackgroundColor(Color.parseColor(MainActivity.themeColor.replace("#", "#B3")));

        if (type == typeTv) {
            infoLayout.getChildAt(1).setBackgroundColor(Color.parseColor(MainActivity.themeColor.replace("#", "#B3")));
        } else {
            infoLayout.getChildAt(1).setVisibility(View.INVISIBLE);
            // The text must be at least nine characters long or substring throws.
            fbView.setText(fbView.getText().toString().substring(9));
        }

        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.SRC_IN);

        // imageUrl must not be null; an empty string skips loading the logo.
        if (type != typeSeries && !imageUrl.isEmpty()) {
            com.squareup.picasso.Picasso.with(this).load(imageUrl).into(logoView, null);
        }

        setTitle(channelName);
        channelNameView.setText(channelName);

        if (type == typeTv) {
            String query;
            // Builds the relative request for the channel's current programme. Channel id "0" also
            // sends the channel name, URL-encoded, as "c".
            query = Utils.hexToString("63616e616c2f") + channelId;
            if (channelId.equals("0")) {
                try {
                    query = Utils.hexToString("63616e616c2f") + channelId + "?c=" + URLEncoder.encode(channelName, "UTF-8");
                } catch (Exception e) {
                }
            }

            new Utils.HttpRequestTask(query, new Utils.HttpRequestTask.ResponseCallback() {
                @Override
                public void onResponse(int code, String response) {
                    try {
                        String title;
                        String description;
                        // Expects a JSON array whose first two items are the title and the
                        // description. A failed request or bad JSON is swallowed, so the overlay
                        // is then not shown.
                        JSONArray jArray = new JSONArray(response);
                        title = jArray.getString(0);
                        description = jArray.getString(1);

                        if (title.equals("")) {
                            title = "Información no disponible";
                        }

                        // A description over 350 characters is cut at the first space at or after
                        // index 350. One of 400 characters with a space at 362 keeps 362
                        // characters plus "...", and one with no such space stays whole.
                        if (description.length() > 350) {
                            int index = description.indexOf(" ", 350);
                            if (index >= 0) {
                                description = description.substring(0, index) + "...";
                            }
                        }

                        programView.setText(title);
                        synopsisView.setText(description);
                        showInfoOverlay();
                    } catch (Exception e) {
                    }
                }
            }).execute();
        } else {
            // Movies and episodes have no programme lookup, so the overlay shows at once.
            showInfoOverlay();
            if (type == typeSeries) {
                logoView.getLayoutParams().width = 20;
            }
        }

        videoView.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Removing the task first means quick repeated taps reset a single 3 s
                    // countdown rather than queueing several.
                    handler.removeCallbacks(hideSystemUiTask);
                    handler.postDelayed(hideSystemUiTask, 3000);
                }
                // Returns false so the touch still reaches the views underneath.
                return false;
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The tag records the current ratio button state: 1 switches to ratio 5 on the next click,
        // 2 to ratio 4.
        aspectRatioButton.setTag(1);
        aspectRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) aspectRatioButton.getTag() == 1) {
                    renderView.setAspectRatio(5);
                    aspectRatioButton.setImageResource(R.drawable.btn_aspect_43);
                    aspectRatioButton.setTag(2);
                } else {
                    renderView.setAspectRatio(4);
                    aspectRatioButton.setImageResource(R.drawable.btn_aspect_169);
                    aspectRatioButton.setTag(1);
                }

                // tracker is assigned in onResume, which runs before the user can click.
                tracker.send(
                        new HitBuilders.EventBuilder().setCategory("Botones")
                                .setAction("AspectRatio")
                                .build());
            }
        });

        if (type == typeTv) {
            // A long press on the video opens or closes the channel list, the same as the channels
            // button.
            videoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleChannels();
                    return true;
                }
            });

            channelsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChannels();
                }
            });

            epgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEpg();
                }
            });

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the player's own state and keeps playState and the button icon in line
                    // with it.
                    if (videoView.isPlaying()) {
                        playState = statePaused;
                        videoView.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_white_24dp);
                    } else {
                        playState = statePlaying;
                        videoView.start();
                        playPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp);
                    }
                }
            });
        } else {
            epgButton.setVisibility(View.INVISIBLE);
            channelsButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showInfoOverlay() {
        infoLayout.setVisibility(View.VISIBLE);
        // The task is created once, so removeCallbacks always finds the same Runnable that was
        // posted.
        if (hideInfoTask == null) {
            hideInfoTask = new Runnable() {
                @Override
                public void run() {
                    infoLayout.setVisibility(View.INVISIBLE);
                }
            };
        }

        // Hides the overlay 5 s after it is last shown.
        infoHandler.removeCallbacks(hideInfoTask);
        infoHandler.postDelayed(hideInfoTask, 5000);

        // The listener is set again on each call. A tap restarts the 5 s countdown, shows the
        // overlay, and for movies and episodes also toggles the seek controls.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoHandler.removeCallbacks(hideInfoTask);
                infoHandler.postDelayed(hideInfoTask, 5000);
                infoLayout.setVisibility(View.VISIBLE);

                if (type != typeTv) {
                    videoView.toggleMediaControls();
                }
            }
        });
    }

    /**
     * Switches to immersive mode using a delayed hide
     */
    private final Runnable hideSystemUiTask = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    private void hideSystemUi() {
        // Hides the status and navigation bars in sticky immersive mode; onResume calls it and so
        // does the task posted 3 s after each touch.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key listed below counts as handled and does not reach the base class; only the
        // default case asks super.
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:

                // play
                playState = statePlaying;
                videoView.start();
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                // pause
                playState = statePaused;
                videoView.pause();
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:

                // rewind
                if (type != typeTv) {
                    // Steps back 10 s and clamps at the start: from 7000 ms the target is -3000,
                    // so it seeks to 0.
                    int rewindPos = videoView.getCurrentPosition() - 1000 * 10;

                    if (rewindPos > 0) {
                        videoView.seekTo(rewindPos);
                    } else {
                        videoView.seekTo(0);
                    }
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:

                // fast forward
                if (type != typeTv) {
                    int duration = videoView.getDuration();
                    int forwardPos = videoView.getCurrentPosition() + 1000 * 10;

                    // A jump past the end is ignored: at 95000 ms of 100000 the target 105000 is
                    // not below the duration, so nothing happens.
                    if (forwardPos < duration) {
                        videoView.seekTo(forwardPos);
                    }
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                // play/pause toggle
                if (playState == statePlaying) {
                    playState = statePaused;
                    videoView.pause();
                } else {
                    playState = statePlaying;
                    videoView.start();
                }
                break;

            case KeyEvent.KEYCODE_INFO:

                // info overlay
                showInfoOverlay();
                break;

            case KeyEvent.KEYCODE_TV:
            case KeyEvent.KEYCODE_TV_CONTENTS_MENU:

                // go to main
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;

            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_PROG_RED:

                // EPG toggle
                toggleEpg();
                break;

            case KeyEvent.KEYCODE_PROG_GREEN:

                // channels toggle
                if (type == typeTv) {
                    toggleChannels();
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);

                break;
        }

        return handled;
    }

    // handle some lifecycle changes
    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the video that onPause paused.
        videoView.start();

        hideSystemUi();

        // get tracker
        tracker = ((AnalyticsApplication) getApplication()).getTracker();

        // Sets the screen name sent with analytics hits as a type prefix plus the title.
        if (type == typeSeries) {
            tracker.set("&cd", "Serie " + channelName);
        } else if (type == typeMovie) {
            tracker.set("&cd", "Pelicula " + channelName);
        } else {
            tracker.set("&cd", "TV " + channelName);
        }

        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // A new Runnable is made on each resume and reposts itself every 5 minutes; onPause
        // removes the current one, so only one loop runs at a time.
        analyticsTask = new Runnable() {
            @Override
            public void run() {
                if (type == typeSeries) {
                    tracker.set("&cd", "Serie " + channelName);
                } else if (type == typeMovie) {
                    tracker.set("&cd", "Pelicula " + channelName);
                } else {
                    tracker.set("&cd", "TV " + channelName);
                }

                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                analyticsHandler.postDelayed(this, 5 * 60 * 1000);
            }
        };

        // The hit above counts this resume; the task repeats it from 5 minutes on.
        analyticsHandler.postDelayed(analyticsTask, 5 * 60 * 1000);
    }

    @Override
    protected void onPause() {
        videoView.pause();
        // Stops the analytics loop while the player is in the background.
        analyticsHandler.removeCallbacks(analyticsTask);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // release the player and give up audio focus
        if (videoView.mediaPlayer != null) {
            videoView.mediaPlayer.stop();
            videoView.mediaPlayer.release();
            videoView.mediaPlayer = null;
            videoView.currentState = IjkVideoView.STATE_IDLE;
            videoView.targetState = IjkVideoView.STATE_IDLE;
            ((AudioManager) videoView.context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
        // Called on every destroy, whether or not a player existed.
        IjkMediaPlayer.native_profileEnd();
        if (PlayerActivity.appContext == this) {
            PlayerActivity.appContext = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open channel list or guide; only when both are hidden does it leave
        // the player.
        if (channelsLayout.getVisibility() == View.VISIBLE || epgLayout.getVisibility() == View.VISIBLE) {
            channelsLayout.setVisibility(View.INVISIBLE);
            epgLayout.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    public final void toggleChannels() {
        if (channelsLayout.getVisibility() == View.VISIBLE) {
            // Hiding uses GONE here and INVISIBLE on back or after the timeout; each counts as not
            // visible for the next toggle.
            channelsLayout.setVisibility(View.GONE);
        } else {
            // The adapter is rebuilt on each opening from the list in MainActivity, so the channel
            // list always shows that list's current contents.
            channelAdapter = new ChannelAdapter(this, MainActivity.channelList.items, "lista_sencilla");
            channelList.setHasFixedSize(true);
            channelList.setLayoutManager(new LinearLayoutManager(this));
            channelList.setAdapter(channelAdapter);
            ((LinearLayoutManager) channelList.getLayoutManager()).scrollToPositionWithOffset(position, 10);

            channelsLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);

            tracker.send(
                    new HitBuilders.EventBuilder().setCategory("Botones")
                            .setAction("Lista Canales")
                            .build());
        }
    }

    public final void toggleEpg() {
        if (epgLayout.getVisibility() == View.VISIBLE) {
            epgLayout.setVisibility(View.GONE);
        } else {
            if (hideEpgTask == null) {
                hideEpgTask = new Runnable() {
                    @Override
                    public void run() {
                        epgLayout.setVisibility(View.INVISIBLE);
                    }
                };
            }
            epgHandler.removeCallbacks(hideEpgTask);
            // The guide hides itself 12.5 s (5000 × 2 + 2500 ms) after its last opening.
            epgHandler.postDelayed(hideEpgTask, 5000 * 2 + 2500);

            epgLayout.setVisibility(View.VISIBLE);
            // The guide replaces the info overlay instead of covering it.
            infoLayout.setVisibility(View.GONE);

            // The guide is fetched once per activity. A non-200 response or a malformed guide
            // leaves the cache empty, so the next opening tries again. Later openings reuse the
            // list already filled.
            if (epgCache.isEmpty()) {
                final ListView epgList = findViewById(R.id.listaEpg);

                final List<EpgItem> itemList = new ArrayList<>();
                // The adapter wraps itemList, which the response callback fills before
                // notifyDataSetChanged.
                final EpgAdapter adapter = new EpgAdapter(this, itemList);
                epgList.setAdapter(adapter);

                // Opening the guide again before this request returns starts another request with
                // a new adapter, since the cache is still empty.
                new Utils.HttpRequestTask(Utils.apiUrl + "epg/" + channelId, new Utils.HttpRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(int code, String response) {
                        if (code != HttpURLConnection.HTTP_OK) {
                            // When the request ends, child 1 is hidden, and child 0 is shown
                            // whenever there is nothing to list.
                            epgLayout.getChildAt(1).setVisibility(View.GONE);
                            epgLayout.getChildAt(0).setVisibility(View.VISIBLE);
                        } else {
                            epgCache = response;

                            try {
                                JSONArray jsonArray = new JSONArray(epgCache);
                                JSONArray entry;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each guide entry is a nested array whose first two strings
                                    // become one EpgItem.
                                    entry = jsonArray.getJSONArray(i);
                                    itemList.add(new EpgItem(entry.getString(0), entry.getString(1)));
                                }

                                epgLayout.getChildAt(1).setVisibility(View.GONE);

                                if (itemList.size() == 0) {
                                    epgLayout.getChildAt(0).setVisibility(View.VISIBLE);
                                } else {
                                    epgList.setVisibility(View.VISIBLE);
                                }

                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                // A malformed guide is shown as no guide.
                                epgCache = "";
                                epgLayout.getChildAt(1).setVisibility(View.GONE);
                                epgLayout.getChildAt(0).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }).execute();
            }

            tracker.send(
                    new HitBuilders.EventBuilder().setCategory("Botones")
                            .setAction("EPG")
                            .build());
        }
    }
}

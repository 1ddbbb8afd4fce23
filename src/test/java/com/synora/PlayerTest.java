/*
 * Exercises PlayerActivity: how stream URLs and request headers are built, retries and the error
 * dialog, and what happens at the end of a stream. It also covers the programme info and guide
 * overlays, the channel overlay, the aspect button, media keys and ad network rotation. Players
 * are reached either by tapping a TV list row (play) or through PlayerActivity.start (start). Both
 * build the activity from the intent MainActivity recorded. advance idles the main looper for a
 * span of virtual time so delayed work runs in order. count matches whole entries of
 * Backend.requests, which hold text such as "GET " followed by the URL.
 */
package com.synora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.synora.backend.Backend;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerTest extends AppTest {
    /** MainActivity unlocked on the TV list, once its channels are listed and the proxy status is stored. */
    static MainActivity startTv() {
        // The wait also needs statusProxy stored, because the stream URL depends on the proxy
        // status (see the proxy test).
        prefs().edit().putBoolean("listaPrincipal", true).commit();
        MainActivity main = startUnlocked();
        waitFor("channels", () -> MainActivity.channelList != null && prefs().contains("statusProxy"));
        return main;
    }

    /** Taps the channel at position in the TV list: the player it starts. */
    static PlayerActivity play(MainActivity main, int position) {
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.rv);
        // A RecyclerView has views only for rows near the screen, so the list is scrolled to
        // position before the row is clicked.
        list.scrollToPosition(position);
        row(list, position).performClick();
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static PlayerActivity start(MainActivity main, String id, String url, String name, String headers, int type) {
        // The empty string and 0 fill the two arguments these tests never vary.
        PlayerActivity.start(main, id, url, name, "", headers, 0, type);
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static long count(String request) {
        // The list's lock is held while streaming it, so requests added meanwhile from other
        // threads do not disturb the count.
        synchronized (Backend.requests) {
            return Backend.requests.stream().filter(request::equals).count();
        }
    }

    static void key(PlayerActivity player, int code) {
        player.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** The video surface's width in a 1600x900 space. */
    static int width(PlayerActivity player) {
        // Exact specs of 1600 by 900 let the render view apply its aspect mode. 4:3 over a 900
        // height gives 1200, while 16:9 fills the full 1600 width.
        int size = View.MeasureSpec.EXACTLY;
        player.renderView.measure(View.MeasureSpec.makeMeasureSpec(1600, size), View.MeasureSpec.makeMeasureSpec(900, size));
        return player.renderView.getMeasuredWidth();
    }

    static List<String> info(PlayerActivity player) {
        return texts(player.findViewById(R.id.rl_info));
    }

    @Test
    public void tappedChannelPlaysWithItsCurrentProgrammeShownForFiveSeconds() throws Exception {
        MainActivity main = startTv();
        PlayerActivity player = play(main, 0);
        waitFor("playing", () -> player.videoView.isPlaying());
        SurfaceHolder holder = player.renderView.getHolder();
        // Robolectric's fake holder does not call its callbacks itself, so the test does.
        // Reflection then checks that the IjkMediaPlayer received this holder as its display.
        for (SurfaceHolder.Callback callback : shadowOf(player.renderView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder); // as the device does once the surface exists
        }
        Field display = IjkMediaPlayer.class.getDeclaredField("display");
        display.setAccessible(true);
        assertSame(holder, display.get(player.videoView.mediaPlayer));
        assertEquals(View.INVISIBLE, player.loadingLayout.getVisibility());
        // A count of 1 after surfaceCreated shows that attaching the surface did not request the
        // stream again.
        assertEquals(1, count("GET http://live.example/streaming/noticias24.m3u8?g5f3a9c"));
        waitFor("programme", () -> info(player).size() > 0);
        assertEquals(Arrays.asList("Noticias 24", "Telediario Matinal", "Las noticias de la mañana."), info(player).subList(0, 3));
        // The info panel shows for five seconds: it is still visible at 4900 ms and hidden once
        // 5000 ms have passed.
        advance(4900);
        assertEquals(View.VISIBLE, player.findViewById(R.id.rl_info).getVisibility());
        advance(100);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.rl_info).getVisibility());
    }

    @Test
    public void streamUrlGetsTheQualityAndTheProxyFlagWhenTheProxyTestFails() {
        MainActivity main = startTv();
        // Quality 3, a statusProxy of 500 and the URL stored under tp make the first channel's URL
        // gain &calidad=3&proxy. The URL under tp is requested as well.
        prefs().edit().putString("calidad", "3").putInt("statusProxy", 500).putString("tp", "http://live.example/apiv2/caido").commit();
        play(main, 0);
        waitFor("stream", () -> requested("GET http://live.example/streaming/noticias24.m3u8?g5f3a9c&calidad=3&proxy"));
        assertTrue(requested("GET http://live.example/apiv2/caido"));
        // After tp changes, the third channel gets only &calidad=3. The second channel's URL, on
        // another host, is requested unchanged. Each count of 1 also rules out duplicate requests.
        prefs().edit().putString("tp", "http://live.example/apiv2/testproxy").commit();
        play(main, 2);
        waitFor("stream", () -> count("GET http://live.example/streaming/kids.m3u8?g5f3a9c&calidad=3") == 1);
        play(main, 1);
        waitFor("stream", () -> count("GET http://cdn.example/live/deportes1.m3u8") == 1);
    }

    @Test
    public void moviesSendARandomAgentAndReferrerChannelsTheirHeadersAndRtmpIsSplit() throws Exception {
        // A local HttpServer on a free port records each request's headers and answers 200 with no
        // body, so the player's real HTTP requests can be inspected.
        List<Headers> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestHeaders());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/peli.mp4";
            MainActivity main = startMain();
            start(main, "0", url, "Peli", "User-Agent:Caja/1.0", 2);
            waitFor("movie request", () -> seen.size() == 1);
            // For a movie (type 2) the given User-Agent is replaced by a browser-like one matching
            // the pattern, and the Referer is the stream URL itself.
            assertTrue(seen.get(0).getFirst("User-Agent"), seen.get(0).getFirst("User-Agent").matches("\\(.+ (AppleWebKit|Gecko)/.+"));
            assertEquals(url, seen.get(0).getFirst("Referer"));
            // A channel (type 1) keeps its headers, split on CRLF into User-Agent and X-Token, and
            // sends no Referer.
            start(main, "0", url, "Canal", "User-Agent:Caja/1.0\r\nX-Token:abc", 1);
            waitFor("channel request", () -> seen.size() == 2);
            assertEquals(Arrays.asList("Caja/1.0", "abc", null), Arrays.asList(seen.get(1).getFirst("User-Agent"),
                    seen.get(1).getFirst("X-Token"), seen.get(1).getFirst("Referer")));
            // The URL's <playpath>, <swfUrl> and <pageUrl> parts and its live=1 suffix become the
            // rtmp_ options stored in rtmpParams.
            PlayerActivity rtmp = start(main, "0", "rtmp://media.example/live <playpath>canal7 <swfUrl>http://media.example/p.swf"
                    + " <pageUrl>http://media.example/tv live=1", "Rtmp", "", 1);
            assertEquals(Map.of("rtmp_playpath", "canal7", "rtmp_swfurl", "http://media.example/p.swf",
                    "rtmp_pageurl", "http://media.example/tv", "rtmp_live", "1"), rtmp.rtmpParams);
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableStreamIsRetriedTwiceThenOffersRetryAndBackCloses() {
        String get = "GET http://streams.example/falta.mp4";
        PlayerActivity player = start(startMain(), "0", "http://streams.example/falta.mp4", "Falta", "", 2);
        for (int n = 1; n <= 6; n++) {
            final int tries = n;
            // Six tries form two rounds of three, and errorCount follows (tries - 1) % 3 + 1. For
            // example, try 4 gives 3 % 3 + 1 = 1, so the count restarts.
            waitFor("try " + n, () -> count(get) == tries && player.errorCount == (tries - 1) % 3 + 1);
            if (n % 3 != 0) {
                // After the first and second failure of a round, no retry is sent within 1200 ms.
                // The next try follows by 1250 ms and is awaited at the top of the loop.
                advance(1200);
                assertEquals(n, count(get));
                advance(50);
            } else if (n == 3) {
                // The third failure shows the error dialog. Pressing its neutral button dismisses
                // it and leads on to try 4.
                assertEquals(Arrays.asList("Lo sentimos este video no esta disponible, intente mas tarde", "Reintentar", "Ok"),
                        texts(MoviesTest.dialog().getWindow().getDecorView()));
                MoviesTest.press(DialogInterface.BUTTON_NEUTRAL);
                assertFalse(MoviesTest.dialog().isShowing());
            }
        }
        // Back on the latest dialog finishes the player.
        MoviesTest.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void theEndOfALiveStreamRestartsItAndTheEndOfAMovieClosesThePlayer() {
        MainActivity main = startTv();
        PlayerActivity live = play(main, 0);
        waitFor("playing", () -> live.videoView.isPlaying());
        // An hour of virtual time runs the live stream to its end. The player then shows loading
        // and requests the same URL a second time rather than closing.
        advance(3600 * 1000);
        assertEquals(View.VISIBLE, live.loadingLayout.getVisibility());
        waitFor("restart", () -> count("GET http://live.example/streaming/noticias24.m3u8?g5f3a9c") == 2 && live.videoView.isPlaying());
        assertFalse(live.isFinishing());
        PlayerActivity movie = start(main, "0", "http://streams.example/peli1.mp4", "El Gran Viaje", "", 2);
        waitFor("playing", () -> movie.videoView.isPlaying());
        // The movie's player is still open at 1900 ms and finishing once 2000 ms have passed.
        advance(1900);
        assertFalse(movie.isFinishing());
        advance(100);
        assertTrue(movie.isFinishing());
    }

    @Test
    public void infoShowsAPlaceholderTitleCutsLongSynopsesAndFindsUnnumberedChannelsByName() {
        MainActivity main = startTv();
        PlayerActivity sports = play(main, 1);
        waitFor("programme", () -> info(sports).contains("Liga en Directo"));
        String synopsis = ((TextView) sports.findViewById(R.id.canal_sinopsis)).getText().toString();
        // The long synopsis is cut to 362 characters that end with three dots.
        assertEquals(362, synopsis.length());
        assertTrue(synopsis, synopsis.endsWith(" comentarios de exjugadores..."));
        PlayerActivity classic = play(main, 3);
        // The channel at position 3 has no programme, so the info panel shows the placeholder
        // title.
        waitFor("placeholder", () -> info(classic).contains("Información no disponible"));
        // Started directly with id 0, this channel's programme can be found only by its name.
        PlayerActivity local = start(main, "0", "http://cdn.example/live/local.m3u8", "Canal Local", "", 1);
        waitFor("by name", () -> info(local).contains("Noticiero Local"));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void guideAndChannelListOverlaysOpenAndBackClosesThemFirst() {
        MainActivity main = startTv();
        PlayerActivity news = play(main, 0);
        news.findViewById(R.id.btnEPG).performClick();
        // The guide lists a time and a title per programme, so six texts mean three programmes.
        waitFor("guide", () -> texts(news.findViewById(R.id.listaEpg)).size() == 6);
        assertEquals(Arrays.asList("06:00", "Telediario Matinal", "09:00", "Deportes al Día", "12:00", "Telediario Mediodía"),
                texts(news.findViewById(R.id.listaEpg)));
        PlayerActivity kids = play(main, 2);
        View guide = kids.findViewById(R.id.layoutEpg);
        // Key code 172 opens the guide too. The kids channel has no guide, so only the empty
        // message appears.
        key(kids, 172);
        waitFor("no guide", () -> texts(guide).equals(Arrays.asList("No hay guía disponible")));
        // Back first closes an open overlay, and only with none open does it finish the player.
        kids.onBackPressed();
        assertEquals(View.INVISIBLE, guide.getVisibility());
        kids.findViewById(R.id.btnCanales).performClick();
        View overlay = kids.findViewById(R.id.rlCanales);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        LinearLayoutManager layout = (LinearLayoutManager) kids.channelList.getLayoutManager();
        // The channel overlay scrolls so the current channel, position 2, sits at the top with a
        // top offset of 10.
        waitFor("current channel at the top", () -> layout.findViewByPosition(2) != null && layout.findViewByPosition(2).getTop() == 10);
        assertTrue(texts(overlay).contains("Kids TV"));
        kids.onBackPressed();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertFalse(kids.isFinishing());
        kids.onBackPressed();
        assertTrue(kids.isFinishing());
    }

    @Test
    public void aspectPlayPauseAndMediaKeysControlThePlayback() {
        MainActivity main = startTv();
        PlayerActivity live = play(main, 0);
        waitFor("playing", () -> live.videoView.isPlaying());
        android.widget.ImageView aspect = live.findViewById(R.id.aspectRatio);
        aspect.performClick();
        // One click switches to 4:3 (1200 of 1600 wide); a second click returns to 16:9 at full
        // width.
        assertEquals(R.drawable.btn_aspect_43, shadowOf(aspect.getDrawable()).getCreatedFromResId());
        assertEquals(1200, width(live));
        aspect.performClick();
        assertEquals(R.drawable.btn_aspect_169, shadowOf(aspect.getDrawable()).getCreatedFromResId());
        assertEquals(1600, width(live));
        live.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(live.videoView.isPlaying());
        live.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(live.videoView.isPlaying());
        advance(30000);
        int at = live.videoView.getCurrentPosition();
        // Rewind does nothing on a live channel, so the position is unchanged.
        key(live, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(at, live.videoView.getCurrentPosition());
        PlayerActivity movie = start(main, "0", "http://streams.example/peli2.mp4", "Risas en Familia", "", 2);
        waitFor("playing", () -> movie.videoView.isPlaying());
        advance(30000);
        at = movie.videoView.getCurrentPosition();
        key(movie, KeyEvent.KEYCODE_MEDIA_REWIND);
        // On a movie, rewind and fast forward each step by 10000 ms, so the two cancel out.
        assertEquals(at - 10000, movie.videoView.getCurrentPosition());
        key(movie, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(at, movie.videoView.getCurrentPosition());
        // PAUSE and PLAY set the state, while PLAY_PAUSE toggles it, here from playing to paused.
        key(movie, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(movie.videoView.isPlaying());
        key(movie, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(movie.videoView.isPlaying());
        key(movie, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(movie.videoView.isPlaying());
    }

    @Test
    public void adsAlternateBetweenTheTwoNetworksAfterTheCooldown() {
        MainActivity main = startMain();
        int[] network = new int[5];
        for (int i = 0; i < 5; i++) {
            // the fourth player starts with ads off, the fifth with ads on again, both once the 15-minute cooldown has passed
            if (i == 3) prefs().edit().putInt("adsT", prefs().getInt("adsT", 0) - 15 * 60 - 1).putBoolean("ad", false).commit();
            if (i == 4) prefs().edit().remove("ad").commit();
            start(main, "0", "http://streams.example/peli1.mp4", "Peli", "", 2);
            // adsN is read after each start, giving 2, 1, 1, 1, 2. The first two starts alternate,
            // the third keeps 1, the fourth starts with ads off and leaves 1, and the fifth
            // returns to 2.
            network[i] = prefs().getInt("adsN", 0);
        }
        assertArrayEquals(new int[] {2, 1, 1, 1, 2}, network);
    }
}

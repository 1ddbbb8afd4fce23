/*
 * Tests that playback started while a cast session is active is loaded on the cast device instead
 * of playing locally, and that the expanded controls then open. Each test starts a session through
 * the process-wide session manager. It triggers playback from a TV channel, a movie, a link
 * chooser or an episode, then reads back the loaded MediaInfo through sent(). controlsOpened
 * checks that the controls activity was started and that its play/pause button reaches the remote
 * client. The session outlives the test, so endSession closes it after each test.
 */
package com.synora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.synora.cast.ExpandedControlsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CastTest extends AppTest {
    /** The cast session manager (its sessions outlive a test). */
    static SessionManager manager() {
        // CastContext.getSharedInstance returns one instance per process, so every test and helper
        // sees the same manager and whatever session an earlier step started.
        return CastContext.getSharedInstance(app()).getSessionManager();
    }

    @After
    public void endSession() {
        // Without this, a session left by one test would still be current in the next, and
        // answeringSiToTheExitQuestionEndsTheCastSession's assertNull, for example, could not tell
        // who ended it.
        manager().endCurrentSession(true);
    }

    /** What the cast device was sent: content, stream type, MIME type, title and image. */
    static List<Object> sent() {
        // Needs a current session with media already loaded; with no session or no load this chain
        // throws instead of returning a list.
        MediaInfo info = manager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        // The order is fixed so that tests can compare against a literal Arrays.asList; only the
        // first metadata image is read.
        return Arrays.asList(info.contentId, info.streamType, info.contentType, info.metadata.getString(MediaMetadata.KEY_TITLE),
                info.metadata.getImages().get(0).getUrl().toString());
    }

    /** The expanded controls the given activity started, showing the title. */
    static void controlsOpened(android.app.Activity from, String title) {
        // The start does not happen synchronously with the click, so this polls until some
        // activity has been started from the given one.
        waitFor("controls", () -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the recorded intent, so a later call in the same test
        // sees only newer starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ExpandedControlsActivity.class.getName(), intent.getComponent().getClassName());
        // The controls are built from the very intent the app sent, so they show what the app
        // asked for.
        ExpandedControlsActivity controls = Robolectric.buildActivity(ExpandedControlsActivity.class, intent).setup().get();
        assertTrue(texts(controls.getWindow().getDecorView()).contains(title));
        controls.findViewById(R.id.btnPlayPause).performClick();
        // After play/pause is tapped on playing media, the remote client must report not playing;
        // this shows the button drives the current session's client.
        assertFalse(manager().getCurrentCastSession().getRemoteMediaClient().isPlaying());
    }

    @Test
    public void aTappedChannelIsSentToTheCastDeviceAndTheControlsOpen() {
        MainActivity main = PlayerTest.startTv();
        // The session must exist before the tap so the tap loads on the device rather than
        // starting the local player.
        manager().startSession();
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.rv);
        row(list, 0).performClick();
        // The first channel's stream URL is sent wrapped as the u= parameter of the live.example
        // cast address, as a live HLS stream with the channel's logo.
        assertEquals(Arrays.asList("http://live.example/cast?u=http://live.example/streaming/noticias24.m3u8", MediaInfo.STREAM_TYPE_LIVE,
                "application/x-mpegURL", "Noticias 24", "http://puu.sh/nA1/noticias24.png"), sent());
        controlsOpened(main, "Noticias 24");
        row(list, 1).performClick();
        // The second channel's URL is sent unwrapped, so how contentId is built depends on that
        // channel's data and not only on the session.
        assertEquals("http://cdn.example/live/deportes1.m3u8", sent().get(0));
    }

    @Test
    public void aMovieLinkAChosenLinkAndAnEpisodeAreResolvedAndSentAsBufferedMp4() {
        MainActivity main = startUnlocked();
        manager().startSession();
        PeliculaActivity movie = MoviesTest.openMovie(main, 0);
        movie.findViewById(R.id.btnPlay).performClick();
        // Controls are checked before sent() because controlsOpened waits for the start, which
        // follows the load that sent() reads.
        controlsOpened(movie, "El Gran Viaje");
        assertEquals(Arrays.asList("http://streams.example/peli1.mp4", MediaInfo.STREAM_TYPE_BUFFERED, "video/mp4", "El Gran Viaje",
                "https://image.tmdb.org/t/p/w185/granviaje.jpg"), sent());
        // The second movie's play button opens the link chooser; tapping its first row sends that
        // link directly.
        EnlacesActivity links = Robolectric.buildActivity(EnlacesActivity.class, LinksTest.chooser(main, 1, R.id.btnPlay)).setup().get();
        links.getListView().performItemClick(null, 0, 0);
        controlsOpened(links, "Risas en Familia");
        assertEquals("http://streams.example/peli2.mp4", sent().get(0));
        // The chooser closes itself once the link has been sent.
        assertTrue(links.isFinishing());
        SerieActivity serie = SeriesTest.seasons(SeriesTest.openSeries(main, 0));
        ExpandableListView list = serie.findViewById(R.id.lista);
        list.expandGroup(0);
        waitFor("episodes", () -> texts(list).contains("Piloto"));
        // Child 0 of the expanded list is the season header, so child 1 is the first episode row.
        list.getChildAt(1).performClick();
        controlsOpened(serie, "Piloto");
        // The episode goes out as buffered MP4 and carries the series image, not an image of its
        // own.
        assertEquals(Arrays.asList("http://streams.example/vecinos_1x01.mp4", MediaInfo.STREAM_TYPE_BUFFERED, "video/mp4", "Piloto",
                "https://image.tmdb.org/t/p/w185/vecinos.jpg"), sent());
    }

    @Test
    public void answeringSiToTheExitQuestionEndsTheCastSession() {
        MainActivity main = PlayerTest.startTv();
        manager().startSession();
        main.onBackPressed();
        assertTrue(texts(MoviesTest.dialog().getWindow().getDecorView()).contains("¿Desea salir de la aplicación?"));
        // "Si" is the positive button; it must both end the cast session and finish the activity.
        MoviesTest.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(manager().getCurrentCastSession());
        assertTrue(main.isFinishing());
    }
}

/*
 * Tests the movie link chooser. In play mode it lists each link's quality with flag images, and a
 * tap starts PlayerActivity with the link, title and image. In copy mode a tap resolves the video
 * host's page to a direct file, confirms with a dialog and opens the file. Pages that resolve to
 * nothing end in an error dialog. With a cast session and tipo 1, the error text differs and
 * nothing is sent to the device. tap() gathers a dialog's texts plus any link it opened.
 */
package com.synora;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.squareup.picasso.Picasso;
import com.synora.backend.Backend;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LinksTest extends AppTest {
    /** The chooser the given button of the movie at index opens. */
    static Intent chooser(MainActivity main, int index, int button) {
        PeliculaActivity movie = MoviesTest.openMovie(main, index);
        movie.findViewById(button).performClick();
        // Returns null if the button started nothing.
        return shadowOf(movie).getNextStartedActivity();
    }

    /** Taps a row of a new chooser and presses Ok in the dialog that follows: its texts, then the link opened. */
    static List<String> tap(Intent intent, int position) {
        // Recording the current dialog lets the wait tell a newly shown dialog apart from one left
        // by an earlier tap.
        Dialog before = ShadowDialog.getLatestDialog();
        EnlacesActivity chooser = Robolectric.buildActivity(EnlacesActivity.class, intent).setup().get();
        chooser.getListView().performItemClick(null, position, position);
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        List<String> out = texts(MoviesTest.dialog().getWindow().getDecorView());
        MoviesTest.press(BUTTON_POSITIVE);
        assertTrue(chooser.isFinishing());
        Intent open = shadowOf(chooser).getNextStartedActivity();
        // The result is the dialog texts followed by the opened link, or only the texts when
        // nothing was opened, as in the error cases.
        if (open != null) out.add(open.getDataString());
        return out;
    }

    @After
    public void endSession() {
        // aPageWithNothingToResolveEndsInTheErrorDialog starts a session, which must not reach
        // later tests.
        CastTest.manager().endCurrentSession(true);
    }

    @Test
    public void chooserShowsQualitiesAndFlagsAndPlaysTheTappedLink() {
        MainActivity main = startUnlocked();
        Intent intent = chooser(main, 1, R.id.btnPlay);
        String[] flags = {"http://puu.sh/qlf8z/d12e34aa74.png", "http://puu.sh/qljfQ/53fe53d544.png", "http://puu.sh/qljf6/c85d0d8cf4.png"};
        // Removing the flags from Picasso's cache forces fresh fetches, so requested() can see
        // them even if an earlier test loaded them.
        for (String flag : flags) Picasso.with(app()).invalidate(flag);
        EnlacesActivity chooser = Robolectric.buildActivity(EnlacesActivity.class, intent).setup().get();
        ListView list = chooser.getListView();
        waitFor("rows", () -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("720p", "1080p", "SD"), texts(list));
        for (String flag : flags) waitFor(flag, () -> requested(flag));
        // Row 1 is the 1080p link, whose intent then carries the rapidvideo address.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent play = shadowOf(chooser).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Arrays.asList("http://www.rapidvideo.com/e/RV102B", "Risas en Familia", "http://puu.sh/maUKo/8e150a92a0.png"),
                Arrays.asList(play.getStringExtra("url"), play.getStringExtra("nombre"), play.getStringExtra("imagen")));
        assertEquals(2, play.getIntExtra("tipo", 0));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void copyModeResolvesEachVideoHostsPage() {
        MainActivity main = startUnlocked();
        Intent risas = chooser(main, 1, R.id.btnDescargar);
        String copied = "Enlace copiado, se abrirá ahora";
        assertEquals(Arrays.asList(copied, "Ok", "http://streams.example/peli2.mp4"), tap(risas, 0));
        // The first link resolves without fetching the vidabc download page; only movie 2's link
        // needs it.
        assertFalse(requested("vidabc.com/dl"));
        assertEquals(Arrays.asList(copied, "Ok", "http://streams.example/peli2b.mp4"), tap(risas, 1));
        assertEquals(Arrays.asList(copied, "Ok", "http://streams.example/peli2c.flv"), tap(risas, 2));
        assertEquals(Arrays.asList(copied, "Ok", "http://streams.example/peli3.mp4"), tap(chooser(main, 2, R.id.btnDescargar), 0));
        waitFor("vidabc download page", () -> requested("GET http://vidabc.com/dl?op=view&id=vb102a"));
        // Across all four resolutions, the recorded backend requests hold exactly one unpack call.
        assertEquals(List.of("POST http://live.example/apiv2/unpack?g5f3a9c"),
                Backend.requests.stream().filter(r -> r.contains("unpack")).collect(Collectors.toList()));
    }

    @Test
    public void aPageWithNothingToResolveEndsInTheErrorDialog() {
        MainActivity main = startUnlocked();
        Intent bosque = chooser(main, 3, R.id.btnDescargar);
        assertEquals(Arrays.asList("No se pudo copiar el enlace", "Ok"), tap(bosque, 0));
        assertEquals(Arrays.asList("No se pudo copiar el enlace", "Ok"), tap(bosque, 1));
        CastTest.manager().startSession();
        // Setting tipo to 1 on the same chooser intent switches to the cast path, whose error
        // reads "obtener" instead of "copiar".
        assertEquals(Arrays.asList("No se pudo obtener el enlace", "Ok"), tap(bosque.putExtra("tipo", 1), 1));
        // The failed resolution must leave the device without media.
        assertNull(CastTest.manager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo());
    }
}

/*
 * Drives the movie flow from the side menu: the grid, the details screen with its info, cast and
 * screenshot tabs, the large-image screen, playback and the download dialog. openMovie reaches the
 * details screen by clicking a grid row and building PeliculaActivity from the intent MainActivity
 * recorded, so every test begins there. tab, dialog and press then act on that screen's pager and
 * on the latest dialog. The titles, links and ids checked are those of the data the app loads
 * during the tests.
 */
package com.synora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MoviesTest extends AppTest {
    /** Opens the Peliculas group and taps the movie at index; the details screen once its tabs are set. */
    static PeliculaActivity openMovie(MainActivity main, int index) {
        // Navigation position 1, passed as both position and id, is the movies entry. The wait
        // covers the fragment swap that follows the click.
        main.navList.performItemClick(null, 1, 1);
        waitFor("movies", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MoviesFragment);
        row(main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.rv), index).performClick();
        // Under Robolectric the click only records the intent without launching it. The details
        // activity is therefore built from that intent and taken through setup.
        PeliculaActivity movie = Robolectric.buildActivity(PeliculaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // btnPlay lives in the info tab, so its presence shows that the pager's first page exists.
        waitFor("info tab", () -> movie.findViewById(R.id.btnPlay) != null);
        return movie;
    }

    /** Shows the tab at position: its view. */
    static View tab(PeliculaActivity movie, int position) {
        ViewPager pager = movie.findViewById(R.id.viewpager);
        pager.setCurrentItem(position);
        // Polls until the adapter's fragment for that position has a view, then returns that view.
        waitFor("tab " + position, () -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView() != null);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The dialog shown last. */
    static android.support.v7.app.AlertDialog dialog() {
        return (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the last dialog and lets its listener run. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        // Idling the main looper runs the click listener and anything it posts before the caller
        // checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void gridOpensTheMovieWhoseSingleLinkPlaysAsAMovie() {
        MainActivity main = startUnlocked();
        PeliculaActivity movie = openMovie(main, 0);
        List<String> grid = texts(main.findViewById(R.id.content_frame));
        // Only the first movie shows a rating text, so grid rows add different numbers of texts.
        assertEquals(Arrays.asList("El Gran Viaje", "2016 Aventura", "7", "Risas en Familia", "2018 Comedia", "Noche Oscura"), grid.subList(0, 6));
        Intent opened = movie.getIntent();
        assertEquals(Arrays.asList("101", "El Gran Viaje", "https://image.tmdb.org/t/p/w185/granviaje.jpg", "550101"), Arrays.asList(
                opened.getStringExtra("id"), opened.getStringExtra("nombre"), opened.getStringExtra("imagen"), opened.getStringExtra("extra")));
        // The second movie's posterUrl is the same image that PlaylistTest names LOGO.
        assertEquals("http://puu.sh/maUKo/8e150a92a0.png", MainActivity.movieList.movies.get(1).posterUrl);
        List<String> shown = texts(movie.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("El Gran Viaje", "Información", "Reparto", "Capturas",
                "Una familia cruza el continente en busca de un tesoro perdido.")));
        movie.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(movie).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://streams.example/peli1.mp4", play.getStringExtra("url"));
        // tipo 2 marks a movie; PlayerTest passes 1 when it starts channels.
        assertEquals(2, play.getIntExtra("tipo", 0));
    }

    @Test
    public void postersCastPhotosAndScreenshotsOpenTheLargeImage() {
        MainActivity main = startUnlocked();
        PeliculaActivity movie = openMovie(main, 3);
        // The poster click sends the movie title together with the larger poster image.
        movie.findViewById(R.id.poster1).performClick();
        Intent poster = shadowOf(movie).getNextStartedActivity();
        assertEquals("Bosque Animado", poster.getStringExtra("titulo"));
        assertEquals("https://image.tmdb.org/t/p/w500/bosque2.jpg", poster.getStringExtra("url"));
        View cast = tab(movie, 1);
        row(cast.findViewById(R.id.rv), 2);
        assertEquals(Arrays.asList("Pablo Sanz", "Búho (Voz)", "Lucía Gil", "Ardilla (Voz)", "Marcos León", "Guardabosques"), texts(cast));
        // The cast comes from a credits request keyed by the movie's numeric id, as 550101 is the
        // extra of the first movie.
        assertTrue(requested("GET http://api.themoviedb.org/3/movie/550104/credits?language=es&api_key=tmdbkey0123456789"));
        row(cast.findViewById(R.id.rv), 0).findViewById(R.id.foto).performClick();
        Intent photo = shadowOf(movie).getNextStartedActivity();
        assertEquals("Pablo Sanz", photo.getStringExtra("titulo"));
        assertEquals("https://image.tmdb.org/t/p/w500/pablosanz.jpg", photo.getStringExtra("url"));
        row(tab(movie, 2).findViewById(R.id.rv), 1).findViewById(R.id.captura).performClick();
        Intent capture = shadowOf(movie).getNextStartedActivity();
        // Screenshots carry an empty title, and ImagenActivity then hides its title view. A titled
        // image shows only that title as text.
        assertEquals("", capture.getStringExtra("titulo"));
        assertEquals("https://image.tmdb.org/t/p/w500/bosque_c2.jpg", capture.getStringExtra("url"));
        View untitled = Robolectric.buildActivity(ImagenActivity.class, capture).setup().get().findViewById(R.id.titulo);
        assertEquals(View.GONE, untitled.getVisibility());
        ImagenActivity titled = Robolectric.buildActivity(ImagenActivity.class, poster).setup().get();
        assertEquals(Arrays.asList("Bosque Animado"), texts(titled.getWindow().getDecorView()));
    }

    @Test
    public void downloadWithOneLinkCopiesAndOpensIt() {
        MainActivity main = startUnlocked();
        PeliculaActivity movie = openMovie(main, 0);
        // With a single link there is nothing to choose. Confirming copies the link to the
        // clipboard and opens it with ACTION_VIEW.
        movie.findViewById(R.id.btnDescargar).performClick();
        // The dialog can appear after the click returns, so the test waits until it is showing.
        waitFor("dialog", () -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Enlace copiado, se abrirá ahora"));
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) movie.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("http://streams.example/peli1.mp4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent open = shadowOf(movie).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://streams.example/peli1.mp4", open.getDataString());
    }
}

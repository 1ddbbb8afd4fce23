/*
 * Checks the toolbar search on the TV, movie and series screens. A query keeps the items whose
 * title contains it regardless of case, and an empty query restores the full list. openSearch
 * expands the action item and returns its SearchView, which the tests drive with setQuery.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SearchTest extends AppTest {
    static SearchView openSearch(MainActivity main) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void filtersTvChannelsByTitleWithoutHeadersAndPlaysTheTappedOne() {
        // With ordenLista set to 2 the list has headers, and filtering leaves them out, as the
        // position check below shows.
        prefs().edit().putString("ordenLista", "2").commit();
        MainActivity main = startTv();
        RecyclerView rv = main.findViewById(R.id.rv);
        SearchView search = openSearch(main);
        search.setQuery("CL", false);
        // Only channels whose title contains "cl" in any case remain, each followed by its
        // programme texts.
        waitFor("the filtered channels", () -> texts(rv).equals(Arrays.asList("Dibujos Clásicos", "Series animadas de siempre.",
                "Siguiente: Don Gato", "Cine Clásico", "Información no disponible")));

        rv.getChildAt(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("4", play.getStringExtra("id"));
        assertEquals("http://live.example/streaming/cineclasico.m3u8", play.getStringExtra("url"));
        assertEquals(9, play.getIntExtra("position", -1)); // its place in the full list, headers included
        // After the tap the adapter again holds all 11 items.
        assertEquals(11, MainActivity.channelList.getItemCount());

        search.setQuery("noticias", false);
        assertEquals(1, MainActivity.channelList.getItemCount());
        search.setQuery("", false);
        assertEquals(11, MainActivity.channelList.getItemCount());
        // Clearing the query also collapses the search view back to its icon.
        assertTrue(search.isIconified());
    }

    @Test
    public void filtersMoviesAndSeriesAndAnEmptyQueryRestoresThem() {
        MainActivity main = startTv();
        SearchView search = openSearch(main);
        main.onKeyUp(184, new KeyEvent(KeyEvent.ACTION_UP, 184));
        // A query submitted before the movie list exists must not fail; the later query is the one
        // checked.
        search.setQuery("noche", true); // before the list arrives
        waitFor("the movies", () -> MainActivity.movieList != null);
        search.setQuery("OSCURA", false);
        // "OSCURA" matches "Noche Oscura", so matching ignores case.
        assertEquals(Arrays.asList("Noche Oscura"), titles(MainActivity.movieList.movies));
        search.setQuery("", false);
        assertEquals(4, MainActivity.movieList.getItemCount());

        main.onKeyUp(185, new KeyEvent(KeyEvent.ACTION_UP, 185));
        waitFor("the series", () -> MainActivity.seriesList != null);
        search = openSearch(main);
        search.setQuery("sUr", false);
        // "sUr" matches "Detective Sur", again regardless of case.
        assertEquals(Arrays.asList("Detective Sur"), titles(MainActivity.seriesList.items));
        search.setQuery("", false);
        assertEquals(2, MainActivity.seriesList.getItemCount());
    }

    private static List<String> titles(List<?> items) {
        List<String> out = new ArrayList<>();
        // Movies are named by title and series by nombre.
        for (Object o : items) out.add(o instanceof MovieItem ? ((MovieItem) o).title : ((com.synora.model.SerieItem) o).nombre);
        return out;
    }
}

/*
 * Checks the toolbar's view-mode item. It flips the stored "modo" preference between "lista" and
 * "tabla", swaps its own title and icon, and rebuilds the screen in the content frame. switchMode
 * triggers the item through onOptionsItemSelected and returns the fragment then in content_frame.
 * columns reads the channel grid's span count. The tests toggle twice to go there and back, and
 * each step starts from the preferences the previous one left.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ModeTest extends AppTest {
    static MenuItem vista(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_vista);
    }

    /**
     * Callers check the type of the returned fragment and the "modo" argument it was built with.
     */
    static Fragment switchMode(MainActivity main) {
        main.onOptionsItemSelected(vista(main));
        waitFor("the section rebuilt", () -> true);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The span count is 1 in list mode and 2 in table mode, as the first test asserts.
     */
    static int columns(MainActivity main) {
        return ((GridLayoutManager) ((RecyclerView) main.findViewById(R.id.rv)).getLayoutManager()).getSpanCount();
    }

    @Test
    public void theSwitchSavesTheModeChangesItsItemAndRebuildsTv() {
        MainActivity main = startTv();
        // The starting state is list mode, so the item offers the table view and the grid has a
        // single column.
        assertEquals("Ver en tabla", vista(main).getTitle());
        assertEquals(1, columns(main));

        Fragment tv = switchMode(main);
        assertTrue(tv instanceof ChannelListFragment);
        assertEquals("tabla", prefs().getString("modo", ""));
        assertEquals("Ver en lista", vista(main).getTitle());
        assertEquals(R.drawable.view_list, shadowOf(vista(main).getIcon()).getCreatedFromResId());
        assertEquals(2, columns(main));

        switchMode(main);
        assertEquals("lista", prefs().getString("modo", ""));
        assertEquals("Ver en tabla", vista(main).getTitle());
        assertEquals(R.drawable.view_table, shadowOf(vista(main).getIcon()).getCreatedFromResId());
        assertEquals(1, columns(main));
    }

    @Test
    public void theSwitchRebuildsAnOpenPlaylistHomeMoviesAndSeries() {
        // From the home screen the switch writes "tabla", so the next switch below toggles back.
        assertTrue(switchMode(startMain()) instanceof InicioFragment);
        assertEquals("tabla", prefs().getString("modo", ""));

        Set<String> listas = new HashSet<>();
        listas.add("Deportes|http://playlists.example/deportes.m3u|true");
        prefs().edit().putStringSet("listas", listas).commit();
        // The second activity starts after the playlist is saved, so it opens that playlist. The
        // switch must carry both the new mode and the same url into the rebuilt ListaFragment.
        Fragment lista = switchMode(startMain());
        assertTrue(lista instanceof ListaFragment);
        // The value is "lista" because the switch just above left "tabla" stored.
        assertEquals("lista", lista.getArguments().getString("modo"));
        assertEquals("http://playlists.example/deportes.m3u", lista.getArguments().getString("url"));

        // Removing the playlist stops the next start from opening it. Key codes 184 and 185 then
        // bring up the movies and series screens, and each switch alternates the mode: tabla for
        // movies, lista for series.
        prefs().edit().remove("listas").commit();
        MainActivity main = startTv();
        main.onKeyUp(184, new KeyEvent(KeyEvent.ACTION_UP, 184));
        Fragment movies = switchMode(main);
        assertTrue(movies instanceof MoviesFragment);
        assertEquals("tabla", movies.getArguments().getString("modo"));
        main.onKeyUp(185, new KeyEvent(KeyEvent.ACTION_UP, 185));
        Fragment series = switchMode(main);
        assertTrue(series instanceof SeriesFragment);
        assertEquals("lista", series.getArguments().getString("modo"));
    }
}

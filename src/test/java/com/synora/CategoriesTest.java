package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class CategoriesTest extends AppTest {
    @Test
    public void tappingACategoryShowsItsChannelsUnderItsName() {
        // The saved code becomes the last path segment of the channel request; with no code saved
        // the segment is 0.
        prefs().edit().putString("codigo", "1234").commit();
        MainActivity main = TvTest.startTv();
        clickMenu(main, "TV", -1);
        // Child 2 under TV is Deportes here, as the title and request checks below show.
        clickMenu(main, "TV", 2);
        View content = main.findViewById(R.id.content_frame);
        // Waiting for Noticias 24 to disappear proves the content was replaced, not just appended
        // to.
        waitFor("Deportes channels", () -> texts(content).contains("Deportes Premium") && !texts(content).contains("Noticias 24"));
        assertTrue(requested("GET http://live.example/apiv2/tv/deportes/1/1234?"));
        assertEquals("TV Deportes", main.getSupportActionBar().getTitle());
        assertTrue(texts(content).contains("Deportes Uno"));
    }

    /**
     * Looks only among rows currently laid out in the drawer that have a check box; an absent
     * category fails the test rather than returning null.
     */
    private static CheckBox box(MainActivity main, String category) {
        for (int i = 0; i < main.navList.getChildCount(); i++) {
            View row = main.navList.getChildAt(i);
            if (row.findViewById(R.id.checkBox) != null && ((TextView) row.findViewById(R.id.submenu)).getText().toString().equals(category)) {
                return row.findViewById(R.id.checkBox);
            }
        }
        throw new AssertionError("no row " + category);
    }

    @Test
    public void checkedCategoriesAreSavedTheTvListReloadsWithThemAndTodosChecksAll() {
        MainActivity main = TvTest.startTv();
        clickMenu(main, "TV", -1);
        // Lets the drawer lay out its rows so box() can find them.
        shadowOf(Looper.getMainLooper()).idle();
        box(main, "Noticias").performClick();
        box(main, "Películas").performClick();
        // All four boxes start checked; unchecking Noticias and Películas leaves
        // "deportes-infantil".
        assertEquals("deportes-infantil", prefs().getString("categorias", null));
        // Clearing the static list lets the wait below detect the moment the reload finishes.
        MainActivity.channelList = null;
        clickMenu(main, "TV", -1);
        waitFor("reloaded TV", () -> MainActivity.channelList != null);
        // With no code saved, the filter goes into the path and the code segment is 0.
        assertTrue(requested("GET http://live.example/apiv2/tv/deportes-infantil/1/0?"));
        assertEquals(List.of("Deportes Uno", "Kids TV", "Dibujos Clásicos"), TvTest.shown());
        clickMenu(main, "TV", -1);
        shadowOf(Looper.getMainLooper()).idle();
        box(main, "Noticias").performClick();
        box(main, "Películas").performClick();
        // Rechecking both restores all four, which is stored as "" rather than the full join.
        assertEquals("all checked saves no filter", "", prefs().getString("categorias", null));
        box(main, "Infantil").performClick();
        // Unchecking only Infantil leaves the other three in drawer order; "Películas" is stored
        // as "peliculas".
        assertEquals("noticias-deportes-peliculas", prefs().getString("categorias", null));
        MainActivity.channelList = null;
        clickMenu(main, "TV", 0);
        waitFor("all channels", () -> MainActivity.channelList != null);
        assertEquals("\"Todos\" checks every box", "", prefs().getString("categorias", null));
        assertTrue(box(main, "Infantil").isChecked() && box(main, "Películas").isChecked());
        assertEquals(7, TvTest.shown().size());
    }

    @Test
    public void aRowReusedForAnotherCategoryChangesNoOtherFlag() {
        MainActivity main = TvTest.startTv();
        clickMenu(main, "TV", -1);
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecking Deportes first gives the expected "noticias-infantil-peliculas".
        box(main, "Deportes").performClick();
        // The list hands Noticias's row to Deportes, as scrolling does.
        main.menuAdapter.getChildView(0, 2, false, (View) box(main, "Noticias").getParent(), main.navList);
        // Binding Noticias's row to Deportes must not fire Noticias's box listener, so the saved
        // filter stays exactly as before.
        assertEquals("noticias-infantil-peliculas", prefs().getString("categorias", null));
    }
}

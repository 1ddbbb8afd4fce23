/*
 * Exercises the TV channel list shown once the main list is unlocked. startTv sets the unlock
 * flags, starts MainActivity and waits until the channel list exists and the drawer has seven
 * groups. shown flattens MainActivity.channelList into titles, with section headers marked "# ".
 * onDisk reads the saved preferences file, so writes can be checked once they reach storage. The
 * tests cover the request path built from the code, categories, order and parental settings, the
 * player intent of a tapped row and favourite toggling.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TvTest extends AppTest {
    /** Starts the app with the main list unlocked and waits for its TV list. */
    static MainActivity startTv() {
        prefs().edit().putBoolean("ok", true).putBoolean("listaPrincipal", true).commit();
        MainActivity main = startMain();
        waitFor("TV channels", () -> MainActivity.channelList != null);
        // Seven groups means the server's entries have been added on top of the four a plain start
        // shows.
        waitFor("server menu", () -> groups(main).size() == 7);
        return main;
    }

    /** The TV list as shown: channel titles, and "# title" for headers. */
    static List<String> shown() {
        List<String> out = new ArrayList<>();
        // Items are either ChannelItem or SectionHeader; any other type would fail the cast.
        for (Object o : MainActivity.channelList.items) out.add(o instanceof ChannelItem ? ((ChannelItem) o).title : "# " + ((SectionHeader) o).title);
        return out;
    }

    /**
     * Only rows the RecyclerView has already laid out are searched, so a title that is not on
     * screen ends in the AssertionError.
     */
    private static View row(MainActivity main, String title) {
        ViewGroup rv = main.findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (((TextView) rv.getChildAt(i).findViewById(R.id.textView1)).getText().toString().equals(title)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** The preferences file as a restart reads it. */
    static String onDisk() {
        // Any read failure, such as the file not existing yet, gives "", so the waits below see no
        // match instead of an exception.
        try {
            return new String(Files.readAllBytes(new File(app().getDataDir(), "shared_prefs/pref.xml").toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void tvListsTheChannelsPlaysATappedOneAndTogglesFavourites() {
        prefs().edit().putString("codigo", "1234").commit();
        MainActivity main = startTv();
        // With a known code the path is tv/<categories>/<order>/<code>, where 0 means all
        // categories and 1 is the default order.
        assertTrue(requested("GET http://live.example/apiv2/tv/0/1/1234?"));
        assertEquals(List.of("Noticias 24", "Deportes Uno", "Kids TV", "Cine Clásico", "Deportes Premium", "Noche Roja", "Canal Local",
                "Dibujos Clásicos"), shown());
        // Index 3 is "Cine Clásico" in the order asserted above.
        ChannelItem cine = (ChannelItem) MainActivity.channelList.items.get(3);
        assertEquals("http://puu.sh/maUKo/8e150a92a0.png", cine.imageUrl);
        assertEquals("Información no disponible", cine.description);
        assertEquals("http://cdn.example/live/deportes1.m3u8", ((ChannelItem) MainActivity.channelList.items.get(1)).streamUrl);
        row(main, "Noticias 24").performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("1", play.getStringExtra("id"));
        assertEquals("http://live.example/streaming/noticias24.m3u8", play.getStringExtra("url"));
        assertEquals("Noticias 24", play.getStringExtra("nombre"));
        assertEquals("http://puu.sh/nA1/noticias24.png", play.getStringExtra("imagen"));
        assertEquals("User-Agent:SynoraPlayer/1.73", play.getStringExtra("headers"));
        // The -1 fallback makes a missing extra fail; the first row gives 0.
        assertEquals(0, play.getIntExtra("position", -1));
        // The set in memory changes at once, but the file on disk is only checked after a wait,
        // since the write may land later.
        row(main, "Deportes Uno").findViewById(R.id.btnFavoritos).performClick();
        assertEquals(Set.of("2"), prefs().getStringSet("favoritos", null));
        waitFor("favourite saved", () -> onDisk().contains("<string>2</string>"));
        // A long click removes the favourite again, leaving an empty set rather than removing the
        // key.
        row(main, "Deportes Uno").performLongClick();
        assertEquals(Set.of(), prefs().getStringSet("favoritos", null));
        waitFor("favourite dropped on disk", () -> !onDisk().contains("<string>2</string>"));
    }

    @Test
    public void rowsWithoutAFavouriteButtonBindWithTheIconsOff() {
        startTv();
        // The adapter is built by hand with the "lista_sencilla" layout and icons off, then bound
        // to a holder of view type 1. This checks that a row without a favourite button still gets
        // its title.
        ChannelAdapter simple = new ChannelAdapter(MainActivity.channelList.items, "lista_sencilla");
        simple.showFavoriteIcons = false;
        RecyclerView.ViewHolder holder = simple.createViewHolder(new android.widget.FrameLayout(app()), 1);
        simple.bindViewHolder(holder, 0);
        assertEquals("Noticias 24", ((TextView) holder.itemView.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void savedCategoriesOrderParentalAndFavouritesShapeTheList() {
        // Sets an empty code, two categories joined by "-", order 2, parental filtering on, and
        // channel "8" as a favourite.
        prefs().edit().putString("codigo", "").putString("categorias", "deportes-infantil").putString("ordenLista", "2")
                .putBoolean("parental", true).putStringSet("favoritos", Set.of("8")).commit();
        MainActivity main = startTv();
        // With no code the path skips the code segment: categories, then order, then 1 for
        // parental.
        assertTrue(requested("GET http://live.example/apiv2/tv/deportes-infantil/2/1?"));
        // Clearing the field and calling showTv rebuilds the list; the field becoming non-null
        // again is the signal the wait uses.
        MainActivity.channelList = null;
        main.showTv();
        waitFor("TV again", () -> MainActivity.channelList != null);
        // In order 2 the favourite gets its own first section and is not repeated under the
        // category headers.
        assertEquals(List.of("# Favoritos", "Dibujos Clásicos", "# Deportes", "Deportes Uno", "# Infantil", "Kids TV"), shown());
        prefs().edit().putString("ordenLista", "1").commit();
        MainActivity.channelList = null;
        main.showTv();
        waitFor("TV in order 1", () -> MainActivity.channelList != null);
        // Order 1 drops the headers but still puts the favourite first.
        assertEquals(List.of("Dibujos Clásicos", "Deportes Uno", "Kids TV"), shown());
    }
}

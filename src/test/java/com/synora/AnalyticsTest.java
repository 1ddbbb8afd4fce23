/*
 * Checks which analytics hits the app records. It covers one screen view per screen visited, a
 * repeated screen view while the player runs, button events, and the log output of a library
 * logger. The hits are read from the tracker's recorded list, keyed by hit type. Each test drives
 * the running app and then compares the hits collected so far.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.startapp.android.publish.i.n;
import com.synora.model.Lista;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends AppTest {
    /** The tracker's hits of one type ("screenview" or "event"), each as its screen name or "category/action". */
    static List<String> hits(String type) {
        List<String> out = new ArrayList<>();
        // Reads the hit list while holding its lock.
        synchronized (MainActivity.tracker.hits) {
            for (Map<String, String> h : MainActivity.tracker.hits) {
                // An event is reduced to "category/action", such as "Botones/Favoritos", and a
                // screen view to its screen name, such as "TV".
                if (type.equals(h.get("&t"))) out.add(type.equals("event") ? h.get("&ec") + "/" + h.get("&ea") : h.get("&cd"));
            }
        }
        return out;
    }

    @Test
    public void eachScreenSendsItsName() {
        MainActivity main = startTv();
        // Waits for the first drawer group to hold its five entries before clicking into it.
        waitFor("the categories", () -> main.menuAdapter.getChildrenCount(0) == 5);
        main.navList.expandGroup(0);
        main.navList.performItemClick(null, 2, 0); // TV > Noticias
        // The start screen already sent "TV", so the click on child 2 makes the second screen
        // view.
        waitFor("TV Noticias", () -> hits("screenview").size() == 2);
        // Key code 184 moves to the screen that sends "Peliculas", the third hit, and 185 to
        // "Series", the fourth.
        main.onKeyUp(184, new KeyEvent(KeyEvent.ACTION_UP, 184));
        waitFor("Peliculas", () -> hits("screenview").size() == 3);
        main.onKeyUp(185, new KeyEvent(KeyEvent.ACTION_UP, 185));
        waitFor("Series", () -> hits("screenview").size() == 4);
        main.navList.performItemClick(null, 8, 0); // Listas M3U
        // The drawer row at position 8 starts the list picker, which sends "Listas"; the picker's
        // result then sends "Lista M3U", making six.
        Robolectric.buildActivity(ListasActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        main.onActivityResult(100, 100, new Intent().putExtra("lista", new Lista("Deportes", "http://playlists.example/deportes.m3u", false)));
        waitFor("Lista M3U", () -> hits("screenview").size() == 6);
        assertEquals(Arrays.asList("TV", "TV Noticias", "Peliculas", "Series", "Listas", "Lista M3U"), hits("screenview"));
    }

    @Test
    public void thePlayerRepeatsItsScreenEveryFiveMinutesAndButtonsSendEvents() {
        MainActivity main = startTv();
        RecyclerView rv = main.findViewById(R.id.rv);
        waitFor("the rows", () -> rv.getChildCount() > 0);
        rv.getChildAt(0).findViewById(R.id.btnFavoritos).performClick();
        rv.getChildAt(3).performClick(); // Cine Clásico, the one channel whose info (headers for the player) is empty
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Lets the player send its first screen view before the count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = hits("screenview").size();
        // Five simulated minutes produce exactly one more screen view, named after the channel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(shown + 1, hits("screenview").size());
        assertEquals("TV Cine Clásico", hits("screenview").get(shown));
        player.pause();
        // After the player is paused, another five minutes add no hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(shown + 1, hits("screenview").size());

        // The drawer row at position 6 adds the second event after the favourites button.
        main.navList.performItemClick(null, 6, 0); // Facebook
        assertEquals(Arrays.asList("Botones/Favoritos", "Botones/Facebook"), hits("event"));
    }

    @Test
    public void theStartAppLoggerWritesOnlyErrorsInNumberedChunks() {
        StringBuilder longText = new StringBuilder();
        // Builds 9000 characters cycling through a to z, long enough to need three pieces of the
        // size the expected log lines use.
        for (int k = 0; k < 9000; k++) longText.append((char) ('a' + k % 26));
        String s = longText.toString();
        n.a(6, "fallo");
        n.a(4, "info");
        n.a("red", 5, "aviso");
        n.a("red", 6, s);
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("startapp")) logs.add(item.type + " " + item.tag + " " + item.msg);
        }
        // The expected lines keep only the two level-6 calls. The 9000-character text shows as a
        // length line and pieces 0/2, 1/2 and 2/2 of 4000, 4000 and 1000 characters.
        assertEquals(Arrays.asList("6 startapp fallo", "6 startapp.red sb.length = 9000", "6 startapp.red 0/2:" + s.substring(0, 4000),
                "6 startapp.red 1/2:" + s.substring(4000, 8000), "6 startapp.red 2/2:" + s.substring(8000)), logs);
    }
}

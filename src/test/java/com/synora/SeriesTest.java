/*
 * Drives the series flow end to end under Robolectric. openSeries clicks the Series drawer row,
 * then taps a row of the series grid and captures the intent that tap starts. seasons builds the
 * series screen from that intent and returns once its season list has rows. The test chains the
 * two, then expands the first season and taps an episode to check the player intent it produces.
 */
package com.synora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SeriesTest extends AppTest {
    /** Opens the Series group and taps the series at index: the intent it starts. */
    static Intent openSeries(MainActivity main, int index) {
        // Position and id 2 select the Series entry. The click swaps the content fragment, so the
        // fragment is only read after the wait below.
        main.navList.performItemClick(null, 2, 2);
        waitFor("series", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SeriesFragment);
        row(main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.rv), index).performClick();
        // getNextStartedActivity removes the recorded intent from the shadow's queue, so a second
        // call would return the next intent or null.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The series screen, once its seasons are listed. */
    static SerieActivity seasons(Intent intent) {
        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class, intent).setup().get();
        waitFor("seasons", () -> ((ExpandableListView) serie.findViewById(R.id.lista)).getChildCount() > 0);
        return serie;
    }

    @Test
    public void seriesGridOpensTheSeasonsAndAnEpisodePlaysAsASeries() {
        MainActivity main = startUnlocked();
        Intent intent = openSeries(main, 0);
        assertEquals(Arrays.asList("Los Vecinos", "vecinos", "Detective Sur", "detective"), texts(main.findViewById(R.id.content_frame)));
        assertEquals(Arrays.asList("201", "Los Vecinos", "https://image.tmdb.org/t/p/w185/vecinos.jpg"),
                Arrays.asList(intent.getStringExtra("id"), intent.getStringExtra("nombre"), intent.getStringExtra("poster")));
        assertEquals("https://image.tmdb.org/t/p/w185/detective.jpg", MainActivity.seriesList.items.get(1).poster);
        SerieActivity serie = seasons(intent);
        ExpandableListView list = serie.findViewById(R.id.lista);
        assertEquals(Arrays.asList("Temporada 1", "(3 Episodios)", "Temporada 2", "(2 Episodios)"), texts(list));
        list.expandGroup(0);
        waitFor("episodes", () -> texts(list).contains("La Mudanza"));
        // Child 0 is the expanded "Temporada 1" header, so child 2 is that season's second
        // episode, "La Mudanza".
        list.getChildAt(2).performClick();
        Intent play = shadowOf(serie).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Arrays.asList("2012", "http://streams.example/vecinos_1x02.mp4", "La Mudanza"),
                Arrays.asList(play.getStringExtra("id"), play.getStringExtra("url"), play.getStringExtra("nombre")));
        // The fallback of 0 makes the assertion fail if the extra is missing, not only if it has
        // another value.
        assertEquals(3, play.getIntExtra("tipo", 0));
    }
}

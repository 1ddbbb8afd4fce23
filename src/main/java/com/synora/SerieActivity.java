/*
 * Shows a series' poster and its seasons as an expandable list filled from one "serie/<id>"
 * request. The list and its adapter are created empty before the request is sent. The response
 * then appends seasons to that same list and tells the adapter to refresh.
 */
package com.synora;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.synora.adapter.EpisodeListAdapter;
import com.synora.model.SeasonItem;
import com.synora.model.Episode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Series details: poster and the seasons with their episodes, from one "serie/<id>" request.
 */
public class SerieActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra("nombre"));
        String poster = getIntent().getStringExtra("poster");
        // The poster URL from the "poster" extra is loaded into the header image and also handed
        // to the episode adapter.
        Picasso.with(this).load(poster).into((ImageView) findViewById(R.id.poster), null);

        // The adapter holds this same list, so seasons added in the response reach it without a
        // new adapter being set.
        final List<SeasonItem> seasons = new ArrayList<>();
        final EpisodeListAdapter adapter = new EpisodeListAdapter(this, seasons, poster);
        ((ExpandableListView) findViewById(R.id.lista)).setAdapter(adapter);

        new Utils.HttpRequestTask("serie/" + getIntent().getStringExtra("id"), new Utils.HttpRequestTask.ResponseCallback() {
            @Override
            public void onResponse(int code, String body) {
                try {
                    // Each season is [name, [[episode id, title, url], ...]].
                    JSONArray json = new JSONArray(body);
                    // Example: a body of two seasons with 3 and 0 episodes adds two SeasonItems,
                    // the second one with an empty episode list.
                    for (int i = 0; i < json.length(); i++) {
                        JSONArray season = json.getJSONArray(i);
                        JSONArray episodes = season.getJSONArray(1);
                        List<Episode> episodios = new ArrayList<>();
                        for (int j = 0; j < episodes.length(); j++) {
                            JSONArray episode = episodes.getJSONArray(j);
                            episodios.add(new Episode(episode.getString(0), episode.getString(1), episode.getString(2)));
                        }
                        // A season is added only after all its episodes parse. A failure partway
                        // through keeps the seasons already added and drops the rest.
                        seasons.add(new SeasonItem(season.getString(0), episodios));
                    }
                } catch (Exception e) {
                }
                // Runs after the try, even when parsing failed, so whatever seasons were parsed
                // before the failure are shown.
                adapter.notifyDataSetChanged();
            }
        }).execute();
    }
}

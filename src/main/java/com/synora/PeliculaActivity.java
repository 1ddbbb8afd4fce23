/*
 * Opens the movie screen and builds its three tabs from the reply to one "pelicula/<id>" request.
 * The static start helper packs the id, title, poster and TMDB id into the intent extras that
 * onCreate reads back. onCreate publishes the activity, the "pref" preferences and the TMDB id in
 * static fields before sending the request. The reply's links, posters and screenshots are parsed
 * into lists, and a pager adapter then serves the fragments built from them under the tab names.
 */
package com.synora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.synora.adapter.CaptureAdapter;
import com.synora.model.Enlace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Movie details: info (synopsis, posters, play and download), cast and screenshots tabs, filled
 * from one "pelicula/<id>" request.
 */
public class PeliculaActivity extends AppCompatActivity {
    /**
     * The running movie screen, which the fragments and adapters use as their context.
     */
    public static PeliculaActivity activity;
    /**
     * The movie's TMDB id, for the cast request.
     */
    public static String tmdbId;
    /**
     * The "pref" preferences, reopened by each onCreate and shared through this static field.
     */
    public static SharedPreferences prefs;

    /**
     * The extra keys written here ("id", "nombre", "imagen", "extra") are the ones onCreate reads,
     * so both sides must change together.
     */
    public static void start(Context context, String id, String title, String posterUrl, String tmdbId) {
        Intent intent = new Intent(context, PeliculaActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("nombre", title);
        intent.putExtra("imagen", posterUrl);
        intent.putExtra("extra", tmdbId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the request is sent, so the static context already points at this screen when
        // the fragments are built in the response.
        activity = this;
        prefs = getSharedPreferences("pref", MODE_PRIVATE);
        tmdbId = getIntent().getStringExtra("extra");
        setContentView(R.layout.activity_pelicula);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final String title = getIntent().getStringExtra("nombre");
        getSupportActionBar().setTitle(title);

        new Utils.HttpRequestTask("pelicula/" + getIntent().getStringExtra("id"), new Utils.HttpRequestTask.ResponseCallback() {
            @Override
            public void onResponse(int code, String body) {
                // A missing key or a body that is not JSON jumps straight to the catch, so no part
                // of the pager is set up and the screen shows no tabs.
                try {
                    JSONObject json = new JSONObject(body);
                    ArrayList<Enlace> enlaces = new ArrayList<>();
                    JSONArray links = json.getJSONArray("enlaces");
                    for (int i = 0; i < links.length(); i++) {
                        JSONArray link = links.getJSONArray(i);
                        // Each entry of "enlaces" is a three-item array read by position as url,
                        // quality and language, the order Enlace's constructor takes.
                        enlaces.add(new Enlace(link.getString(0), link.getString(1), link.getString(2)));
                    }
                    JSONArray postersJson = json.getJSONArray("posters");
                    String[] posters = new String[postersJson.length()];
                    for (int i = 0; i < posters.length; i++) posters[i] = postersJson.getString(i);
                    List<String> capturas = new ArrayList<>();
                    JSONArray capturasJson = json.getJSONArray("capturas");
                    for (int i = 0; i < capturasJson.length(); i++) capturas.add(capturasJson.getString(i));

                    ScreenshotsFragment screenshots = new ScreenshotsFragment();
                    // The screenshots fragment gets its adapter set on the field before the pager
                    // ever creates its view.
                    screenshots.adapter = new CaptureAdapter(capturas);
                    // The fragments are built once here, and their order must match the names
                    // array: index 0 is info, 1 cast, 2 screenshots.
                    final Fragment[] tabs = {InfoFragment.newInstance(title, getIntent().getStringExtra("imagen"), json.getString("sinopsis"), enlaces, posters), new CastFragment(), screenshots};
                    final String[] names = {"Información", "Reparto", "Capturas"};
                    ViewPager pager = findViewById(R.id.viewpager);
                    // getItem hands back these prebuilt fragments instead of creating new ones,
                    // and getCount is always 3, the length of the tabs array.
                    pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                        @Override
                        public Fragment getItem(int position) {
                            return tabs[position];
                        }

                        @Override
                        public int getCount() {
                            return tabs.length;
                        }

                        @Override
                        public CharSequence getPageTitle(int position) {
                            return names[position];
                        }
                    });
                    ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
                } catch (Exception e) {
                }
            }
        }).execute();
    }
}

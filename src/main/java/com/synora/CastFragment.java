/*
 * Shows the cast of the current movie. onCreateView sets up a list backed by an ActorAdapter over
 * an empty list, then starts an HTTP request for the credits of the movie in
 * PeliculaActivity.tmdbId. The API key for that request is read from PeliculaActivity.prefs. When
 * the response arrives, the callback appends to that same list and notifies the adapter, so rows
 * appear only after the response.
 */
package com.synora;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.synora.adapter.ActorAdapter;
import com.synora.model.ActorItem;

public final class CastFragment extends Fragment {
    private ActorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pelicula_reparto, container, false);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        mRecyclerView.setHasFixedSize(true);
        // The list is final so the callback below can append to it, and the adapter holds this
        // same object, so adding here and calling notifyDataSetChanged is what updates the view.
        final List<ActorItem> actors = new ArrayList<ActorItem>();
        adapter = new ActorAdapter(actors);
        mRecyclerView.setAdapter(adapter);
        // The API key is the "imdb" preference, or an empty string when it is absent, and
        // language=es asks for Spanish character names.
        new Utils.HttpRequestTask("https://api.themoviedb.org/3/movie/" + PeliculaActivity.tmdbId + "/credits?language=es&api_key=" + PeliculaActivity.prefs.getString("imdb", ""), new Utils.HttpRequestTask.ResponseCallback() {
            @Override
            public void onResponse(int status, String data) {
                try {
                    JSONObject jsonMain = new JSONObject(data);
                    JSONArray jsonarray = jsonMain.getJSONArray("cast");
                    for (int i = 0; i < jsonarray.length(); ++i) {
                        JSONObject jsonObject = jsonarray.getJSONObject(i);
                        // Each cast entry becomes one item, with "(voice)" shown as "(Voz)", so
                        // "Woody (voice)" displays as "Woody (Voz)". The profile path is appended
                        // to the fixed w92 image base. A missing key throws JSONException and ends
                        // the loop at that entry.
                        actors.add(new ActorItem(jsonObject.getString("name"), jsonObject.getString("character").replace("(voice)", "(Voz)"), "https://image.tmdb.org/t/p/w92" + jsonObject.getString("profile_path")));
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // Shows the actors read before the malformed entry.
                    adapter.notifyDataSetChanged();
                }
            }
        }).execute();
        return rootView;
    }
}

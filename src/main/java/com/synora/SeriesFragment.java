/*
 * Shows a list or grid of TV series loaded from one HTTP request. newInstance stores the display
 * mode in the fragment arguments under "modo", and onCreate copies it into mode. onCreateView uses
 * mode both to pick the column count and to tell SerieAdapter which row layout to inflate. It
 * binds an empty list to the adapter, and the request callback fills that same list from a JSON
 * array of positional rows, refreshes the adapter and hands it to MainActivity.seriesList. It also
 * gives the list focus and sends a "Series" screen view to the analytics tracker.
 */
package com.synora;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;

import com.synora.adapter.SerieAdapter;
import com.synora.model.SerieItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class SeriesFragment extends Fragment {

    private String mode;

    /**
     * Creating the fragment through this keeps the mode in its arguments, which are restored with
     * the fragment. onCreateView calls mode.equals, so mode must not be null by then.
     */
    public static SeriesFragment newInstance(String mode) {
        SeriesFragment fragment = new SeriesFragment();
        Bundle args = new Bundle();
        args.putString("modo", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mode = getArguments().getString("modo");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_series, container, false);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // MainActivity.themeColor must be a string Color.parseColor accepts, or this throws
        // IllegalArgumentException.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.SRC_IN);
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.rv);
        rv.setHasFixedSize(true);

        WindowManager wm = (WindowManager) MainActivity.appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Diagonal aproximada de la pantalla en pulgadas
        double x = Math.pow((double) dm.widthPixels / dm.densityDpi, 2);
        double y = Math.pow((double) dm.heightPixels / dm.densityDpi, 2);
        // Worked example: 1080 x 1920 pixels at 480 dpi gives 2.25² + 4² = 21.06, so about 4.59
        // inches.
        final double pulgadas = Math.sqrt(x + y);
        final int orientacion = getActivity().getResources().getConfiguration().orientation;
        final int columnas;

        // In "lista" mode, portrait gets 1 column and any other orientation gets 3. Otherwise a
        // width under 351 pixels gives 3. A diagonal over 7 inches gives 4 in portrait and 6
        // otherwise, and smaller screens get 4 in landscape and 3 otherwise. The 1080-pixel,
        // 4.59-inch phone above, in portrait, gets 3.
        if (mode.equals("lista")) {
            columnas = orientacion == Configuration.ORIENTATION_PORTRAIT ? 1 : 3;
        } else {
            if (dm.widthPixels < 351) {
                columnas = 3;
            } else {
                if (pulgadas > 7) {
                    columnas = orientacion == Configuration.ORIENTATION_PORTRAIT ? 4 : 6;
                } else {
                    columnas = orientacion == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
                }
            }
        }

        RecyclerView.LayoutManager manager = new GridLayoutManager(MainActivity.appContext, columnas);
        rv.setLayoutManager(manager);

        // The adapter keeps this very list, so the callback only appends to it and then calls
        // notifyDataSetChanged.
        final List<SerieItem> lista = new ArrayList<SerieItem>();
        final SerieAdapter adapter = new SerieAdapter(lista, mode);
        rv.setAdapter(adapter);

        Utils.HttpRequestTask task = new Utils.HttpRequestTask("series", new Utils.HttpRequestTask.ResponseCallback() {
            @Override
            public void onResponse(int codigo, String response) {
                // Hidden before parsing, so it also goes away when the response is empty or not
                // valid JSON. The status code is not checked.
                progressBar.setVisibility(View.GONE);

                try {
                    JSONArray array = new JSONArray(response);

                    // Each row is a positional array: id, name, alias, poster, backdrop. A
                    // malformed row ends parsing; the rows before it are still shown.
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray json = array.getJSONArray(i);
                        String id = json.getString(0);
                        String nombre = json.getString(1);
                        String alias = json.getString(2);
                        String poster = json.getString(3);
                        String backdrop = json.getString(4);
                        // Values starting with "http" are kept as they are; anything else gets the
                        // TMDB image base prepended.
                        poster = poster.startsWith("http") ? poster : "https://image.tmdb.org/t/p/" + poster;
                        backdrop = backdrop.startsWith("http") ? backdrop : "https://image.tmdb.org/t/p/" + backdrop;

                        lista.add(new SerieItem(id, nombre, alias, poster, backdrop, "10"));
                    }

                    adapter.notifyDataSetChanged();
                    // Only reached after every row has parsed. After a failure the adapter is
                    // refreshed with the rows read so far but is not published.
                    MainActivity.seriesList = adapter;
                } catch (Exception e) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        task.execute();

        rv.setFocusable(true);
        rv.requestFocus();
        // The screen name is set on the tracker first, so the screen view hit built next carries
        // it.
        MainActivity.tracker.set("&cd", "Series");
        MainActivity.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }
}

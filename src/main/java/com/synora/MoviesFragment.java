/*
 * Shows a grid or list of movies for one genre, or for all genres when the genre is empty.
 * onCreateView picks a column count from screen width, physical diagonal and orientation, and
 * attaches a MovieAdapter over an empty list. It then requests "peliculas" or "peliculas/<genre>".
 * The callback parses rows into MovieItem objects, refreshes the adapter, hides the progress bar,
 * and writes the raw body to the "cache02" file with a timestamp in preferences. A screen view is
 * also sent to the analytics tracker.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MoviesFragment extends Fragment {
    MovieAdapter adapter;
    List<MovieItem> movies;
    private String genre;
    private String mode;

    /**
     * Genre and mode travel in the arguments and are read back in onCreate; both must be non-null,
     * because onCreateView calls equals on them.
     */
    public static MoviesFragment newInstance(String genre, String mode) {
        MoviesFragment fragment = new MoviesFragment();
        Bundle args = new Bundle();
        args.putString("genero", genre);
        args.putString("modo", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genre = getArguments().getString("genero");
            mode = getArguments().getString("modo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_peliculas, container, false);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Tints the spinner with MainActivity.themeColor, which must be a string that
        // Color.parseColor accepts.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.SRC_IN);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        WindowManager wm = (WindowManager) MainActivity.appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        int densityDpi = displaymetrics.densityDpi;
        // Physical diagonal from pixels over density. For example, 1200x1920 at 320 dpi gives 3.75
        // by 6.0 inches and a diagonal of about 7.08, so the over-7-inch branch applies.
        double wi = (double) width / (double) densityDpi;
        double hi = (double) height / (double) densityDpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
        int orientation = getActivity().getResources().getConfiguration().orientation;
        // Column rules: list mode uses 1 in portrait and 3 in landscape. Grid mode uses 3 below
        // 351 px wide; otherwise it uses 4 portrait or 6 landscape above 7 inches, and 3 portrait
        // or 4 landscape at 7 inches or less.
        int columns = 3;
        if(mode.equals("lista")) {
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                columns = 1;
            }
        } else {
            if(width < 351) {
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columns = 3;
                }
            } else {
                if(screenInches > 7.0) {
                    if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                        columns = 4;
                    } else {
                        columns = 6;
                    }
                } else {
                    if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        columns = 4;
                    }
                }
            }
        }
        GridLayoutManager mLayoutManager = new GridLayoutManager(MainActivity.appContext, columns);
        recyclerView.setLayoutManager(mLayoutManager);
        final String url;
        movies = new ArrayList<>();
        adapter = new MovieAdapter(movies, mode);
        recyclerView.setAdapter(adapter);
        // An empty genre requests the full catalogue path; otherwise the genre becomes a path
        // segment.
        if(genre.equals("")) {
            url = "peliculas";
        } else {
            url = "peliculas/" + genre;
        }
        // The cache check has no effect; the list is always fetched
        if (MainActivity.prefs.getLong("lastCacheMovies", 0) >= MainActivity.prefs.getLong("lastModifiedMovies", 0)) {
            new File(MainActivity.appContext.getFilesDir(), "cache02").exists();
        }
        new Utils.HttpRequestTask(url, new Utils.HttpRequestTask.ResponseCallback() {
            @Override
            public void onResponse(int status, String data) {
                try {
                    // Each row is a positional array: id, title, poster path, genre, year, TMDB
                    // id, then an integer rating at index 6. A row that is too short, or has a
                    // non-integer rating, throws JSONException.
                    JSONArray jsonarray = new JSONArray(data);
                    for (int i = 0; i < jsonarray.length(); ++i) {
                        JSONArray jsonArr = jsonarray.getJSONArray(i);
                        String id = jsonArr.getString(0);
                        String title = jsonArr.getString(1);
                        String posterUrl = jsonArr.getString(2);
                        String genero = jsonArr.getString(3);
                        String year = jsonArr.getString(4);
                        String tmdbId = jsonArr.getString(5);
                        String rating = String.valueOf(jsonArr.getInt(6));
                        // An empty poster gets a fixed placeholder image, and a path not starting
                        // with "http" is appended to the image base, e.g. "w185/x.jpg" ends up as
                        // ".../t/p/w185/x.jpg".
                        if (posterUrl.equals("")) {
                            posterUrl = "http://puu.sh/maUKo/8e150a92a0.png";
                        } else if (!posterUrl.startsWith("http")) {
                            posterUrl = "https://image.tmdb.org/t/p/" + posterUrl;
                        }
                        movies.add(new MovieItem(id, title, posterUrl, "", genero, year, rating, tmdbId));
                    }
                    adapter.notifyDataSetChanged();
                    // Only the all-genres fragment stores its adapter in MainActivity.movieList.
                    if (genre.equals("")) {
                        MainActivity.movieList = adapter;
                    }
                } catch (JSONException e) {
                    // Shows the movies read before the malformed row; the body is not cached.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                progressBar.setVisibility(View.GONE);
                try {
                    // The raw body is written only after every row parsed. The file name does not
                    // depend on genre, so each successful fetch replaces the same file.
                    // lastCacheMovies is set in seconds, and any I/O error is ignored, leaving the
                    // previous timestamp in place.
                    FileOutputStream outputStream = MainActivity.appContext.openFileOutput("cache02", Context.MODE_PRIVATE);
                    try {
                        outputStream.write(data.getBytes());
                    } finally {
                        outputStream.close();
                    }
                    MainActivity.prefs.edit()
                            .putLong("lastCacheMovies", System.currentTimeMillis() / 1000)
                            .apply();
                } catch (Exception e) {}
            }
        }).execute();
        recyclerView.setFocusable(true);
        recyclerView.requestFocus();
        // Sets the screen name "Peliculas" on the tracker, then sends a screen-view hit for it.
        MainActivity.tracker.set("&cd", "Peliculas");
        MainActivity.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        return rootView;
    }
}

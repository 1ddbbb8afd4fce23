/*
 * Shows one remote playlist as a grid of channels. Arguments set by newInstance choose the
 * playlist address, the title, the display mode and whether to remember the list. onCreateView
 * either stops at an offline dialog, or sizes the grid from the screen and starts a request. When
 * the response arrives, PlaylistParser fills the shared item list. When saving is on, a list not
 * yet stored is added once to the "listas" preference set. The filled adapter is then published
 * through MainActivity.channelList.
 */
package com.synora;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ListaFragment extends Fragment {

    private boolean loading = false;
    private boolean ready = false;
    private String url;
    private String title;
    private String mode;
    private boolean save;
    private Set<String> savedLists;

    public ListaFragment() { }

    /**
     * Argument keys must match the ones onCreate reads, including "tiulo". Without arguments the
     * fields keep their Java defaults.
     */
    public static ListaFragment newInstance(String title, String url, String type, boolean save) {
        ListaFragment fragment = new ListaFragment();
        Bundle args = new Bundle();
        args.putString("tiulo", title);
        args.putString("url", url);
        args.putString("modo", type);
        args.putBoolean("guardar", save);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.url = getArguments().getString("url");
            this.title = getArguments().getString("tiulo");
            this.mode = getArguments().getString("modo");
            this.save = getArguments().getBoolean("guardar");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        final View view = inflater.inflate(R.layout.fragment_lista, container, false);

        // When offline, only a dialog is shown, and its Ok button finishes the whole host
        // activity. The returned view stays empty and no request is started.
        if (Utils.isDeviceOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }).setTitle("Es necesario tener conexion a internet")
                    .create()
                    .show();
        } else {
            final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
            bar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.SRC_IN);

            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv);
            recyclerView.setHasFixedSize(true);

            WindowManager wm = (WindowManager) MainActivity.appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            int phoneWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int dpi = metrics.densityDpi;
            // Diagonal in inches from raw pixels and dpi: 1080 by 1920 px at 480 dpi gives 2.25
            // and 4.0 inches, so sqrt(5.0625 + 16) is about 4.59.
            double wi = (double) phoneWidth / (double) dpi;
            double hi = (double) screenHeight / (double) dpi;
            double x = Math.pow(wi, 2.0D);
            double y = Math.pow(hi, 2.0D);
            double screenInches = Math.sqrt(x + y);
            int orientation = getActivity().getResources().getConfiguration().orientation;

            // "lista" mode uses 1 column in portrait and 2 otherwise. Other modes use 3 in
            // landscape or 2 when the pixel width is under 351, 3 in portrait or 5 above 7 inches,
            // and otherwise 4 in landscape and 2 in portrait. The 4.59-inch phone above, 1080 px
            // wide and held in portrait, gets 2.
            int spanCount = 1;
            if (mode.equals("lista")) {
                if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) { //vertical
                    spanCount = 1;
                } else {
                    spanCount = 2;
                }
            } else if (phoneWidth < 351) {
                if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) { //horizontal
                    spanCount = 3;
                } else {
                    spanCount = 2;
                }
            } else if (screenInches > 7.0D) {
                if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) { //vertical
                    spanCount = 3;
                } else {
                    spanCount = 5;
                }
            } else if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) { //horizontal
                spanCount = 4;
            } else {
                spanCount = 2;
            }

            recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.appContext, spanCount));
            // The adapter, the span lookup and the response callback share this list. It is filled
            // in place and the adapter is notified afterwards, instead of being replaced.
            final List<Object> items = new ArrayList<>();
            final ChannelAdapter adapter = new ChannelAdapter(items, mode);
            adapter.showFavoriteIcons = false;
            recyclerView.setAdapter(adapter);

            // Copied into a final local for the anonymous lookup. SectionHeader items span the
            // whole row, and every other item takes one column.
            final int headerSpan = spanCount;
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                public int getSpanSize(int position) {
                    return items.get(position) instanceof SectionHeader ? headerSpan : 1;
                }
            });

            new Utils.HttpRequestTask(url, new Utils.HttpRequestTask.ResponseCallback() {
                public void onResponse(int code, String result) {
                    // Runs on the main thread after the request. A failed request gives an empty
                    // body, which parses to no items and shows the empty-state text.
                    bar.setVisibility(View.GONE);
                    PlaylistParser parser = new PlaylistParser(result);
                    items.addAll(parser.parse());

                    if (items.size() == 0) {
                        TextView textView = (TextView) view.findViewById(R.id.textView1);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        // Entries are stored as title|url|flag, and the check covers both flag
                        // values so a list already saved in either state is not added again. For
                        // title A and url u the new entry is "A|u|false".
                        if (save) {
                            // copy, since the set returned by getStringSet must not be modified
                            savedLists = new HashSet<String>(MainActivity.prefs.getStringSet("listas", new HashSet<String>()));
                            if (!savedLists.contains(title+"|"+url+"|false")
                                    && !savedLists.contains(title+"|"+url+"|true")) {

                                savedLists.add(title+"|"+url+"|false");
                                MainActivity.prefs.edit().putStringSet("listas", savedLists).apply();
                                Snackbar.make(recyclerView, "Lista cargada y guardada", Snackbar.LENGTH_LONG).show();

                                // Notifies the API with the list address as the query; the
                                // response is ignored.
                                new Utils.HttpRequestTask(Utils.apiUrl+"?"+url, new Utils.HttpRequestTask.ResponseCallback() {
                                    public void onResponse(int statusCode, String result) { }
                                }).execute();

                            }
                        }
                    }

                    // Notified after addAll so the grid shows every parsed row. The adapter then
                    // becomes the globally shared channel list.
                    adapter.notifyDataSetChanged();
                    MainActivity.channelList = adapter;
                }
            }).execute();
            recyclerView.setFocusable(true);
            recyclerView.requestFocus();
            // The screen view is reported as soon as the view is built, before the list has
            // loaded.
            MainActivity.tracker.set("&cd", "Lista M3U");
            MainActivity.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        return view;
    }

    @Override public void onResume() { super.onResume(); }

}

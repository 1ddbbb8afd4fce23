/*
 * Shows one TV channel list. It builds a request path from its genre argument and stored
 * preferences, fetches rows with Utils.HttpRequestTask and fills a list that a ChannelAdapter
 * shows in a grid. The grid's column count depends on mode, screen size and orientation. Favorite
 * channels, read from the "favoritos" preference, are placed at the top, and with category
 * ordering each category gets a SectionHeader. The grid, adapter and request are set up only when
 * the device is online; otherwise a dialog closes the activity.
 */
package com.synora;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class ChannelListFragment extends Fragment {
    private ChannelAdapter adapter;
    private List<Object> channels;
    /**
     * Read in onCreateView and used while parsing to decide which rows are favorites.
     */
    private Set<String> favoriteIds;
    private String genre;
    private String mode;
    private String order;
    /**
     * True when at least one favorite id is stored; it enables the Favoritos header and placement
     * at the top.
     */
    private boolean showingFavorites = false;

    /**
     * genre and mode must come through here, because onCreateView calls methods on both and would
     * fail without these arguments.
     */
    public static ChannelListFragment newInstance(String genre, String mode) {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putString("genero", genre);
        args.putString("modo", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.genre = getArguments().getString("genero");
            this.mode = getArguments().getString("modo");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_canales, container, false);

        // When offline, only the dialog is shown, and its Ok button finishes the host activity.
        // Nothing below runs, though the empty view is still returned.
        if (Utils.isDeviceOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ChannelListFragment.this.getActivity().finish();
                }
            }).setTitle("Es necesario tener conexi\u00f3n a internet").create().show();
        } else {
            this.favoriteIds = MainActivity.prefs.getStringSet("favoritos", new HashSet());

            if (this.favoriteIds.size() > 0) {
                this.showingFavorites = true;
            }

            final ProgressBar progressBar = view.findViewById(R.id.progressBar);
            // Color.parseColor needs MainActivity.themeColor in a color string format it accepts,
            // or it throws.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.SRC_IN);

            RecyclerView recyclerView = view.findViewById(R.id.rv);
            recyclerView.setHasFixedSize(true);

            // Get window manager for screen information
            WindowManager wm = (WindowManager) MainActivity.appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            double screenWidth = displayMetrics.widthPixels;
            double screenHeight = displayMetrics.heightPixels;
            double screenDPI = displayMetrics.densityDpi;
            // Dividing pixels by densityDpi gives inches, so y is the screen diagonal in inches.
            // Example: 1080x1920 at 480 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.6;
            // 1600x2560 at 320 dpi gives about 9.4.
            double x = Math.pow(screenWidth / screenDPI, 2.0D);
            double y = Math.sqrt(x + Math.pow(screenHeight / screenDPI, 2.0D));

            int orientation = getActivity().getResources().getConfiguration().orientation;

            int spanCount;

            // Only "lista" mode uses 1 or 2 columns. Every other mode is a grid sized first by
            // pixel width, then by diagonal, then by orientation.
            if (this.mode.equals("lista")) {
                // List mode
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait: 1 column
                    spanCount = 1;
                } else {
                    // Landscape: 2 column
                    spanCount = 2;
                }
            } else {
                // Grid modes
                if (screenWidth < 351) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Landscape: 3 columns
                        spanCount = 3;
                    } else {
                        // Portrait: 2 columns
                        spanCount = 2;
                    }
                } else {
                    // The threshold is strict, so a diagonal of exactly 7.0 takes the phone
                    // branch.
                    if (y > 7.0D) {
                        // Tablet
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Portrait: 3 columns
                            spanCount = 3;
                        } else {
                            // Landscape: 5 columns
                            spanCount = 5;
                        }
                    } else {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // Landscape: 4 columns
                            spanCount = 4;
                        } else {
                            // Portrait: 2 columns
                            spanCount = 2;
                        }
                    }
                }
            }

            recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.appContext, spanCount));

            // The adapter keeps this same list object. Rows added in the response callback appear
            // after notifyDataSetChanged, and the span lookup reads the adapter's current rows,
            // filtered or not.
            this.channels = new ArrayList();
            this.adapter = new ChannelAdapter(this.channels, this.mode);
            recyclerView.setAdapter(this.adapter);

            final int headerSpan = spanCount;
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(int index) {
                    // Headers span every column and so fill a whole grid row; channels take one
                    // cell each.
                    return ChannelListFragment.this.channels.get(index) instanceof SectionHeader ? headerSpan : 1;
                }
            });

            // Path example: genre "", stored categorias "3-5", ordenLista "2", codigo "0" and
            // parental on give "tv/3-5/2/0/1"; an empty categorias value gives "tv/0" as the first
            // part.
            String url = "";

            if (!genre.isEmpty()) {
                url = "tv/" + genre;
            } else {
                String categories = MainActivity.prefs.getString("categorias", "");

                if (categories.equals("")) {
                    url = "tv/0";
                } else {
                    url = "tv/" + categories;
                }
            }

            order = MainActivity.prefs.getString("ordenLista", "1");
            url += "/" + order;

            String passw = MainActivity.prefs.getString("codigo", "0");

            // The codigo segment is skipped only when the stored value is empty; its default "0"
            // is still appended.
            if (!passw.isEmpty()) {
                url += "/" + passw;
            }

            if (MainActivity.prefs.getBoolean("parental", false)) {
                url += "/1";
            }

            Utils.HttpRequestTask req = new Utils.HttpRequestTask(url, new Utils.HttpRequestTask.ResponseCallback() {
                @Override
                public final void onResponse(int code, String responseStr) {
                    // favoritePosition is the insertion index for the next favorite; it starts
                    // after the Favoritos header when there is one.
                    int favoritePosition = 0;
                    String lastCategory = "";

                    // The Favoritos header appears only with category ordering ("2") and at least
                    // one stored favorite.
                    if (ChannelListFragment.this.showingFavorites && ChannelListFragment.this.order.equals("2")) {
                        ChannelListFragment.this.channels.add(new SectionHeader("Favoritos"));
                        favoritePosition = 1;
                    }

                    // On any exception, parsing stops and control goes on to hide the progress
                    // bar.
                    try {
                        JSONArray jsonArray = new JSONArray(responseStr);
                        int i = 0;

                        // Each row is a JSON array read by position: id, title, image, stream,
                        // description, info, next program and category.
                        while (i < jsonArray.length()) {
                            JSONArray row = jsonArray.getJSONArray(i);

                            String channelId = row.getString(0);
                            String title = row.getString(1);
                            String imageUrl = row.getString(2);
                            String streamUrl = row.getString(3);
                            String description = row.getString(4);
                            String info = row.getString(5);
                            String nextProgram = row.getString(6);
                            String category = row.getString(7);

                            // Empty descriptions and images get placeholders. Relative stream
                            // paths are resolved under Utils.baseUrl plus "streaming/", and
                            // relative image paths get the same host prefix as the default image.
                            if (description.equals("")) {
                                description = "Informaci\u00f3n no disponible";
                            }

                            if (imageUrl.equals("")) {
                                imageUrl = "http://puu.sh/maUKo/8e150a92a0.png";
                            }

                            if (!streamUrl.startsWith("http")) {
                                streamUrl = (Utils.baseUrl + "streaming/") + streamUrl;
                            }

                            if (!imageUrl.startsWith("http")) {
                                imageUrl = "http://puu.sh/" + imageUrl;
                            }

                            // A header is added whenever the category differs from the previous
                            // row's. Rows of one category must therefore arrive together, or a
                            // category seen again later gets a second header.
                            if (ChannelListFragment.this.order.equals("2") && !category.equals(lastCategory)) {
                                // Ordering by category, add category title
                                ChannelListFragment.this.channels.add(new SectionHeader(MainActivity.categoryNames.get(category)));
                                lastCategory = category;
                            }

                            if (ChannelListFragment.this.favoriteIds.contains(channelId)) {
                                // Favorite; insert at the top of the list, after the favorites placed so far
                                int position;

                                // Favorites keep their response order at the top. Example with
                                // order "2" and favorite b: after [Favoritos, Cat1, a], row b of
                                // Cat1 goes to index 1, giving [Favoritos, b, Cat1, a].
                                if (ChannelListFragment.this.showingFavorites) {
                                    position = favoritePosition;
                                    favoritePosition++;
                                } else {
                                    position = ChannelListFragment.this.channels.size();
                                }

                                ChannelListFragment.this.channels.add(position, new ChannelItem(channelId, streamUrl, title, imageUrl, description, info, nextProgram, (byte) 0));
                            } else {
                                // Not a favorite
                                ChannelListFragment.this.channels.add(new ChannelItem(channelId, streamUrl, title, imageUrl, description, info, nextProgram));
                            }

                            i++;
                        }

                        ChannelListFragment.this.adapter.notifyDataSetChanged();

                        // Only the all-genres list registers as MainActivity.channelList.
                        if (ChannelListFragment.this.genre.equals("")) {
                            MainActivity.channelList = ChannelListFragment.this.adapter;
                        }
                    } catch (Exception e) {
                    }

                    progressBar.setVisibility(View.GONE);
                }
            });
            req.execute();

            // Requesting focus puts key navigation on the list.
            recyclerView.setFocusable(true);
            recyclerView.requestFocus();

            // Sets the tracker's "&cd" field to "TV", or to "TV " plus the genre's name from
            // MainActivity.categoryNames, before each screen-view hit.
            if (this.genre.isEmpty()) {
                MainActivity.tracker.set("&cd", "TV");
                MainActivity.tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } else {
                MainActivity.tracker.set("&cd", "TV " + MainActivity.categoryNames.get(this.genre));
                MainActivity.tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        return view;
    }
}

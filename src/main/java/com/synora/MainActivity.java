/*
 * Runs the app's main screen: a drawer menu, a toolbar search and a content frame that swaps
 * fragments for live TV, movies, series, a user-picked M3U list or a home page. onCreate applies
 * the theme, checks Google Play services and the network, wires the drawer listeners and calls
 * loadMenu. loadMenu builds the local menu groups, asks the server for version and message data,
 * and, once the main list is known, calls loadConfig to put TV, movie and series groups from the
 * server in front. The fields loaded, section, category and selectedLista decide what the show
 * methods, back, search, view mode and configuration changes draw. Results from the lists screen
 * (request 100) and the options screen (200) come back through onActivityResult.
 */
package com.synora;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GoogleApiAvailability;

import com.startapp.android.publish.StartAppSDK;
import com.synora.adapter.SerieAdapter;
import com.synora.model.Lista;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Version reported by the server when it triggers the forced update; it is static so the
     * dialog's click handler can build the cached file name tmp<version>.apk from it.
     */
    static double appVersion = 0;
    /**
     * Hex color of the current theme, set in onCreate before the layout is inflated; the default
     * green is the color of theme "0", which calls no setTheme.
     */
    public static String themeColor = "#8BC34A";

    private Toolbar toolbar;
    /**
     * Set in onCreate only on the path where Play services are available and the device is online.
     */
    public static Context appContext;
    /**
     * Adapters of the visible lists are set outside this class; search only reads them here and
     * checks each one for null first.
     */
    public static ChannelAdapter channelList;
    public static MovieAdapter movieList;
    public static SerieAdapter seriesList;
    private String searchText = "";
    /**
     * Category key to title, filled from the server's categorias array in loadConfig; insertion
     * order is kept, and a repeated key keeps the last title.
     */
    public static LinkedHashMap<String, String> categoryNames = new LinkedHashMap<>();
    GenreMenuAdapter menuAdapter;
    /**
     * Drawer groups in display order; the group and child click listeners pick their action by
     * index in this list, so its layout has to stay in step with loadMenu and loadConfig.
     */
    List<MenuGroup> groups;
    /**
     * Children per group; only the theme group and, after loadConfig answers, the TV group get
     * entries here.
     */
    HashMap<MenuGroup, List<Option>> childMap;
    ExpandableListView navList;
    DrawerLayout drawer;
    public static SharedPreferences prefs;
    /**
     * Category key handed to ChannelListFragment; empty means all channels.
     */
    String category = "";
    int section = 1;//1:TV en vivo, 2:Peliculas, 3: Series
    /**
     * True once a user-picked playlist has replaced the content, so back reopens the lists screen
     * instead of offering to exit; a canceled lists screen clears it.
     */
    private boolean listaSelected = false;
    /**
     * Playlist shown in section 1, kept so view-mode and configuration changes can redraw it; null
     * means the TV content of the main list.
     */
    private Lista selectedLista;
    /**
     * View mode, "lista" or "tabla"; it mirrors the "modo" preference.
     */
    public static String mode;

    /**
     * Created lazily from the application, either when a theme change is tracked or later in
     * onCreate.
     */
    public static Tracker tracker;
    /**
     * Current cast session: taken in onResume and by the session listener, cleared in onPause; the
     * back-press exit stops media on it.
     */
    private CastSession castSession;
    public static SessionManager sessionManager;
    /**
     * True only when the Play services check passed; it guards every use of sessionManager and the
     * cast button.
     */
    private boolean castAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tema extra is set when the theme menu restarts this activity; it wins over the
        // stored value and is saved in its place.
        String tema = getIntent().getStringExtra("tema");
        prefs = getSharedPreferences("pref", MODE_PRIVATE);
        if(tema == null) {
            // The stored theme may be an int; it is then read as an int, removed and put back as a
            // String so later starts take the String branch, for example int 3 becomes "3".
            if(prefs.getAll().get("tema") instanceof String) tema = prefs.getString("tema","0");
            else{
                tema = String.valueOf(prefs.getInt("tema", 0));
                prefs.edit().remove("tema").apply();
                prefs.edit().putString("tema", tema).apply();
            }
        }
        else{
            prefs.edit().putString("tema", tema).apply();
            // Only an explicit theme change is tracked, with the new index in the action text.
            tracker = ((AnalyticsApplication) getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Temas").setAction("Cambio "+tema).build());
        }
        // Each index picks a style and its matching color; "0" keeps the activity's default theme,
        // and an unknown value leaves themeColor as it was. setTheme has to run before
        // setContentView so the inflated views use the style.
        switch (tema){
            case "0": themeColor = "#8BC34A"; break;
            case "1": setTheme(R.style.TemaNaranja); themeColor = "#FF5722"; break;
            case "2": setTheme(R.style.TemaAzul); themeColor = "#3F51B5"; break;
            case "3": setTheme(R.style.TemaTurquesa); themeColor = "#00BCD4"; break;
            case "4": setTheme(R.style.TemaRosa); themeColor = "#E91E63"; break;
            case "5": setTheme(R.style.TemaTeal); themeColor = "#009688"; break;
            case "6": setTheme(R.style.TemaCafe); themeColor = "#795548"; break;
            case "7": setTheme(R.style.TemaMorado); themeColor = "#9C27B0"; break;
            case "8": setTheme(R.style.TemaAmarillo); themeColor = "#FFEB3B"; break;
            case "9": setTheme(R.style.TemaRojo); themeColor = "#F44336"; break;
            case "10": setTheme(R.style.TemaNegro); themeColor = "#212121"; break;
        }
        // The ad SDK is started before the layout; loadConfig later switches its return ads on or
        // off.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ProgressBar progress = findViewById(R.id.progressBar);
        // The spinner is tinted with themeColor so it matches the theme just chosen.
        progress.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.SRC_IN);
        int status;
        boolean googleServicesAvailable = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Status 0 is ConnectionResult.SUCCESS. Any other status marks services as missing: a
        // resolvable error shows Google's dialog and the activity goes on to the fallback text
        // below, any other error finishes it.
        if (status != 0) {
            googleServicesAvailable = false;
            if(googleApiAvailability.isUserResolvableError(status))
                googleApiAvailability.getErrorDialog(this, status, 9000, null).show();
            else
                finish();
        }

        if (googleServicesAvailable) {
            castAvailable = true;
            // The shared CastContext is set up here, and its session manager is kept statically
            // for onResume, onPause and the back-press exit.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            CastContext.getSharedInstance(this);
            CastContext.getSharedInstance(this, savedInstanceState);

            appContext = this;

            // Offline, only a dialog is shown and its Ok finishes the activity; the drawer, menu
            // and loaded state are never set up on this path.
            if (Utils.isDeviceOffline()) {
                new AlertDialog.Builder(this)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setTitle("Es necesario tener conexión a internet")
                    .create().show();
            } else {
                // The data of a VIEW intent is checked against the main list URL that an earlier
                // loadMenu saved under "url".
                Uri playlistUri = getIntent().getData();
                if (playlistUri != null) {
                    String url = prefs.getString("url", "___ ");
                    if (playlistUri.toString().equals(url) || playlistUri.toString().toLowerCase().replace("http://", "").equals(url)) {
                        // Both flags persist. showTv does nothing here because loaded is still
                        // false; loadMenu below sees ok and listaPrincipal, loads the server
                        // config and then shows TV.
                        prefs.edit().putBoolean("ok", true).apply();
                        prefs.edit().putBoolean("listaPrincipal", true).apply();
                        showTv();
                    } else {
                        // Any other link opens a form with an empty title, the link as URL and
                        // "Guardar" checked.
                        int pad = 10;
                        TableLayout.LayoutParams inputParams = new TableLayout.LayoutParams();
                        // Margins are 10 px at the sides and bottom and 20 px on top.
                        inputParams.setMargins(pad, pad * 2, pad, pad);
                        LinearLayout layout = new LinearLayout(this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        EditText titleText = new EditText(this);
                        titleText.setHint("Título");
                        titleText.setLayoutParams(inputParams);
                        layout.addView(titleText);
                        EditText urlText = new EditText(this);
                        urlText.setHint("URL");
                        urlText.setLayoutParams(inputParams);
                        urlText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                        urlText.setText(playlistUri.toString());
                        layout.addView(urlText);
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText("Guardar");
                        checkBox.setChecked(true);
                        layout.addView(checkBox);
                        new AlertDialog.Builder(this)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The list is built from the edited fields, and the
                                        // checkbox tells ListaFragment whether to keep it; mode is
                                        // read at the line below before the button can be pressed,
                                        // so the fragment gets the stored view mode.
                                        Lista lista = new Lista(titleText.getText().toString(), urlText.getText().toString(), false);
                                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ListaFragment.newInstance(lista.nombre, lista.url, mode, checkBox.isChecked())).commit();
                                        selectedLista = lista;
                                        listaSelected = true;
                                        section = 1;
                                    }
                                })
                                .setTitle("Ingresa los datos")
                                .setView(layout)
                                .create().show();
                    }
                }
                // Default view mode is "lista" when none is stored.
                mode = prefs.getString("modo", "lista");


                drawer = findViewById(R.id.drawer_layout);
                // The toggle ties the drawer to the toolbar's button; opening the drawer selects
                // group 0 so the list starts at its top.
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                    @Override
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                    }
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        navList.setSelectedGroup(0);
                    }
                };
                drawer.addDrawerListener(toggle);
                toggle.syncState();
                drawer.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent dragEvent) {// Drag events are ignored
                        return false;
                    }
                });
                // Reuses the tracker created for a theme change, otherwise takes the
                // application's.
                if(tracker == null) tracker = ((AnalyticsApplication) getApplication()).getTracker();

                groups = new ArrayList<>();
                childMap = new HashMap<>();

                navList = findViewById(R.id.navigationmenu);
                // The adapter is given the same list and map objects, so later add and clear calls
                // on groups and childMap show up after notifyDataSetChanged.
                menuAdapter = new GenreMenuAdapter(this, groups, childMap, navList);
                navList.setAdapter(menuAdapter);
                navList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        // With the server groups loaded, group 0 is TV; collapsing it from another
                        // section, or when skipCollapse is set, switches to the TV fragment and
                        // clears the flag.
                        if (loaded && groupPosition == 0 && (skipCollapse || section!=1)) {
                            showTv();
                            skipCollapse = false;
                        }
                    }
                });
                navList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        // Expanding group 0 from movies or series does not open the categories: it
                        // collapses the group again and shows TV, so a second tap from section 1
                        // expands it. skipCollapse forces this path once.
                        if (loaded && groupPosition == 0 && (skipCollapse || section!=1)){
                            navList.collapseGroup(0);
                            showTv();
                            skipCollapse = false;
                        }
                    }
                });
                navList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long childPosition) {
                        // i walks the group positions. Loaded, the order is TV 0, movies 1, series
                        // 2, lists 3, themes 4, options 5, social page 6; not loaded it is lists
                        // 0, themes 1, options 2, social page 3. Adding 3 only when loaded shifts
                        // the checks to match.
                        int i = 0;
                        if(loaded) {
                            if (groupPosition == 1) {
                                showMovies();
                            } else if (groupPosition == 2) {
                                showSeries();
                            }
                            i += 3;
                        }
                        if(groupPosition==i) {
                            drawer.closeDrawers();
                            Intent inte = new Intent(MainActivity.this, ListasActivity.class);
                            startActivityForResult(inte, 100);
                        }
                        i += 2;
                        if(groupPosition==i) {
                            drawer.closeDrawers();
                            Intent inte = new Intent(MainActivity.this, Opciones.class);
                            startActivityForResult(inte, 200);
                        }
                        i += 1;
                        if(groupPosition==i) {
                            drawer.closeDrawers();
                            try {
                                String page = "examplepage";
                                // The lookup throws when that app is not installed, so the catch
                                // opens the page in a browser instead; the version threshold picks
                                // between its two link forms.
                                int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
                                if (versionCode >= 3002850) {
                                    Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/" + page);
                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
                                }
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
                            }
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Botones").setAction("Facebook").build());
                        }
                        // Returning false lets the list expand or collapse the group as usual.
                        return false;
                    }
                });
                navList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                        boolean b = false;
                        // Only child rows consume a long press, which flips the checkbox in that
                        // row; a long press on a group returns false and falls through.
                        if( ExpandableListView.getPackedPositionType( l ) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
                            CheckBox check = view.findViewById(R.id.checkBox);
                            check.setChecked(!check.isChecked());
                            b = true;
                        }
                        return b;
                    }
                });
                navList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long l) {
                        // Looks up the clicked option through its group object, since childMap is
                        // keyed by group, not by position.
                        Option child = childMap.get(groups.get(groupPosition)).get(childPosition);
                        if(groupPosition == 0 && loaded){
                            if(childPosition == 0){
                                // Every category box is checked; "Todos" has none and stays unchecked.
                                // Redrawing the boxes saves nothing, so the empty filter is saved here.
                                for(Option o : childMap.get(groups.get(0))){
                                    o.checked = o.checkable;
                                }
                                prefs.edit().putString("categorias", "").apply();
                                menuAdapter.notifyDataSetChanged();
                                category = "";
                                showTv();
                            }
                            else{
                                // The option's key is the category sent to ChannelListFragment;
                                // its label only sets the bar text.
                                category = child.key;
                                showTv();
                                getSupportActionBar().setTitle(child.label.equals("Todos") ? "TV" : "TV "+ child.label);
                            }
                        }
                        else if(groupPosition == 4 && loaded || groupPosition == 1 && !loaded){
                            Intent i = new Intent(MainActivity.this, MainActivity.class);
                            i.putExtra("tema", String.valueOf(childPosition));
                            startActivity(i);
                            finish();
                        }
                        // Every child click closes the drawer, including theme clicks just before
                        // the activity finishes.
                        drawer.closeDrawers();
                        return false;
                    }
                });
                // loadMenu runs after every listener is attached because its callbacks and
                // loadConfig fill the groups those listeners read.
                loadMenu();
                // The spinner is hidden as soon as the requests are started, not when they answer.
                progress.setVisibility(View.GONE);
            }
        }
        else{
            // Without Play services the cast button and menu are skipped and only the fallback
            // text is shown.
            castAvailable = false;
            progress.setVisibility(View.GONE);
            findViewById(R.id.textView1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets loaded at the call, before the server answers, so the show methods work at once while
     * the three server groups are still missing.
     */
    private void loadConfig(){
        loaded = true;
        final String code = prefs.getString("codigo", "");
        // The request path ends with the stored codigo, which may be empty.
        Utils.HttpRequestTask request = new Utils.HttpRequestTask("cargar/"+code, new Utils.HttpRequestTask.ResponseCallback() {
            @Override
            public void onResponse(int httpStatus, String output) {
                try {
                    JSONObject myJson = new JSONObject(output);
                    // Keys c1 to c3 give the titles of the TV, movie and series groups; inserting
                    // at 0 to 2 moves the local groups to 3 to 6, the layout the click listeners
                    // expect when loaded.
                    MenuGroup tvGroup = new MenuGroup(myJson.optString("c1"));
                    tvGroup.iconResId = R.drawable.ic_live_tv_black_24dp;
                    groups.add(0, tvGroup);
                    MenuGroup m;
                    m = new MenuGroup(myJson.optString("c2"));
                    m.iconResId = R.drawable.ic_movie_black_24dp;
                    groups.add(1, m);
                    m = new MenuGroup(myJson.optString("c3"));
                    m.iconResId = R.drawable.ic_local_movies_black_24dp;
                    groups.add(2, m);

                    prefs.edit().putString("imdb", myJson.optString("imdb")).apply();
                    List<Option> child = new ArrayList<>();
                    child.add(new Option("","Todos"));
                    String valor = prefs.getString("categorias", "");
                    // The saved filter is a "-" joined list of keys, for example "news-sports"
                    // gives [news, sports].
                    List<String> sel = Arrays.asList(valor.split("\\-"));
                    Utils.queryString = myJson.optString("guid", "");
                    Utils.extraParams = myJson.optString("cast", "");
                    String c = myJson.optString("codigo", "");
                    // Codigo "1" or "2" turns ads off, both in the "ad" preference and for the
                    // SDK's return ads; any other value turns them on.
                    if(c.equals("1") || c.equals("2")) {
                        prefs.edit().putBoolean("ad", false).apply();
                        StartAppSDK.enableReturnAds(false);
                    }
                    else{
                        prefs.edit().putBoolean("ad",true).apply();
                        StartAppSDK.enableReturnAds(true);
                    }
                    int adt = myJson.optInt("adt1", 0);
                    // adt is only stored when the server sends a positive adt1, so a missing value
                    // keeps the previous one.
                    if(adt>0) prefs.edit().putInt("adt", adt).apply();

                    // getJSONArray throws when categorias is absent; the catch then ends the
                    // handler with the three groups already added but no categories or proxy
                    // settings saved.
                    JSONArray jsonArray = myJson.getJSONArray("categorias");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray item = jsonArray.getJSONArray(i);
                        String url = item.getString(0);
                        String title = item.getString(1);
                        // An option starts checked when no filter is saved or its key is in it;
                        // with "news-sports", key "movies" is unchecked.
                        child.add(new Option(url, title, valor.isEmpty() || sel.contains(url)));
                        categoryNames.put(url, title);
                    }
                    // Only the TV group gets children; movies and series groups have none, so
                    // tapping them acts through onGroupClick.
                    childMap.put(tvGroup, child);
                    menuAdapter.notifyDataSetChanged();

                    prefs.edit().putString("proxy", myJson.optString("proxy", "")).apply();
                    // Server settings are stored with defaults: empty proxy and ua, sr 250 and tp
                    // "testproxy".
                    prefs.edit().putInt("sr", myJson.optInt("sr", 250)).apply();
                    String tp = myJson.optString("tp", "testproxy");
                    prefs.edit().putString("tp",tp).apply();
                    prefs.edit().putString("ua", myJson.optString("ua", "")).apply();
                    // A second request to the tp path records its HTTP status under "statusProxy"
                    // and starts the Proxy service only on 200 when it is not already running;
                    // onDestroy stops it.
                    Utils.HttpRequestTask testProxy = new Utils.HttpRequestTask(tp, new Utils.HttpRequestTask.ResponseCallback() {
                        @Override
                        public void onResponse(int httpStatus, String output) {
                            prefs.edit().putInt("statusProxy",httpStatus).apply();
                            if(httpStatus == 200 && !Proxy.isRunning()) startService(new Intent(MainActivity.this,Proxy.class));
                        }
                    });
                    testProxy.execute();
                } catch (Exception ex) {
                }
            }
        });
        request.execute();
    }

    public static boolean skipCollapse = false;
    private void loadMenu(){
        // Clears both collections and notifies right away so the adapter never shows entries from
        // a previous build, since this method can run twice.
        groups.clear();
        childMap.clear();
        menuAdapter.notifyDataSetChanged();
        MenuGroup group = new MenuGroup("Listas M3U");
        group.iconResId = R.drawable.ic_playlist_play_black_24dp;
        groups.add(group);
        group = new MenuGroup("Temas");
        group.iconResId = R.drawable.ic_palette_black_24dp;
        groups.add(group);
        List<Option> child = new ArrayList<>();
        // The order of these options is the theme index used by onCreate's switch: Verde 0 through
        // Negro 10.
        child.add(new Option("", "Verde"));
        child.add(new Option("", "Naranja"));
        child.add(new Option("", "Azul"));
        child.add(new Option("", "Turquesa"));
        child.add(new Option("", "Rosa"));
        child.add(new Option("", "Teal"));
        child.add(new Option("", "Cafe"));
        child.add(new Option("", "Morado"));
        child.add(new Option("", "Amarillo"));
        child.add(new Option("", "Rojo"));
        child.add(new Option("", "Negro"));
        childMap.put(group, child);

        group = new MenuGroup("Configuración");
        group.iconResId = R.drawable.ic_tune_black_24dp;
        groups.add(group);
        group = new MenuGroup("Facebook");
        group.iconResId = R.drawable.facebook_box;
        groups.add(group);
        String codigo = prefs.getString("codigo", "");
        Utils.HttpRequestTask req = new Utils.HttpRequestTask("iniciar_/"+codigo, new Utils.HttpRequestTask.ResponseCallback() {
            @Override
            public void onResponse(int httpStatus, String output) {
                // A failed first answer while the base URL contains "live.tvp" switches
                // Utils.baseUrl and apiUrl to the values Utils.hexToString returns and rebuilds
                // the whole menu, which sends this request again.
                if(httpStatus != 200 && Utils.baseUrl.contains("live.tvp")) {
                    Utils.baseUrl = Utils.hexToString("687474703a2f2f74706c322e70656c69736864642e636f6d2f");
                    Utils.apiUrl = Utils.baseUrl+Utils.hexToString("61706976322f");
                    loadMenu();
                }
                else {
                    try {
                        JSONObject myJson = new JSONObject(output);
                        // The main list URL is saved for the deep-link and lists-screen match
                        // rule.
                        String url = myJson.optString("url", "___ ");
                        prefs.edit().putString("url", url).apply();
                        // getString throws when version is missing, and the catch then skips both
                        // the update dialog and the message.
                        double appVersionServer = Double.parseDouble(myJson.getString("version"));
                        // Any server version above 1.73 forces an update; for example "1.80"
                        // parses to 1.8, so the cached file is named tmp1.8.apk.
                        if (appVersionServer > 1.73) {
                            appVersion = appVersionServer;
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            // Not cancelable, so the only ways out are updating or "Después",
                            // which finishes the activity.
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder
                                    .setMessage("Necesita actualizar la aplicación para seguir usándola")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            File dd = new File(getFilesDir() + "/tmp" + appVersion + ".apk");
                                            // A file left by an earlier attempt is reused only if
                                            // its signers match the installed app; otherwise it is
                                            // deleted and downloaded again.
                                            if (dd.exists() && !isSignedLikeInstalledApp(dd)) {
                                                dd.delete();
                                            }
                                            if (dd.exists()) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setDataAndType(apkUri(dd), "application/vnd.android.package-archive");
                                                // NEW_TASK starts the installer outside this task,
                                                // and the read grant lets it open the FileProvider
                                                // URI.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(intent);
                                                finish();
                                                return;
                                            }
                                            try {
                                                // Before a new download, every .apk in the files/tmp
                                                // directory is removed; errors here are ignored so
                                                // the download still starts.
                                                dd = new File(getFilesDir() + "/tmp");
                                                if (dd.exists() && dd.length() > 0) {
                                                    File[] childFile = dd.listFiles();
                                                    for (File c : childFile) {
                                                        if (c.getName().endsWith(".apk")) c.delete();
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                            // Canceling the progress dialog finishes the activity,
                                            // since the app cannot be used without the update.
                                            final ProgressDialog dialogProgress = ProgressDialog.show(MainActivity.this, "Espere un momento", "Descargando...", true);
                                            dialogProgress.setCancelable(true);
                                            dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    finish();
                                                }
                                            });
                                            // The download URL is the base URL plus the path
                                            // Utils.hexToString returns, saved under the same
                                            // tmp<version>.apk name the cache check looks for.
                                            Utils.FileDownloadTask task = new Utils.FileDownloadTask(Utils.baseUrl + Utils.hexToString("6170705f2e61706b"), "tmp" + appVersion + ".apk", new Utils.FileDownloadTask.DownloadCallback() {
                                                @Override
                                                public void onSuccess(String filePath) {
                                                    dialogProgress.dismiss();
                                                    File apk = new File(filePath);
                                                    // A downloaded file whose signers differ from the
                                                    // installed app is deleted and not installed; the
                                                    // activity stays with the dialog dismissed.
                                                    if (!isSignedLikeInstalledApp(apk)) {
                                                        apk.delete();
                                                        return;
                                                    }
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(apkUri(apk), "application/vnd.android.package-archive");
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                                @Override
                                                public void onFailure() {
                                                    // On failure only the dialog goes away, leaving the
                                                    // activity without an update path until it restarts.
                                                    dialogProgress.dismiss();
                                                }
                                            });
                                            task.execute();
                                        }
                                    })
                                    .setNegativeButton("Después", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        else{
                            // A server message is shown once per id: its id is saved, and a later
                            // start with the same id shows nothing; with nothing stored the
                            // compared id is "0".
                            JSONObject mensaje = myJson.optJSONObject("mensaje");
                            if(mensaje != null){
                                if(!prefs.getString("mensaje","0").equals(mensaje.getString("id"))) {
                                    prefs.edit().putString("mensaje", mensaje.getString("id")).apply();
                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setTitle(mensaje.getString("titulo"))
                                            .setMessage(mensaje.getString("msg"))
                                            .create();
                                    alertDialog.show();
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });
        req.execute();

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            // Once the main list is known, the server config is loaded and the add button is
            // hidden; until then the button opens the lists screen in add mode.
            if (prefs.getBoolean("ok", false)) {
                loadConfig();
                fab.setVisibility(View.GONE);
            } else {
                //Configure add lists
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent inte = new Intent(MainActivity.this, ListasActivity.class);
                        inte.putExtra("agregar", true);
                        startActivityForResult(inte, 100);
                    }
                });
            }
        }
        // Each saved list is "title|url|flag" and needs at least three fields; "News|u|true" marks
        // a default list. If several are marked, the last one iterated wins, and the set has no
        // fixed order.
        Set<String> listas = prefs.getStringSet("listas", new HashSet<String>());
        String listaUrl = "";
        String titleList = "";
        boolean selected = false;
        for(String l : listas){
            String[] listaSet = l.split("\\|");
            if (listaSet[2].equals("true")) {
                titleList = listaSet[0];
                listaUrl = listaSet[1];
                selectedLista = new Lista(titleList, listaUrl, false);
                selected = true;
            }
        }
        // Start content by priority: the marked list, then TV for the main list, then the lists
        // screen asking for a default, then the home page.
        if(selected) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ListaFragment.newInstance(titleList, listaUrl, mode, false)).commit();
        }
        else if(prefs.getBoolean("listaPrincipal", false)) showTv();
        else if(listas.size()>0){
            Intent inte = new Intent(this, ListasActivity.class);
            inte.putExtra("noPredeterminada", true);
            startActivityForResult(inte, 100);
        }
        else showHome();
    }

    private void showHome(){
        // The home page only replaces the content frame; section and the other fields stay as they
        // are.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new InicioFragment()).commit();
    }

    @SuppressWarnings("deprecation")
    private boolean isSignedLikeInstalledApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) return false;
            // Comparing as sets ignores order and duplicate signers.
            Set<Signature> expected = new HashSet<>(Arrays.asList(installed.signatures));
            Set<Signature> actual = new HashSet<>(Arrays.asList(archive.signatures));
            return expected.equals(actual);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True once loadConfig has run; until then the show methods do nothing, so the TV, movie and
     * series content needs the main list.
     */
    public boolean loaded = false;
    /**
     * Keeps the current category, so a category click can set it first; the mode is read from the
     * preference each time.
     */
    public void showTv(){
        if(loaded) {
            searchText = "";
            section = 1;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ChannelListFragment.newInstance(category, prefs.getString("modo", "lista"))).commit();
            getSupportActionBar().setTitle("TV");
            drawer.closeDrawers();
        }
    }
    /**
     * Clears category and search so leaving movies for TV shows all channels, and MoviesFragment
     * gets an empty search.
     */
    public void showMovies(){
        if(loaded) {
            category = "";
            searchText = "";
            section = 2;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, MoviesFragment.newInstance(searchText, prefs.getString("modo", "lista"))).commit();
            getSupportActionBar().setTitle("Peliculas");
            drawer.closeDrawers();
        }
    }
    /**
     * Unlike the other two, it leaves category and searchText as they are.
     */
    public void showSeries(){
        if(loaded) {
            section = 3;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, SeriesFragment.newInstance(prefs.getString("modo", "lista"))).commit();
            getSupportActionBar().setTitle("Series");
            drawer.closeDrawers();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        }
        else if(listaSelected) {
            Intent inte = new Intent(MainActivity.this, ListasActivity.class);
            startActivityForResult(inte, 100);
        }
        else if(category.equals("") && section==1){
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A held cast session is shut down through sessionManager before the app
                            // closes.
                            if (castSession != null) {
                                RemoteMediaClient client = castSession.getRemoteMediaClient();
                                client.stop();
                                sessionManager.endCurrentSession(true);
                            }
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .setTitle("¿Desea salir de la aplicación?")
                    .create();
            alertDialog.show();
        }
        else if(loaded){
            category = "";
            showTv();
            getSupportActionBar().setTitle("TV");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cast button is added only when Play services passed, and the view-mode item shows
        // the mode a tap would switch to.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        if(castAvailable) CastButtonFactory.setUpMediaRouteButton(this, menu);
        if(prefs.getString("modo","lista").equals("lista")) menu.findItem(R.id.action_vista).setIcon(R.drawable.view_table).setTitle("Ver en tabla");
        SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint("Buscar");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(loaded){
                    // Any section other than 1 or 2 filters series.
                    // A section's list is null until it first arrives.
                    if(section == 1){
                        if(channelList!=null) channelList.filter(query);
                    }
                    else if(section == 2){
                        if(movieList!=null) movieList.filter(query);
                    }
                    else{
                        if(seriesList!=null) seriesList.filter(query);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query restores the full list of the current section and collapses the
                // search view; movies and series are restored only when their full list is not
                // empty.
                if(newText.equals("")) {
                    if (section == 1){
                        if(channelList!=null) channelList.restoreUnfiltered();
                    }
                    else if (section == 2){
                        if(movieList!=null && movieList.allMovies.size() > 0) {
                            movieList.movies.clear();
                            movieList.movies.addAll(movieList.allMovies);
                            movieList.notifyDataSetChanged();
                        }
                    }
                    else if (section == 3){
                        if(seriesList!=null && seriesList.allSeries.size() > 0) {
                            seriesList.items.clear();
                            seriesList.items.addAll(seriesList.allSeries);
                            seriesList.notifyDataSetChanged();
                        }
                    }
                    searchView.setIconified(true);
                }
                else{
                    if (section == 1){
                        if(channelList!=null) channelList.filter(newText);
                    }
                    else if (section == 2){
                        if(movieList!=null) movieList.filter(newText);
                    }
                    else if (section == 3){
                        if(seriesList!=null) seriesList.filter(newText);
                    }
                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });

        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips the view mode between "tabla" and "lista", saves it, and redraws the current
        // section so the fragment picks up the new mode.
        switch (item.getItemId()) {
            case R.id.action_vista:
                if(mode.equals("tabla")){
                    item.setTitle("Ver en tabla").setIcon(R.drawable.view_table);
                    prefs.edit().putString("modo","lista").apply();
                    mode = "lista";
                    if (section == 1) {
                        // In section 1 a picked list is redrawn first; otherwise TV when loaded,
                        // else the home page.
                        if(selectedLista != null) {
                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ListaFragment.newInstance(selectedLista.nombre, selectedLista.url, mode, false)).commit();
                        }
                        else{
                            if (loaded) showTv();
                            else showHome();
                        }
                    } else if (section == 2) {
                        showMovies();
                    } else {
                        showSeries();
                    }
                }
                else{
                    item.setTitle("Ver en lista").setIcon(R.drawable.view_list);
                    prefs.edit().putString("modo","tabla").apply();
                    mode = "tabla";
                    if (section == 1) {
                        if(selectedLista != null) {
                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ListaFragment.newInstance(selectedLista.nombre, selectedLista.url, mode, false)).commit();
                        }
                        else{
                            if (loaded) showTv();
                            else showHome();
                        }
                    } else if (section == 2) {
                        showMovies();
                    } else {
                        showSeries();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Every expanded group is collapsed so the drawer reopens collapsed.
        if(navList != null) {
            int count = navList.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < count; i++) {
                if (navList.isGroupExpanded(i)) {
                    navList.collapseGroup(i);
                }
            }
        }
        // Listener removal here pairs with the add in onResume, so the listener is only registered
        // while the activity is in the foreground.
        if(castAvailable) {
            sessionManager.removeSessionManagerListener(castCallback, Session.class);
            castSession = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(castAvailable) {
            // The current session is read before the listener is added, so a session that already
            // exists is known without waiting for a callback.
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(castCallback, Session.class);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String urlStored;
        // Request 100 is the lists screen; it returns the chosen list under "lista" and the save
        // choice under "guardar".
        if(requestCode == 100){
            if(resultCode != RESULT_CANCELED) {
                Lista lista = intent.getParcelableExtra("lista");
                urlStored = prefs.getString("url", "");
                // A list without a name is shown as "Sin nombre".
                if(lista.nombre.isEmpty()) lista.nombre = "Sin nombre";
                // Same main-list match rule as a deep link in onCreate. A match unlocks the server
                // menu (once) and hides the add-list button.
                if (lista.url.equals(urlStored) || lista.url.toLowerCase().replace("http://", "").equals(urlStored)) {
                    prefs.edit().putBoolean("ok", true).apply();
                    prefs.edit().putBoolean("listaPrincipal", true).apply();
                    if (!loaded) loadConfig();
                    category = "";
                    showTv();
                    ((FloatingActionButton) findViewById(R.id.fab)).setVisibility(View.GONE);
                } else {
                    boolean guardar = intent.getBooleanExtra("guardar",false);
                    // When the main list is already loaded, TV is shown and the picked list is
                    // cleared; in every other case ListaFragment shows the list and it becomes
                    // selectedLista.
                    if(lista.esPrincipal() && loaded) {
                        category = "";
                        showTv();
                        selectedLista = null;
                    }
                    else {
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ListaFragment.newInstance(lista.nombre, lista.url, mode, guardar)).commit();
                        selectedLista = lista;
                    }
                    section = 1;
                    listaSelected = true;
                }
            }
            else{
                // Canceling the lists screen means back no longer returns there.
                listaSelected = false;
            }
        }
        else if(requestCode == 200){
            // Result code 2 from the options screen restarts this activity without a tema extra,
            // so the stored theme and settings are read again.
            if(resultCode == 2) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Rebuilds the fragment of the current section with the cached mode;
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        if(!isFinishing()) {
            if (section == 1){
                if(selectedLista != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ListaFragment.newInstance(selectedLista.nombre, selectedLista.url, mode, false)).commitAllowingStateLoss();
                }
                else if(loaded) getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ChannelListFragment.newInstance(category, mode)).commitAllowingStateLoss();
                else getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new InicioFragment()).commitAllowingStateLoss();
            }
            else if (section == 2) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, MoviesFragment.newInstance(searchText, mode)).commitAllowingStateLoss();
            } else if (section == 3) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, SeriesFragment.newInstance(mode)).commitAllowingStateLoss();
            }
        }
        super.onConfigurationChanged(config);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	}

    /** The update as the installer gets it: it cannot read the app's files from Android 7 on, so there through the FileProvider. */
    private Uri apkUri(File apk) {
        // The authority, package name plus ".files", has to be the one the FileProvider is
        // registered under, or getUriForFile throws.
        return Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, getPackageName() + ".files", apk) : Uri.fromFile(apk);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a D-pad, pressing down while the drawer is open moves focus into the menu list.
        // drawer stays null when onCreate stops early (no Google Play services, or offline).
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            navList.requestFocus();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The toolbar's action bar takes the menu key before onKeyUp; it goes to onKeyUp here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) return onKeyUp(event.getKeyCode(), event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The blue and context-menu keys are treated like the menu key and open Options.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU) {
            if (drawer != null) drawer.closeDrawers();
            Intent inte = new Intent(this, Opciones.class);
            startActivityForResult(inte, 200);
            return true;
        } else if(keyCode==KeyEvent.KEYCODE_PROG_RED) {
            showTv();
            return true;
        }
        else if(keyCode==KeyEvent.KEYCODE_PROG_GREEN) {
            showMovies();
            return true;
        }
        else if(keyCode==KeyEvent.KEYCODE_PROG_YELLOW) {
            showSeries();
            return true;
        }
        else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the Proxy service that loadConfig may have started.
        if(Proxy.isRunning()) stopService(new Intent(this, Proxy.class));
        super.onDestroy();
    }

    /**
     * A single listener instance is kept so onPause removes the same object that onResume added.
     */
    private final CastListener castCallback = new CastListener();
    /**
     * Keeps castSession and the cast button in step with the session state.
     */
    private final class CastListener implements SessionManagerListener {
        @Override
        public final void onSessionStarted(Session session) {
            // Redrawing the options menu refreshes the cast button, and the new session is kept
            // for the back-press exit.
            invalidateOptionsMenu();
            castSession = sessionManager.getCurrentCastSession();
        }

        @Override
        public final void onSessionStarting() {

        }

        @Override
        public final void onSessionResumed(Session session) {
            invalidateOptionsMenu();
            castSession = sessionManager.getCurrentCastSession();
        }

        @Override
        public final void onSessionEnding() {

        }

        @Override
        public final void onSessionEnded() {
            // Only the menu is redrawn here; castSession keeps its value until onPause clears it.
            invalidateOptionsMenu();
        }
    }
}

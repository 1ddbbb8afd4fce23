package com.synora;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.synora.backend.Backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the backend stand-in, with the app's requests on
 * background threads as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DATA = "stubs/backend/data.json";
    private static boolean dataChanged;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start(DATA);
    }

    /** Restarts the backend on a temporary copy of data.json with texts replaced (from, to, ...); undone after the test. */
    static void useData(String... fromTo) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) {
            if (!text.contains(fromTo[i])) fail("data.json has no " + fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Path copy = Files.createTempFile("data", ".json");
        copy.toFile().deleteOnExit();
        Files.write(copy, text.getBytes(StandardCharsets.UTF_8));
        Backend.start(copy.toString());
        dataChanged = true;
    }

    @After
    public void restoreData() throws Exception {
        if (dataChanged) Backend.start(DATA);
        dataChanged = false;
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Before
    public void resetApp() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        Backend.requests.clear();
        prefs().edit().clear().commit();
        Utils.baseUrl = "";
        Utils.queryString = "";
        MainActivity.categoryNames.clear();
        MainActivity.channelList = null;
        MainActivity.movieList = null;
        MainActivity.seriesList = null;
        MainActivity.skipCollapse = false;
        MainActivity.sessionManager = null;
        MainActivity.tracker = null;
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
    }

    /** Lets the main looper run until the condition holds, failing after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static MainActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the app unlocked (prefs "ok" and "listaPrincipal", as a matched list leaves them) on its TV channels. */
    static MainActivity startTv() {
        prefs().edit().putBoolean("ok", true).putBoolean("listaPrincipal", true).commit();
        MainActivity main = startMain();
        waitFor("the TV channels and the start answer", () -> MainActivity.channelList != null && MainActivity.channelList.getItemCount() > 0 && prefs().contains("url"));
        return main;
    }

    /** The visible texts of the latest dialog while it shows, else none. */
    static List<String> dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    /** The visible texts under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The fragment the start screen area shows. */
    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The text fields under a view (a dialog's form), in layout order. */
    static List<EditText> edits(View view) {
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(edits(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The drawer's group titles. */
    static List<String> groups(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < main.menuAdapter.getGroupCount(); i++) out.add(((MenuGroup) main.menuAdapter.getGroup(i)).title);
        return out;
    }

    /** Clicks a drawer group (child -1) or one of its children, as a tap on that row does. */
    static void clickMenu(MainActivity main, String group, int child) {
        int g = groups(main).indexOf(group);
        long pos = child < 0 ? ExpandableListView.getPackedPositionForGroup(g) : ExpandableListView.getPackedPositionForChild(g, child);
        main.navList.performItemClick(null, main.navList.getFlatListPosition(pos), 0);
    }

    /** Hands MainActivity the picker's answer for a list, as ListasActivity returns it. */
    static void pick(MainActivity main, String title, String url, boolean save) {
        main.onActivityResult(100, 100, new Intent().putExtra("lista", new com.synora.model.Lista(title, url, false)).putExtra("guardar", save));
    }

    static boolean requested(String part) {
        synchronized (Backend.requests) {
            for (String r : Backend.requests) if (r.contains(part)) return true;
        }
        return false;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity with the main list unlocked by code 1234 (message seen), once the server groups are in the drawer. */
    static MainActivity startUnlocked() {
        prefs().edit().putBoolean("ok", true).putBoolean("listaPrincipal", true).putString("codigo", "1234")
                .putString("mensaje", "msg-01").commit();
        MainActivity main = startMain();
        waitFor("server groups", () -> groups(main).contains("Peliculas"));
        return main;
    }

    /** The view of the given row of a list, once it is laid out. */
    static View row(android.support.v7.widget.RecyclerView list, int position) {
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}

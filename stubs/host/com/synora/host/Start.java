/*
 * Stand-in for the Android host, which can't run here: it launches the app the way Android's
 * launcher does, under Robolectric, against the backend stand-in (stubs/backend), lets its
 * requests answer and prints what the screen shows. Run it with the README's start command; with
 * -Durl=<playlist URL> it opens the app with that URL, as a link does.
 */
package com.synora.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synora.MainActivity;
import com.synora.R;
import com.synora.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend.start("stubs/backend/data.json");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("url") != null) {
            // A link is matched against the main-list URL the app stored at an earlier start
            // (the iniciar_ answer), so the app is started once as usual before the link opens it.
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, intent).setup();
            settle();
            if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
            first.pause().stop().destroy();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        StringBuilder out = new StringBuilder("\n== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==\n");
        texts(activity.findViewById(R.id.content_frame), out);
        out.append("-- menu --\n");
        ViewGroup menu = activity.findViewById(R.id.navigationmenu);
        for (int i = 0; i < menu.getChildCount(); i++) texts(menu.getChildAt(i), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.println(out);
        Backend.stop();
    }

    /** Lets the app's requests answer (three seconds of the main looper). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

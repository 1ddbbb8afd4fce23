/*
 * Tests back handling and hardware keys in MainActivity. Back closes an open drawer, returns from
 * a section to all TV channels, and asks before leaving. Answering "Si" finishes the activity and
 * ends any cast session. After a playlist link, back reopens the list picker. Several key codes
 * switch sections or open Opciones for result with request code 200. DPAD down moves focus into an
 * open drawer, and these keys keep working when no network means there is no drawer menu.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.google.android.gms.cast.framework.CastSession;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class KeysTest extends AppTest {
    @After
    public void endCastSession() {
        // The static manager may never have been set, so it is checked for null before ending the
        // session that backClosesTheDrawer... starts.
        if (MainActivity.sessionManager != null) MainActivity.sessionManager.endCurrentSession(true);
    }

    static void key(MainActivity main, int code) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Idling runs work posted by the key handlers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(MainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    @Test
    public void backClosesTheDrawerReturnsToAllChannelsAndAsksBeforeLeaving() {
        MainActivity main = startTv();
        main.drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Robolectric draws no frames: the drawer's slide is run here as frames would run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        // The slide must be run to its end before the drawer reports closed.
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START));

        // This key opens Series, so the next back has a section to leave.
        key(main, 185);
        main.onBackPressed();
        assertEquals("TV", title(main));
        // The fragment swap is asynchronous, so the test polls for the all-channels fragment.
        waitFor("all channels", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChannelListFragment);

        // With a session current, the exit answer must also clear what the device had loaded.
        CastSession session = MainActivity.sessionManager.startSession();
        main.onBackPressed();
        assertEquals(Arrays.asList("¿Desea salir de la aplicación?", "No", "Si"), dialogTexts());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(null, MainActivity.sessionManager.getCurrentCastSession());
        assertEquals(null, session.getRemoteMediaClient().getMediaInfo());
    }

    @Test
    public void backAfterAPlaylistReturnsToTheListPicker() {
        prefs().edit().putString("mensaje", "msg-01").commit();
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://playlists.example/deportes.m3u")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ListasActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Back reopens the picker with code 100, the same request code the home button uses.
        assertEquals(100, picker.requestCode);
    }

    @Test
    public void keysOpenTheSectionsAndOptionsAndDpadDownEntersTheOpenDrawer() {
        MainActivity main = startTv();
        key(main, 184);
        assertEquals("Peliculas", title(main));
        key(main, 185);
        assertEquals("Series", title(main));
        key(main, 183);
        assertEquals("TV", title(main));
        for (int code : new int[] {KeyEvent.KEYCODE_MENU, 186, 257}) {
            key(main, code);
            IntentForResult options = shadowOf(main).getNextStartedActivityForResult();
            // The key code is in the message so a failure shows which key did nothing; a missing
            // start yields null here rather than throwing first.
            assertEquals("key " + code, Opciones.class.getName(), options == null ? null : options.intent.getComponent().getClassName());
            assertEquals(200, options.requestCode);
        }
        main.drawer.openDrawer(GravityCompat.START, false);
        // Focus is checked before and after so the move is shown to come from DPAD down.
        assertFalse(main.navList.hasFocus());
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(main.navList.hasFocus());
    }

    @Test
    public void dpadDownAndTheMenuKeyWorkWithoutTheDrawerMenu() {
        // No active network leaves the drawer menu unloaded; the keys below must still work
        // without it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        key(main, KeyEvent.KEYCODE_MENU);
        assertEquals(Opciones.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

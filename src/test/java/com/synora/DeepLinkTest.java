/*
 * Tests opening the app from a VIEW intent carrying a URL. When the URL is the main list's URL,
 * which the server answer stored as "url", the app unlocks and shows the TV channels. Any other
 * URL raises the "Ingresa los datos" dialog. That dialog loads the playlist and saves it to
 * "listas" only when "Guardar" is checked.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DeepLinkTest extends AppTest {
    static MainActivity open(String url) {
        return startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Test
    public void theMainListsUrlUnlocksTheAppOnItsTvChannels() {
        startMain();
        // The link is recognised as the main list only after the start answer has stored "url", so
        // it cannot be opened earlier.
        waitFor("the main list's URL from the server", () -> prefs().contains("url"));
        MainActivity main = open("http://lists.example");
        // The TV section is loaded asynchronously; all 7 channels must arrive.
        waitFor("the TV channels", () -> MainActivity.channelList != null && MainActivity.channelList.getItemCount() == 7);
        assertEquals("TV", main.getSupportActionBar().getTitle());
        assertTrue(prefs().getBoolean("ok", false) && prefs().getBoolean("listaPrincipal", false));
        assertTrue(requested("/apiv2/cargar/"));
    }

    /** Fills the "Ingresa los datos" dialog and presses Ok. */
    static void enter(String title, boolean save) {
        // Expects the latest dialog to be the data dialog; the title assertion fails fast if
        // another dialog is on top.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ingresa los datos", dialogTexts().get(0));
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Guardar", View.FIND_VIEWS_WITH_TEXT);
        CheckBox guardar = (CheckBox) found.get(0);
        ((EditText) ((android.view.ViewGroup) guardar.getParent()).getChildAt(0)).setText(title);
        guardar.setChecked(save);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anotherUrlAsksForItsDataAndOpensThePlaylistSavingItWhenAsked() {
        prefs().edit().putString("mensaje", "msg-01").commit();
        MainActivity main = open("http://playlists.example/deportes.m3u");
        enter("Deportes", true);
        waitFor("the playlist", () -> texts(main.findViewById(R.id.content_frame)).containsAll(Arrays.asList("Deportes Uno", "Canal Local", "Radio Gol")));
        // A saved entry is "title|url|false"; the last field is the default-list flag, which
        // ListasTest shows turning true.
        assertEquals(new HashSet<>(Arrays.asList("Deportes|http://playlists.example/deportes.m3u|false")), prefs().getStringSet("listas", null));

        // Clearing the preferences removes the list saved above, so the second run starts with
        // nothing saved.
        prefs().edit().clear().putString("mensaje", "msg-01").commit();
        MainActivity other = open("http://playlists.example/deportes.m3u");
        enter("Deportes", false);
        waitFor("the playlist", () -> texts(other.findViewById(R.id.content_frame)).contains("Radio Gol"));
        // The empty-set default lets an absent key pass as well as an empty one.
        assertTrue(prefs().getStringSet("listas", new HashSet<>()).isEmpty());
    }
}

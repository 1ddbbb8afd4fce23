/*
 * Checks loading playlists into the TV list, either by adding one through ListasActivity's dialog
 * or by picking one already saved. ListasActivity's result is handed back to MainActivity by hand
 * with receiveResult. channels reads titles, logos or stream URLs from MainActivity.channelList.
 * Saved playlists are read back from the "listas" string set, whose entries join a name, a url and
 * a flag with "|".
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PlaylistTest extends AppTest {
    static final String DEP = "http://playlists.example/deportes.m3u", LOGO = "http://puu.sh/maUKo/8e150a92a0.png";

    /**
     * field 0 gives titles, 1 gives logo URLs, and any other value gives stream URLs.
     */
    private static List<String> channels(int field) {
        List<String> out = new ArrayList<>();
        for (Object o : MainActivity.channelList.items) {
            ChannelItem c = (ChannelItem) o;
            out.add(field == 0 ? c.title : field == 1 ? c.imageUrl : c.streamUrl);
        }
        return out;
    }

    @Test
    public void anAddedPlaylistShowsItsChannelsAndIsSavedWithASnackbar() {
        MainActivity main = startMain();
        waitFor("home", () -> screen(main) instanceof InicioFragment);
        main.findViewById(R.id.button1).performClick();
        // The same intent is used to build ListasActivity and to return its result to
        // MainActivity.
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        ListasActivity listas = Robolectric.buildActivity(ListasActivity.class, add).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = edits(dialog.getWindow().getDecorView());
        fields.get(0).setText("Deportes");
        fields.get(1).setText(DEP);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's work so ListasActivity has set its result before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(add, shadowOf(listas).getResultCode(), shadowOf(listas).getResultIntent());
        waitFor("channels", () -> texts(main.findViewById(R.id.content_frame)).contains("Radio Gol"));
        assertTrue(screen(main) instanceof ListaFragment);
        assertEquals(List.of("Deportes Uno", "Canal Local", "Radio Gol"), channels(0));
        // The second and third channels both show LOGO.
        assertEquals(List.of("http://logos.example/deportes1.png", LOGO, LOGO), channels(1));
        assertEquals("http://streams.example/radiogol.mp3", channels(2).get(2));
        // A playlist added through the dialog is stored with the flag false.
        assertEquals(Set.of("Deportes|" + DEP + "|false"), prefs().getStringSet("listas", null));
        // Saving also sends a GET with the playlist URL after apiv2/?.
        waitFor("saved-list ping", () -> requested("GET http://live.example/apiv2/?" + DEP));
        waitFor("snackbar", () -> texts(main.getWindow().getDecorView()).contains("Lista cargada y guardada"));
    }

    @Test
    public void aListSavedAsDefaultIsNotSavedAgainAndAnEmptyOneShowsTheEmptyMessage() {
        // The saved entry with flag true loads at start. channelList is then cleared, so the wait
        // below sees only the reload that pick triggers.
        prefs().edit().putStringSet("listas", Set.of("Sin nombre|" + DEP + "|true")).commit();
        MainActivity main = startMain();
        waitFor("default list", () -> MainActivity.channelList != null);
        MainActivity.channelList = null;
        pick(main, "", DEP, true);
        waitFor("channels again", () -> MainActivity.channelList != null && MainActivity.channelList.items.size() == 3);
        // Picking a list saved with the flag true leaves the stored set unchanged and sends no
        // apiv2/? request.
        assertEquals(Set.of("Sin nombre|" + DEP + "|true"), prefs().getStringSet("listas", null));
        assertFalse(requested("apiv2/?"));
        pick(main, "Vacia", "http://playlists.example/vacia.m3u", true);
        waitFor("empty message", () -> texts(main.findViewById(R.id.content_frame)).contains("La lista está vacía"));
        // The empty list is not added, so the set still holds one entry.
        assertEquals(1, prefs().getStringSet("listas", null).size());
    }
}

/*
 * Covers what a start of MainActivity shows. It checks the drawer groups, the home fragment and
 * the server's start message, which is remembered by id so a later start with the same id shows no
 * new dialog. It checks the update dialog that Back cannot close when the server reports a newer
 * version. It also checks which screen or picker opens, depending on the saved lists and the
 * "listaPrincipal" flag.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    @Test
    public void startsWithTheDrawerMenuTheHomeScreenAndTheServerMessageOnce() {
        MainActivity main = startMain();
        waitFor("iniciar_ answer", () -> prefs().contains("url"));
        waitFor("home", () -> screen(main) instanceof InicioFragment);
        assertEquals(Arrays.asList("Listas M3U", "Temas", "Configuración", "Facebook"), groups(main));
        assertEquals("http://lists.example", prefs().getString("url", ""));
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(texts(message.getWindow().getDecorView()).containsAll(
                Arrays.asList("Bienvenido", "Gracias por usar Synora. Disfruta de la programación.")));
        // The stored message id is what the second start compares against.
        assertEquals("msg-01", prefs().getString("mensaje", ""));
        message.dismiss();
        // The same message id at the next start shows nothing.
        prefs().edit().remove("url").commit();
        startMain();
        waitFor("second iniciar_ answer", () -> prefs().contains("url"));
        // The latest dialog is still the same object, so the second start created no dialog.
        assertSame(message, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerServerVersionShowsAnUpdateDialogThatCannotBeDismissed() throws Exception {
        // The served version is raised from 1.73 to 1.74 for this test.
        useData("\"version\": \"1.73\"", "\"version\": \"1.74\"");
        startMain();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(texts(update.getWindow().getDecorView()).contains("Necesita actualizar la aplicación para seguir usándola"));
        // Back leaves the dialog showing, so the user cannot dismiss it without choosing.
        update.onBackPressed();
        assertTrue(update.isShowing());
        // No start message id is stored while the update is demanded.
        assertEquals("no message under the update", "", prefs().getString("mensaje", ""));
    }

    @Test
    public void startScreenIsTheDefaultListThenTheMainListThenThePicker() {
        String list = "Deportes|http://playlists.example/deportes.m3u|";
        // Each saved list is "name|url|" plus a flag, and the trailing true makes this list the
        // default. "ok" and "listaPrincipal" are the flags that picking the main list leaves, as
        // UnlockTest checks.
        prefs().edit().putStringSet("listas", Set.of(list + "true")).putBoolean("ok", true).putBoolean("listaPrincipal", true).commit();
        MainActivity first = startMain();
        waitFor("default list", () -> screen(first) instanceof ListaFragment);
        // With the flag false there is no default list, so the main list's TV screen opens
        // instead.
        prefs().edit().putStringSet("listas", Set.of(list + "false")).commit();
        MainActivity second = startMain();
        waitFor("TV", () -> screen(second) instanceof ChannelListFragment);
        prefs().edit().remove("listaPrincipal").commit();
        MainActivity third = startMain();
        // With neither a default list nor the main list, the list picker starts with
        // noPredeterminada set, and no content fragment is placed.
        Intent picker = shadowOf(third).getNextStartedActivity();
        assertEquals(ListasActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("noPredeterminada", false));
        assertEquals(null, screen(third));
    }
}

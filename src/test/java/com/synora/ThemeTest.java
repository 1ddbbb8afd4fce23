/*
 * Checks the app's themes. Picking a colour under Temas in the drawer stores it, records a tracker
 * hit and restarts MainActivity. The new instance, and the list and settings screens it opens, all
 * use that style. A theme stored as an int by an older install is read and then rewritten as a
 * string.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ThemeTest extends AppTest {
    @Test
    public void aDrawerThemeRestartsTheAppInItAndTheOtherScreensFollow() {
        MainActivity main = startMain();
        main.navList.expandGroup(1);
        // Flat position 4 counts the two group rows above it, so it is Temas' third child. Its
        // index, 2, is the value later stored in "tema".
        main.navList.performItemClick(null, 4, 0); // Temas > Azul
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());

        MainActivity themed = startMain(restart);
        assertEquals(R.style.TemaAzul, themed.getThemeResId());
        assertEquals("#3F51B5", MainActivity.themeColor);
        assertEquals("2", prefs().getString("tema", ""));
        Map<String, String> hit = MainActivity.tracker.hits.get(0);
        assertEquals("Temas", hit.get("&ec"));
        assertEquals("Cambio 2", hit.get("&ea"));

        // In the restarted activity Temas is collapsed again, so flat positions 0 and 2 are the
        // Listas M3U and Configuración groups.
        themed.navList.performItemClick(null, 0, 0); // Listas M3U
        Intent listas = shadowOf(themed).getNextStartedActivityForResult().intent;
        assertEquals(R.style.TemaAzul, Robolectric.buildActivity(ListasActivity.class, listas).setup().get().getThemeResId());
        themed.navList.performItemClick(null, 2, 0); // Configuración
        Intent opciones = shadowOf(themed).getNextStartedActivityForResult().intent;
        assertEquals(R.style.TemaAzul, Robolectric.buildActivity(Opciones.class, opciones).setup().get().getThemeResId());
    }

    @Test
    public void anIntThemeOfAnOldInstallIsReadOnceAndRewrittenAsAString() {
        prefs().edit().putInt("tema", 9).commit();
        assertEquals(R.style.TemaRojo, startMain().getThemeResId());
        // getAll returns the stored object itself, so this proves the value is now the String "9"
        // and not the int.
        assertEquals("9", prefs().getAll().get("tema"));
        assertEquals(R.style.TemaRojo, startMain().getThemeResId());
    }
}

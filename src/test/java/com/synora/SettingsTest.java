/*
 * Checks the Opciones settings screen as it is reached from the drawer. openSettings waits for the
 * start answer to be stored, clicks the drawer entry and rebuilds Opciones from the intent it
 * launched. set drives one preference through its own dialog, so the app's change handling runs as
 * it would for a user tap. The tests then read the stored preferences, the backend's request log
 * and the result code Opciones leaves for MainActivity.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {
    /** Opens Opciones as the drawer's "Configuración" does. */
    static Opciones openSettings(MainActivity main) {
        // Waits until the start answer has stored "url", so that answer's work is finished before
        // the settings are driven.
        waitFor("the start answer and its message", () -> prefs().contains("url"));
        main.navList.performItemClick(null, 2, 0);
        // 200 is the request code the first test later hands back to main.onActivityResult.
        assertEquals(200, shadowOf(main).getNextStartedActivityForResult().requestCode);
        return Robolectric.buildActivity(Opciones.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Enters a value in the preference's own dialog and confirms it. */
    static void set(Opciones settings, String key, String value) {
        // The preferences live in a platform PreferenceFragment, so it is looked up through
        // getFragmentManager, not the support manager.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        DialogPreference p = (DialogPreference) f.findPreference(key);
        // Clicking with the screen opens the preference's own dialog as a tap would; getDialog
        // returns null before this.
        p.performClick(f.getPreferenceScreen());
        AlertDialog d = (AlertDialog) p.getDialog();
        if (p instanceof ListPreference) {
            // The click selects the row at the value's index, and findIndexOfValue gives -1 for a
            // value that is not among the entries.
            d.getListView().performItemClick(null, ((ListPreference) p).findIndexOfValue(value), 0);
            d.dismiss(); // the preference posts this to the dialog's window, where Robolectric never runs it
        } else {
            ((EditTextPreference) p).getEditText().setText(value);
            // The positive button makes the EditTextPreference store the typed text and notify its
            // change listener.
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor("the preference dialog to close", () -> !d.isShowing());
    }

    @Test
    public void anAcceptedCodeAndANewThemeRestartTheSettingsAndTheApp() {
        MainActivity main = startMain();
        Opciones settings = openSettings(main);
        set(settings, "codigo", "1234");
        waitFor("the accepted dialog", () -> dialogTexts().contains("Código aceptado, gracias."));
        assertTrue(requested("/apiv2/codigo/1234"));
        assertEquals("1234", prefs().getString("codigo", ""));

        set(settings, "tema", "3");
        assertEquals("3", prefs().getString("tema", ""));
        // Result code 2 after a theme change. The screen finishes and starts a new Opciones, and
        // the next lines check that the new screen uses the chosen style.
        assertEquals(2, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        Intent again = shadowOf(settings).getNextStartedActivity();
        assertEquals(Opciones.class.getName(), again.getComponent().getClassName());
        assertEquals(R.style.TemaTurquesa, Robolectric.buildActivity(Opciones.class, again).setup().get().getThemeResId());

        // The two activities were built separately, so the result is handed to MainActivity
        // directly. It responds by starting itself again and finishing.
        main.onActivityResult(200, shadowOf(settings).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRefusedCodeIsClearedAnEmptyOrSameCodeIsStoredAsIsAndTheOrderReturnsTwo() {
        Opciones settings = openSettings(startMain());
        set(settings, "codigo", "9999");
        waitFor("the refusal", () -> dialogTexts().equals(Arrays.asList("El código es incorrecto", "Ok")));
        // A refused code is stored as the empty string. The "?" default proves the key was written
        // and not merely left absent.
        assertEquals("", prefs().getString("codigo", "?"));

        // The code is stored directly and the request log cleared, so the check below shows that
        // re-entering the same code, or clearing it, sends no code request.
        prefs().edit().putString("codigo", "1234").commit();
        com.synora.backend.Backend.requests.clear();
        set(settings, "codigo", "1234");
        assertEquals("1234", prefs().getString("codigo", ""));
        set(settings, "codigo", "");
        assertEquals("", prefs().getString("codigo", "?"));
        assertFalse(requested("/codigo/"));

        set(settings, "tema", "0");
        // Theme "0" leaves result code 0. The order change below still sets 2 but, unlike a theme
        // change, keeps the screen open.
        assertEquals(0, shadowOf(settings).getResultCode());
        set(settings, "ordenLista", "2");
        assertEquals("2", prefs().getString("ordenLista", ""));
        assertEquals(2, shadowOf(settings).getResultCode());
        assertFalse(settings.isFinishing());
    }
}

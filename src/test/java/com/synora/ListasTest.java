/*
 * Tests ListasActivity, the playlist picker. Saved lists are read from the "listas" string set as
 * "title|url|isDefault". The main list is shown first, marked default through the "listaPrincipal"
 * flag. Tapping a row finishes with result 100 and the picked Lista plus a "guardar" flag. The add
 * button's dialog returns a new list to save. A long-press dialog makes a list the default
 * (positive) or deletes it (negative, disabled for the main list). The radio button also sets the
 * default but keeps the picker open.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synora.model.Lista;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ListasTest extends AppTest {
    static final String DEP = "http://playlists.example/deportes.m3u", VACIA = "http://playlists.example/vacia.m3u";

    /** Starts the app unlocked with saved lists and none default: the start opens the picker. */
    private static ListasActivity picker(String... lists) {
        // "ok" marks the app unlocked; with "listaPrincipal" unset and no saved default, the start
        // opens the picker instead of a list. Set.of throws if two identical entries are passed.
        prefs().edit().putStringSet("listas", Set.of(lists)).putBoolean("ok", true).commit();
        MainActivity main = startMain();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ListasActivity listas = Robolectric.buildActivity(ListasActivity.class, open).setup().get();
        // Lets the RecyclerView bind its rows before row() searches them.
        shadowOf(Looper.getMainLooper()).idle();
        return listas;
    }

    private static View row(ListasActivity listas, String title) {
        ViewGroup rv = listas.findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Only rows currently laid out are searched; a missing title fails with
            // AssertionError.
            if (((TextView) rv.getChildAt(i).findViewById(R.id.textView1)).getText().toString().equals(title)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean checked(ListasActivity listas, String title) {
        return ((RadioButton) row(listas, title).findViewById(R.id.radioButton)).isChecked();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheMainListFirstThenTheSavedOnesAndReturnsThePickedOne() {
        ListasActivity listas = picker("Deportes|" + DEP + "|false");
        // Each row contributes its title and then its URL, with the main list first.
        assertEquals(List.of("TV Player Latino", "http://lists.example", "Deportes", DEP), texts(listas.findViewById(R.id.rv)));
        // With no default saved anywhere, the main list's radio is the checked one.
        assertTrue(checked(listas, "TV Player Latino"));
        row(listas, "Deportes").performClick();
        assertTrue(listas.isFinishing());
        // The result code equals the request code 100 used by the starter.
        assertEquals(100, shadowOf(listas).getResultCode());
        Lista picked = shadowOf(listas).getResultIntent().getParcelableExtra("lista");
        assertEquals(DEP, picked.url);
        // The default passed is true, so an absent extra would fail: a list already saved must
        // come back with guardar false.
        assertFalse(shadowOf(listas).getResultIntent().getBooleanExtra("guardar", true));
    }

    @Test
    public void addIgnoresAnEmptyUrlAndReturnsANewListToSave() {
        ListasActivity listas = picker("Deportes|" + DEP + "|false");
        listas.findViewById(R.id.fab).performClick();
        // Ok with the URL field empty is ignored and the picker stays open.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(listas.isFinishing());
        listas.findViewById(R.id.fab).performClick();
        List<EditText> fields = edits(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Field 1 is the URL; the title is left empty and the list is still accepted.
        fields.get(1).setText(VACIA);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(listas.isFinishing());
        Intent result = shadowOf(listas).getResultIntent();
        assertTrue(result.getBooleanExtra("guardar", false));
        assertEquals(VACIA, ((Lista) result.getParcelableExtra("lista")).url);
    }

    @Test
    public void setsTheDefaultByLongPressOrRadioAndNeverDeletesTheMainList() {
        ListasActivity listas = picker("Deportes|" + DEP + "|false", "Vacia|" + VACIA + "|false");
        row(listas, "TV Player Latino").performLongClick();
        // Delete is disabled for the main list, so it cannot be removed.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("listaPrincipal", false));
        row(listas, "Deportes").performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Making Deportes the default sets its third field to true and clears "listaPrincipal", so
        // only one default holds at a time.
        assertEquals(Set.of("Deportes|" + DEP + "|true", "Vacia|" + VACIA + "|false"), prefs().getStringSet("listas", null));
        assertFalse(prefs().getBoolean("listaPrincipal", true));
        assertTrue(checked(listas, "Deportes"));
        assertFalse(checked(listas, "TV Player Latino"));
        // The radio puts the default back on the main list: Deportes returns to false, and the
        // result is set without finishing.
        row(listas, "TV Player Latino").findViewById(R.id.radioButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("listaPrincipal", false));
        assertEquals(Set.of("Deportes|" + DEP + "|false", "Vacia|" + VACIA + "|false"), prefs().getStringSet("listas", null));
        assertFalse(listas.isFinishing());
        assertTrue(((Lista) shadowOf(listas).getResultIntent().getParcelableExtra("lista")).esPrincipal());
        row(listas, "Vacia").performLongClick();
        // Negative deletes Vacia from the set; the adapter keeps 2 rows, the main list and
        // Deportes.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Set.of("Deportes|" + DEP + "|false"), prefs().getStringSet("listas", null));
        assertEquals(2, ((RecyclerView) listas.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void aLongPressOpensTheDialogWithoutPickingTheListOnRelease() {
        ListasActivity listas = picker("Deportes|" + DEP + "|false");
        View deportes = row(listas, "Deportes");
        long t = SystemClock.uptimeMillis();
        // Real touch events are used because performLongClick alone cannot show whether the later
        // release also counts as a click.
        deportes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for a second past the long-press timeout shows the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deportes.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The release after the long press must not pick the list, so the picker stays open.
        assertFalse(listas.isFinishing());
    }
}

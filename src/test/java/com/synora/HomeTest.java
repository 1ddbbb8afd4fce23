/*
 * Tests the home screen. It waits for the welcome text and the "url" preference from the server,
 * then checks its two buttons. The first starts the list picker for result with request code 100,
 * and the picker opens its data-entry dialog straight away. The second opens the Facebook page
 * through its URL.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {
    @Test
    public void homeShowsTheServerTextAndOpensThePickersAddDialogAndFacebook() {
        MainActivity main = startMain();
        View home = main.findViewById(R.id.content_frame);
        waitFor("home text", () -> texts(home).contains("Bienvenido a Synora: TV en vivo, películas y series."));
        // The buttons are pressed only after the start answer has stored "url".
        waitFor("iniciar_ answer", () -> prefs().contains("url"));
        home.findViewById(R.id.button1).performClick();
        IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, add.requestCode);
        assertEquals(ListasActivity.class.getName(), add.intent.getComponent().getClassName());
        // Building the picker from the exact intent the button sent shows that this intent alone
        // makes it open the add dialog.
        Robolectric.buildActivity(ListasActivity.class, add.intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Ingresa los datos"));
        home.findViewById(R.id.button2).performClick();
        // getNextStartedActivity returns the Facebook view intent because the picker start was
        // already taken off the queue above.
        assertEquals("https://www.facebook.com/examplepage", shadowOf(main).getNextStartedActivity().getDataString());
    }
}

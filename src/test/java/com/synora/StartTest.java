package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startsWithTheDrawerMenuAndTheHomeScreen() {
        MainActivity main = startMain();
        waitFor("home text", () -> texts(main.findViewById(R.id.content_frame)).contains("Bienvenido a Synora: TV en vivo, películas y series."));
        assertEquals(java.util.Arrays.asList("Listas M3U", "Temas", "Configuración", "Facebook"), groups(main));
        assertTrue(texts(main.findViewById(R.id.content_frame)).contains("Agregar lista"));
        assertEquals("http://lists.example", prefs().getString("url", ""));
    }
}

/*
 * Checks what picking the main list does. pickMainList starts the app, waits for the start answer,
 * picks the list named "TV Player Latino" and waits until the drawer holds seven groups. The first
 * test reads the settings stored from the cargar answer, the categories under TV, the proxy
 * service started after a passing proxy test and the hidden fab. The second changes the served
 * data so that ads stay on and the proxy test fails, and shows that a second pick adds no groups.
 */
package com.synora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UnlockTest extends AppTest {
    private static MainActivity pickMainList() {
        MainActivity main = startMain();
        waitFor("iniciar_ answer", () -> prefs().contains("url"));
        pick(main, "TV Player Latino", "http://lists.example", false);
        waitFor("server menu", () -> groups(main).size() == 7);
        return main;
    }

    @Test
    public void theMainListUnlocksTheServerMenuStoresItsSettingsAndStartsTheProxy() {
        prefs().edit().putString("codigo", "1234").commit();
        MainActivity main = pickMainList();
        assertTrue(prefs().getBoolean("ok", false) && prefs().getBoolean("listaPrincipal", false));
        assertEquals(List.of("TV", "Peliculas", "Series", "Listas M3U", "Temas", "Configuración", "Facebook"), groups(main));
        List<String> categories = new ArrayList<>();
        // Group 0 is TV; its children are Option objects labelled with the server's categories.
        for (int i = 0; i < main.menuAdapter.getChildrenCount(0); i++) categories.add(((Option) main.menuAdapter.getChild(0, i)).label);
        assertEquals(List.of("Todos", "Noticias", "Deportes", "Infantil", "Películas"), categories);
        // The stored code is sent as the last segment of the cargar request.
        assertTrue(requested("GET http://live.example/apiv2/cargar/1234"));
        assertEquals("tmdbkey0123456789", prefs().getString("imdb", ""));
        assertEquals("proxy.example:3128", prefs().getString("proxy", ""));
        assertEquals(250, prefs().getInt("sr", 0));
        assertEquals("http://live.example/apiv2/testproxy", prefs().getString("tp", ""));
        assertEquals("SynoraPlayer/1.73", prefs().getString("ua", ""));
        assertEquals(20, prefs().getInt("adt", 0));
        // With an accepted code, both the app's "ad" flag and the ad SDK's returnAds end up false.
        assertFalse(prefs().getBoolean("ad", true) || StartAppSDK.returnAds);
        waitFor("proxy test", () -> prefs().getInt("statusProxy", 0) == 200);
        // The Proxy service is checked only after the proxy test has stored 200.
        assertEquals(Proxy.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        waitFor("TV", () -> screen(main) instanceof ChannelListFragment);
    }

    @Test
    public void withoutACodeAdsStayOnAFailingProxyTestStartsNoProxyAndAPickOnceUnlockedAddsNoGroups() throws Exception {
        // The proxy test now answers 503 and adt1 is 0, and no code is stored in this test.
        useData("\"testproxy_status\": 200", "\"testproxy_status\": 503", "\"adt1\": 20", "\"adt1\": 0");
        prefs().edit().putInt("adt", 7).commit();
        MainActivity main = pickMainList();
        assertTrue(prefs().getBoolean("ad", false));
        assertEquals("a zero adt1 keeps the stored value", 7, prefs().getInt("adt", 0));
        waitFor("proxy test", () -> prefs().getInt("statusProxy", 0) == 503);
        // After a 503 answer, no service is started.
        assertNull(shadowOf(main).getNextStartedService());
        waitFor("TV", () -> MainActivity.channelList != null);
        // Clearing channelList lets the wait below detect the reload that the second pick causes.
        MainActivity.channelList = null;
        pick(main, "TV Player Latino", "http://lists.example", false);
        waitFor("TV", () -> MainActivity.channelList != null);
        // The drawer still has seven groups, so the server entries were not added a second time.
        assertEquals(7, groups(main).size());
    }
}

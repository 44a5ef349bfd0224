package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.Device;

/** The 4K skin and the IBO layout, chosen in Aplicación, and the rules under them. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class SkinsTest {
    @After public void end() { Device.end(); }

    static boolean shows(String text) { for (String line : Device.texts()) if (line.contains(text)) return true; return false; }

    static void choose(String skin) throws Exception {
        Device.boot(true); Device.run("tap Principal"); Device.run("wait 1000");
        Device.run("tap Ajustes"); Device.run("wait 1000"); Device.run("tap Aplicación"); Device.run("wait 1500");
        // The row may lie below the visible part of the page: it is clicked where it is.
        android.view.View row = ViewFinder.text(Device.top().getWindow().getDecorView(), skin);
        while (!row.isClickable()) row = (android.view.View) row.getParent();
        row.performClick(); Device.run("wait 500");
    }

    /** 4K skin: home with its preview, the catalog's groups and the preview from get_vod_info, the live panel (not the timeline guide) with channel search, and the exit dialog. */
    @Test public void fourKSkinFromTheStart() throws Exception {
        choose("4K");
        assertEquals("4k", MultiSkin.selected(Device.top()));
        Device.run("tap Inicio"); Device.run("wait 1500");
        assertTrue(shows("Último Películas"));
        Device.run("tap Películas"); Device.run("wait 1500");
        assertTrue(shows("Reanudar para ver")); assertTrue(shows("Favorito"));
        assertTrue(shows("2h 11m"));
        Device.run("tap TV en vivo"); Device.run("wait 1500");
        RokuSkin.LiveScreen live = RokuSkin.liveScreens.get(Device.top());
        assertNull(live.timelineGuide);
        assertNotNull(Atv4kSkin.livePanels.get(live.a));
        Device.run("tap Buscar canales"); Device.run("type Dep"); Device.run("wait 800");
        assertTrue(shows("Deportes Uno")); assertFalse(shows("Economía TV"));
        Device.run("tap Salida"); Device.run("wait 200");
        assertTrue(shows("Salir de Atv_20MSK"));
    }

    /** IBO layout: Home is rebuilt with activity_ibo_atv_home; from it the remote reaches the host's live screen and a movie on the host's player, and Back returns. */
    @Test public void iboLayoutLeavesHomeAndLiveToTheHost() throws Exception {
        choose("IBO");
        Device.run("key BACK"); Device.run("wait 500"); Device.run("key BACK"); Device.run("wait 1000");
        Activity home = Device.top();
        int rootId = home.getResources().getIdentifier("ibo_home_root", "id", home.getPackageName());
        assertNotNull(home.findViewById(rootId));
        assertTrue(MultiSkin.nativeHome(home));
        Device.run("key DPAD_CENTER"); Device.run("wait 1000");
        assertEquals("LiveActivity", Device.top().getClass().getSimpleName());
        assertFalse(RokuSkin.liveScreens.containsKey(Device.top()));
        Device.run("key BACK"); Device.run("wait 500");
        assertEquals(home, Device.top());
        for (String key : new String[]{"DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER"}) { Device.run("key " + key); Device.run("wait 1000"); }
        assertEquals("MoviePlayerActivity", Device.top().getClass().getSimpleName());
        assertFalse(RokuSkin.moviePlayers.containsKey(Device.top()));
        for (int i = 0; i < 3; i++) { Device.run("key BACK"); Device.run("wait 500"); }
        assertEquals(home, Device.top()); assertTrue(MultiSkin.nativeHome(home));
    }

    /** The rail keeps its nine keys in order; word mode needs the flag and a TV (or the "tv" layout), and shortens four names. */
    @Test public void railOrderAndWordMode() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(a); ((ViewGroup) a.findViewById(android.R.id.content)).addView(host);
        Atv4kRail.Actions none = new Atv4kRail.Actions() { public void choose(String key) {} public void expand(boolean open) {} };
        Atv4kRail words = new Atv4kRail(a, host, none, true);
        assertTrue(words.liveWords);
        assertEquals("search,home,live,movie,series,refresh,account,settings,exit", String.join(",", words.keys));
        assertEquals("Busca", words.buttons.get(0).getContentDescription()); assertEquals("Salida", words.buttons.get(8).getContentDescription());
        assertTrue(words.buttons.get(2).getCompoundDrawables()[0] instanceof Atv4kRailIcon);
        assertFalse(new Atv4kRail(a, host, none, false).liveWords);
        a.getSharedPreferences("atv_device", 0).edit().putString("layout", "mobile").commit();
        Atv4kRail plain = new Atv4kRail(a, host, none, true);
        assertFalse(plain.liveWords);
        assertEquals("Buscar", plain.buttons.get(0).getContentDescription());
        assertTrue(plain.buttons.get(0).getCompoundDrawables()[0] instanceof Atv4kRail.Glyph);
    }

    /** The 4K catalog takes 35 posters a page, one page a scroll to the end however often it was drawn. */
    @Test public void fourKCatalogPagesOnByThirtyFive() {
        RokuSkin.Screen screen = CatalogTest.screen("principal");
        RokuSkin.store(screen.a).edit().putString("interfaceSkin", MultiSkin.FOUR_K).commit();
        List<RokuSkin.Item> many = new ArrayList<>();
        for (int i = 0; i < 80; i++) many.add(CatalogTest.item(String.valueOf(i), "Título " + i, "", "0"));
        screen.route = "movie"; screen.query = ""; screen.category = ""; screen.content = many;
        screen.drawCatalog("movie"); screen.drawCatalog("movie");
        assertEquals(35, screen.catalogGrid.getChildCount());
        CatalogTest.scrollToEnd(screen);
        assertEquals(70, screen.catalogGrid.getChildCount());
    }

    /** A failure inside the 4K catalog stores the original skin, says so and lets the original draw. */
    @Test public void fourKFailureFallsBackToOriginal() throws Exception {
        choose("4K");
        Activity a = Device.top();
        RokuSkin.store(a).edit().putString("position-principal-1001", "broken").commit();
        Device.run("tap Películas"); Device.run("wait 800");
        assertEquals("original", MultiSkin.selected(a));
        assertFalse(Atv4kSkin.enabled(a));
        assertTrue(Device.texts().contains("[toast] Regresamos a ATV Original."));
    }
}

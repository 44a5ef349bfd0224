package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.Device;

/** The settings hub "Ajustes" and its pages, from the start. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class SettingsTest {
    @After public void end() { Device.end(); }

    /** Signed in, profile Principal chosen, the hub open. */
    static Activity hub() throws Exception {
        Device.boot(true); Device.run("wait 1500"); Device.run("tap Principal"); Device.run("wait 1500"); Device.run("tap Ajustes");
        return Device.top();
    }

    /** Clicks the row of the open page whose content description is the given key. */
    static void pick(String key) throws Exception {
        View row = ViewFinder.described(Device.top().getWindow().getDecorView(), key);
        if (row == null) throw new AssertionError("no row " + key);
        row.performClick(); Device.run("wait 100");
    }

    static ZenbuSettings.Page page(Activity a) { return ZenbuSettings.pages.get(a); }

    /** Every tile reaches its page; values picked on Reproducción and Guía reach their readers. */
    @Test public void hubTilesReachTheirPagesAndPickedValuesReachTheirReaders() throws Exception {
        Activity a = hub();
        String[] tiles = {"Perfiles", "Control parental", "Mi cuenta", "Activar un dispositivo", "Reproducción", "Subtítulos", "Guía", "Biblioteca", "Aplicación", "Acerca de"};
        int[] ids = {1, 2, 8, 10, 3, 4, 5, 6, 7, 9};
        for (int i = 0; i < tiles.length; i++) {
            Device.run("tap " + tiles[i]);
            assertEquals(tiles[i], page(a).title);
            assertEquals(ids[i], page(a).index);
            Device.run("tap Volver");
            assertTrue(Device.texts().contains("Configuración"));
        }
        Device.run("tap Reproducción");
        pick("seekSeconds:30"); pick("liveFormat:ts");
        assertEquals(30000L, RokuSkin.seekStep(a));
        assertEquals("ts", RokuSkin.store(a).getString("liveFormat", ""));
        Device.run("tap Volver"); Device.run("tap Guía");
        pick("clock24:true"); pick("guideHours:3");
        assertEquals("HH:mm", RokuSkin.clockPattern(a));
        assertTrue(Device.texts().contains("3 horas    ▾"));
    }

    /** A hidden category leaves this profile's catalog; ▲ moves one up; both are kept per profile. */
    @Test public void libraryHidesAndReordersCategoriesForTheProfile() throws Exception {
        Activity a = hub();
        Device.run("tap Biblioteca");
        pick("category-visible:movie:11");
        pick("category-move:movie:12:-1"); pick("category-move:movie:12:-1");
        SharedPreferences store = RokuSkin.store(a);
        assertTrue(store.getStringSet("hidden-principal", null).contains("movie:11"));
        assertEquals("[\"12\",\"10\",\"11\"]", store.getString("category-order-principal-movie", ""));
        assertTrue(Device.texts().contains("Drama    Oculta"));
        // The top row's ▲ is disabled; a second press on a hidden category shows it again.
        assertFalse(ViewFinder.described(a.getWindow().getDecorView(), "category-move:movie:12:-1").isEnabled());
        pick("category-visible:movie:11");
        assertFalse(store.getStringSet("hidden-principal", null).contains("movie:11"));
        pick("category-visible:movie:11");
        Device.run("tap Volver"); Device.run("tap Películas"); Device.run("wait 500");
        List<String> texts = Device.texts();
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Drama")));
        assertTrue(texts.toString(), texts.indexOf("Comedia y Familia   3") < texts.indexOf("Acción y Aventura   5"));
        for (RokuSkin.Item item : RokuSkin.items(a, "movie", "")) assertFalse(item.category.equals("11"));
    }

    /** Aplicación checks for updates (the panel is unconfigured), sets device type, colour, text size and a catalog refresh that Inicio then runs. */
    @Test public void applicationPageStoresItsChoicesAndInicioRunsTheDueRefresh() throws Exception {
        Activity a = hub();
        Device.run("tap Aplicación");
        pick("app-update:check");
        assertTrue(Device.texts().contains("[toast] No se pueden buscar actualizaciones: el panel de activación no está configurado."));
        pick("deviceLayout:choose"); Device.run("tap TV"); Device.run("wait 300");
        assertEquals("tv", a.getSharedPreferences("atv_device", Context.MODE_PRIVATE).getString("layout", ""));
        pick("interfaceColor:blue"); pick("textScale:1.1");
        assertEquals(RokuSkin.THEME_ACCENTS[2], RokuSkin.RED);
        assertEquals(1.1f, AtvSettingsDetails.interfaceScale(a), .001f);
        for (String skin : new String[]{"Original", "4K", "IBO"}) assertTrue(skin, ViewFinder.text(a.getWindow().getDecorView(), skin) != null);
        pick("catalogRefreshDays:1");
        SharedPreferences options = a.getSharedPreferences("atv_application_options", Context.MODE_PRIVATE);
        assertEquals(1, options.getInt("catalogRefreshDays", 0));
        // The last playlist is two days old: entering Inicio starts the refresh.
        a.getSharedPreferences("livestore_settings", Context.MODE_PRIVATE).edit().putLong("last_playlist_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        Device.run("tap Inicio"); Device.run("wait 2000");
        assertTrue(options.getLong("lastCatalogRefresh", 0) > System.currentTimeMillis() - 60000);
    }

    /** The refresh is due after the chosen days from the later of the host's playlist date (seconds or ms) and the last refresh; 0 days never. */
    @Test public void catalogRefreshIsDueOnlyAfterItsDays() throws Exception {
        Activity a = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        RokuSkin.Screen screen = new RokuSkin.Screen(a);
        screen.body = new android.widget.FrameLayout(a); screen.route = "home"; a.setContentView(screen.body);
        SharedPreferences options = a.getSharedPreferences("atv_application_options", Context.MODE_PRIVATE), host = a.getSharedPreferences("livestore_settings", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), day = 86400000L;
        Object[][] cases = {{0, 30 * day, 0L, false}, {7, 6 * day, 0L, false}, {7, 8 * day, 0L, true}, {7, 8 * day, now - day, false}, {1, -2 * day, 0L, true}};
        for (Object[] c : cases) {
            long age = (Long) c[1];
            // A negative age stands for a playlist date in seconds.
            host.edit().putLong("last_playlist_date", age < 0 ? (now + age) / 1000 : now - age).commit();
            options.edit().putInt("catalogRefreshDays", (Integer) c[0]).putLong("lastCatalogRefresh", (Long) c[2]).commit();
            AtvApplicationOptions.checkRefresh(screen);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(java.util.Arrays.toString(c), c[3], options.getLong("lastCatalogRefresh", 0) > now - day / 2);
        }
    }

    /** The host's parent PIN opens the profile's checklists; what is unticked is hidden for it; "Cambiar PIN parental" opens the host's dialog. */
    @Test public void parentalControlAsksTheParentPinThenHidesTheUntickedCategories() throws Exception {
        Activity a = hub();
        Device.run("tap Control parental");
        pick("parental:profile:principal"); Device.run("type 1234"); Device.run("tap Continuar");
        assertTrue(Device.texts().contains("PIN incorrecto"));
        assertFalse(Device.texts().contains("Guardar"));
        Device.run("tap Cancelar");
        pick("parental:profile:principal"); Device.run("type 8595"); Device.run("tap Continuar");
        Device.run("tap Películas"); Device.run("tap Drama"); Device.run("wait 300"); Device.run("tap Aplicar"); Device.run("tap Guardar");
        assertTrue(RokuSkin.store(a).getStringSet("hidden-principal", null).contains("movie:11"));
        assertTrue(Device.texts().contains("1 categoría bloqueada"));
        Device.run("tap Cambiar PIN parental"); Device.run("wait 1000");
        assertEquals("SettingActivity", Device.top().getClass().getSimpleName());
        assertTrue(Device.texts().toString(), Device.texts().containsAll(java.util.Arrays.asList("[dialog]", "Control parental", "Guardar")));
    }

    /** Mi cuenta shows the account and changes profile; Acerca de shows the font licence and the weather credit; activating another device is not offered. */
    @Test public void accountAboutAndActivateShowWhatTheyHold() throws Exception {
        hub();
        Device.run("tap Mi cuenta");
        for (String shown : new String[]{"cliente01", "Activa", "127.0.0.1", "0 de 2"}) assertTrue(shown, ViewFinder.text(Device.top().getWindow().getDecorView(), shown) != null);
        List<String> rows = Device.texts(); assertTrue(rows.get(rows.indexOf("Vence") + 1).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"));
        pick("account:profile");
        assertTrue(Device.texts().contains("¿Quién está viendo?"));
        Device.run("tap Principal"); Device.run("wait 1500"); Device.run("tap Ajustes"); Device.run("tap Acerca de");
        pick("about:noto-license");
        assertTrue(Device.texts().stream().anyMatch(t -> t.startsWith("Fuentes Noto (Noto Sans")));
        Device.run("tap Cerrar"); pick("about:weather");
        assertTrue(Device.texts().stream().anyMatch(t -> t.startsWith("Pronóstico de MET Norway")));
        Device.run("tap Cerrar"); Device.run("tap Volver"); Device.run("tap Activar un dispositivo");
        assertTrue(Device.texts().contains("Activación de otros dispositivos no disponible"));
    }
}

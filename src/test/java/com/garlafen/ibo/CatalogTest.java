/*
 * Exercises the catalog in two ways. End to end, the Device harness runs from a signed-in boot to
 * the Películas screen to check filter pills, stored sort order, favourites, the adult PIN gate
 * and the Actualizar reload. Directly, a bare RokuSkin.Screen over a plain activity checks the
 * sort keys, category order, adult label matching, paging and per-profile favourites. Store keys
 * such as "sort-<profile>-movie", "fav-<profile>" and "category-order-<profile>-movie" are read
 * back to confirm what each action saved.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import com.flextv.livestore.helper.PreferenceHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** The movie and series catalogs, their order, favourites, the adult PIN and "↻ Actualizar". */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class CatalogTest {
    /** Each test's application is new, as after a new start of the process; the skin registers its callbacks on it again. */
    @After public void end() { Device.end(); }

    /** From the start, signed in, to the Películas catalog. */
    static Activity movies() throws Exception {
        // The pause after Principal gives the home screen time to draw before the Películas tab is
        // tapped.
        Device.boot(true); Device.run("tap Principal"); Device.run("wait 1500"); Device.run("tap Películas");
        // Polls up to 40 × 250 ms = 10 s for the count line; "11 de 12 películas" is the default
        // view, with the single adult title held back.
        for (int i = 0; i < 40 && !shows("11 de 12 películas"); i++) Device.run("wait 250");
        return Device.top();
    }

    // True only when every given text is on screen at the same time.
    static boolean shows(String... texts) { return Device.texts().containsAll(Arrays.asList(texts)); }

    @Test public void aPillFiltersTheCatalogAndACardOpensTheMovie() throws Exception {
        movies();
        // Pill labels carry their count after three spaces, so taps must use that exact text.
        assertTrue(shows("11 de 12 películas", "Todos   12", "Drama   3", "Adultos XXX   1", "Marea Alta"));
        Device.run("tap Drama   3");
        assertTrue(shows("3 de 12 películas", "Nieve en Abril"));
        assertFalse(shows("Marea Alta"));
        Device.run("tap Nieve en Abril"); Device.run("wait 500");
        assertEquals("MovieInfoActivity", Device.top().getClass().getSimpleName());
        // The card hands the movie to the details activity through the "stream_id" extra.
        assertEquals("1005", Device.top().getIntent().getStringExtra("stream_id"));
    }

    @Test public void theChosenOrderSortsTheGridAndIsStoredForTheProfile() throws Exception {
        Activity a = movies();
        // The sort button's label names the current order, and the default is "Más recientes".
        Device.run("tap Orden: Más recientes"); Device.run("tap A-Z");
        // The chosen order is stored per profile and kind, here for profile "principal" and
        // movies.
        assertEquals("az", RokuSkin.store(a).getString("sort-principal-movie", null));
        List<String> texts = Device.texts();
        assertTrue(texts.contains("Orden: A-Z"));
        // With A-Z the first card is the text that comes right after the last pill, "Adultos XXX
        // 1".
        assertEquals("Ciudad de Cristal", texts.get(texts.indexOf("Adultos XXX   1") + 1));
    }

    @Test public void aLongPressAndTheDetailsHeartMarkFavouritesThatFavoritosShows() throws Exception {
        Activity a = movies();
        // A long press toggles, so the second one removes the favourite again and only the title
        // marked with the heart remains.
        Device.run("long Marea Alta");
        assertEquals("Añadido a favoritos de este perfil", ShadowToast.getTextOfLatestToast());
        Device.run("long Marea Alta");
        assertEquals("Eliminado de favoritos", ShadowToast.getTextOfLatestToast());
        Device.run("tap Viaje a Saturno");
        for (int i = 0; i < 40 && !shows("♡", "Volver"); i++) Device.run("wait 250");
        // The heart is found by its content description "Favorito", and Volver goes back to the
        // catalog.
        ViewFinder.described(Device.top().getWindow().getDecorView(), "Favorito").performClick(); Device.run("tap Volver");
        // Favourites are kept as "kind:id" strings in one set per profile.
        assertEquals(Collections.singleton("movie:1008"), RokuSkin.store(a).getStringSet("fav-principal", null));
        Device.run("tap Favoritos");
        assertTrue(shows("Favoritos", "1 de 1 películas", "Viaje a Saturno"));
        assertFalse(shows("Marea Alta"));
        // Switching to Canales inside Favoritos with no channel marked shows zero counts and the
        // empty hint.
        Device.run("tap Canales");
        assertTrue(shows("0 de 0 canales", "Todavía no has marcado nada. Abre una película o serie y pulsa el corazón."));
    }

    @Test public void theAdultCategoryOpensOnlyWithTheParentalPin() throws Exception {
        movies();
        assertFalse(shows("Noche de Terciopelo"));
        Device.run("tap Adultos XXX   1");
        assertTrue(shows("Contenido protegido"));
        // A wrong PIN keeps the gate up and the adult title hidden.
        Device.run("type 1234"); Device.run("tap Desbloquear");
        assertTrue(shows("PIN incorrecto"));
        assertFalse(shows("Noche de Terciopelo"));
        // The right PIN shows the adult category alone, with its single title.
        Device.run("type 8595"); Device.run("tap Desbloquear");
        assertTrue(shows("1 de 12 películas", "Noche de Terciopelo"));
        assertFalse(shows("Contenido protegido"));
    }

    @Test public void actualizarReloadsThroughTheHostOnceWithinTwoSecondsAndRedrawsTheCatalog() throws Exception {
        Activity a = movies();
        long loaded = new PreferenceHelper(a).getSharedPreferenceLastPlaylistDate();
        Device.run("tap ↻  Actualizar");
        assertTrue(shows("↻  Actualizando…"));
        // This second tap falls inside UpdateChrome's 2 s window and is ignored; the wait then
        // carries the clock past it.
        Device.run("tap ↻  Actualizando…"); Device.run("wait 2000");
        // Polls up to 10 s for the toast that UpdateChrome.finish shows once the catalog is
        // rebuilt.
        for (int i = 0; i < 40 && !"Contenido actualizado.".equals(ShadowToast.getTextOfLatestToast()); i++) Device.run("wait 250");
        assertEquals("Contenido actualizado.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("↻  Actualizar", "11 de 12 películas", "Marea Alta"));
        // A later playlist date shows that the host really reloaded, not just the skin.
        assertTrue(new PreferenceHelper(a).getSharedPreferenceLastPlaylistDate() > loaded);
        assertEquals(1, reloads());
        // This tap comes more than 2 s after the first, so it starts a second native reload.
        Device.run("tap ↻  Actualizar"); Device.run("wait 1000");
        assertEquals(2, reloads());
    }

    // Counts the "Native content reload started" lines logged under ATV-4k, one for each reload
    // the host ran.
    static long reloads() { return ShadowLog.getLogsForTag("ATV-4k").stream().filter(l -> l.msg.equals("Native content reload started")).count(); }

    // ---- Rules ------------------------------------------------------------------------------

    static RokuSkin.Screen screen(String profile) {
        // A bare Activity is used, so the Screen is tested without booting the app.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The profile is written before the Screen is built, because the order and favourite keys
        // are scoped by it.
        RokuSkin.store(a).edit().putString("profile", profile).commit();
        RokuSkin.Screen screen = new RokuSkin.Screen(a);
        screen.layer = new FrameLayout(a);
        a.setContentView(screen.layer);
        return screen;
    }

    static RokuSkin.Item item(String id, String name, String rating, String added) {
        RokuSkin.Item item = new RokuSkin.Item();
        item.kind = "movie"; item.id = id; item.name = name; item.rating = rating; item.added = added;
        item.art = ""; item.category = "1"; item.categoryName = "Drama"; item.year = "";
        return item;
    }

    // Stores the sort key for the screen's profile, then lists the names in the order
    // orderedCatalog returns.
    static List<String> order(RokuSkin.Screen screen, String key) {
        RokuSkin.store(screen.a).edit().putString("sort-" + screen.profile + "-movie", key).commit();
        List<String> names = new ArrayList<>();
        for (RokuSkin.Item item : screen.orderedCatalog("movie")) names.add(item.name);
        return names;
    }

    @Test public void eachOrderSortsAsItsNameSays() {
        RokuSkin.Screen screen = screen("principal");
        // Ratings mix a comma decimal, a dot decimal, an integer and an empty value; the added
        // values are 300, two at 100, and 50.
        screen.content = Arrays.asList(item("3", "beta", "6,5", "100"), item("9", "Ángel", "8.1", "100"), item("5", "Alma", "", "300"), item("4", "Casa", "7", "50"));
        // provider keeps the list exactly as given.
        assertEquals(Arrays.asList("beta", "Ángel", "Alma", "Casa"), order(screen, "provider"));
        // 8.1 > 7 > 6,5, so the comma decimal is read as 6.5, and the empty rating sorts last.
        assertEquals(Arrays.asList("Ángel", "Casa", "beta", "Alma"), order(screen, "rating"));
        // Newest first; the tie at 100 comes out Ángel before beta, which is not the provider
        // order.
        assertEquals(Arrays.asList("Alma", "Ángel", "beta", "Casa"), order(screen, "recent"));
        // Accents and case are ignored: Alma before Ángel, and lowercase beta before Casa.
        assertEquals(Arrays.asList("Alma", "Ángel", "beta", "Casa"), order(screen, "az"));
        assertEquals(Arrays.asList("Casa", "beta", "Ángel", "Alma"), order(screen, "za"));
        // Each profile keeps its own order; without one the default sort applies.
        assertEquals("recent", screen("ana").catalogOrder("movie"));
    }

    @Test public void categoriesFollowTheProviderAndTheProfileOrderWithoutHiddenOrAdultOnes() {
        RokuSkin.Screen screen = screen("principal");
        LinkedHashMap<String, String> provider = new LinkedHashMap<>();
        provider.put("10", "Acción"); provider.put("11", "Drama"); provider.put("12", "Comedia"); provider.put("13", "Adultos XXX"); provider.put("14", "Cine 18+"); provider.put("15", "Terror");
        // The map is stored under categoryKey so that declaredCategories finds it as the
        // provider's list.
        RokuSkin.providerCategoryMaps.put(RokuSkin.categoryKey(screen.a, "movie"), provider);
        new PreferenceHelper(screen.a).setSharedPreferenceInvisibleVodCategories(Collections.singletonList("12"));
        // The saved order names 15, an unknown 99 and 11. The result drops 99 and appends 10,
        // which has no saved place. It also leaves out 12, which is hidden, and 13 and 14, which
        // are adult.
        RokuSkin.store(screen.a).edit().putString("category-order-principal-movie", "[\"15\",\"99\",\"11\"]").commit();
        assertEquals(Arrays.asList("15", "11", "10"), new ArrayList<>(RokuSkin.declaredCategories(screen.a, "movie").keySet()));
    }

    @Test public void adultNamesMatchWholeWordsAnywhereInAnyCase() {
        // A marker must stand as a whole word, so "Xxxtreme" fails, and "18" needs its "+", so "18
        // años" fails.
        for (String name : new String[]{"Adultos XXX", "xxx", "PORNO", "Cine 18+", "Adult Swim"}) assertTrue(name, AtvAdultChannels.isAdultLabel(name));
        for (String name : new String[]{"Xxxtreme", "Drama", "18 años", ""}) assertFalse(name, AtvAdultChannels.isAdultLabel(name));
    }

    @Test public void theCatalogPagesOnByTwentyOneAndAnEmptySelectionSaysSo() {
        RokuSkin.Screen screen = screen("principal");
        List<RokuSkin.Item> many = new ArrayList<>();
        // 50 items split into pages of 21, 21 and 8.
        for (int i = 0; i < 50; i++) many.add(item(String.valueOf(i), "Título " + i, "", "0"));
        screen.route = "movie"; screen.query = ""; screen.category = ""; screen.content = many;
        screen.drawCatalog("movie");
        assertEquals(21, screen.catalogGrid.getChildCount());
        screen.appendCatalog(); assertEquals(42, screen.catalogGrid.getChildCount());
        screen.appendCatalog(); assertEquals(50, screen.catalogGrid.getChildCount());
        // Every item is in category "1", so category "7" selects nothing.
        screen.category = "7"; screen.drawCatalog("movie");
        assertEquals(0, screen.catalogGrid.getChildCount());
        assertTrue(ViewFinder.text(screen.layer, "No hay títulos disponibles en esta selección.") != null);
        // Drawn again (another category, another order), a scroll to the end still brings one page.
        screen.category = ""; screen.drawCatalog("movie"); screen.drawCatalog("movie");
        scrollToEnd(screen);
        assertEquals(42, screen.catalogGrid.getChildCount());
    }

    static void scrollToEnd(RokuSkin.Screen screen) {
        // The first idle lays the grid out so its height is known; the second runs what the scroll
        // triggers.
        shadowOf(Looper.getMainLooper()).idle();
        screen.catalogScroll.scrollTo(0, screen.catalogGrid.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aFavouriteBelongsToTheProfileThatMarkedIt() {
        RokuSkin.Screen ana = screen("ana");
        ana.route = "movie";
        // The long press marks the favourite under the screen's profile, "ana".
        ana.card(item("7", "Siete", "", "0")).performLongClick();
        assertEquals(Collections.singleton("movie:7"), RokuSkin.store(ana.a).getStringSet("fav-ana", null));
        // A new screen on another profile sees no favourites.
        assertTrue(screen("principal").favorites().isEmpty());
    }
}

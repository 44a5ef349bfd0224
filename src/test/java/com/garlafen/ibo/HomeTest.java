/*
 * Robolectric tests on a TV-configured device that drive the app through the Device helper: it
 * boots the activity, runs script commands (tap, key, wait, type), and reads back the visible
 * texts and the focused view. The tests follow the start-up cover, the Home hero and rows, the Top
 * 10 ranking and its stored copy, title matching, candidate ordering, profile filtering and the
 * double-Back exit. The Device session and the static TopPicks.ranking are shared across tests, so
 * end() resets both after each one.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.Device;

/** The start-up splash, Home with its hero and rows, the Top 10 and the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class HomeTest {
    // TopPicks.ranking is a static cache. Clearing it stops one test's ranking from feeding the
    // next, which matters for the test that expects the bundled asset's order.
    @After public void end() { Device.end(); TopPicks.ranking = null; }

    // Looks up the overlay by its tag on the decor view. It returns null once the overlay has been
    // removed, and the splash test checks for exactly that.
    static View cover(Activity a) { return a.getWindow().getDecorView().findViewWithTag("atv-startup-cover"); }

    // The boot finishes its own start-up sequence, so the test first checks that running is false
    // and the profile picker shows before it starts a second sequence by hand.
    @Test public void theSplashCoversTheStartSwallowsKeysAndEndsWhenProfilesShow() throws Exception {
        Activity home = Device.boot(true);
        assertFalse(StartupScreens.running);
        assertTrue(Device.texts().contains("¿Quién está viendo?"));
        // A new sequence (as after a return from background) covers the window and holds the keys.
        StartupScreens.begin(home);
        assertTrue(cover(home).isShown());
        // The focused view is saved so the test can show that a D-pad press made while the cover
        // is up does not move focus.
        String focus = Device.focused();
        Device.run("key DPAD_RIGHT");
        assertEquals(focus, Device.focused());
        // The skin's key handler must return true for a centre press while the sequence runs.
        assertTrue(RokuSkin.key(home, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        StartupScreens.homeReady(home);
        // After homeReady, a 300 ms wait lets the cover go, so the tag lookup then returns null.
        Device.run("wait 300");
        assertFalse(StartupScreens.running);
        assertNull(cover(home));
    }

    @Test public void homeShowsTheHeroAndRowsAndKeysOpenTheFocusedTitle() throws Exception {
        Activity a = Device.boot(true);
        // Seeding the principal profile's recent list with one id gives the "Continuar viendo" row
        // a title to show.
        RokuSkin.store(a).edit().putString("recent-principal", "[\"1004\"]").commit();
        Device.run("tap Principal");
        Device.run("wait 3000");
        List<String> texts = Device.texts();
        assertTrue(texts.contains("LO MÁS VISTO"));
        // The newest title with art, its details fetched from get_vod_info.
        RokuSkin.Screen screen = RokuSkin.screens.get(a);
        // The hero is the featured entry at heroIndex, which need not be entry 0. Entry 0 is
        // checked separately as id 1012.
        RokuSkin.Item hero = screen.featured.get(screen.heroIndex);
        assertEquals("1012", screen.featured.get(0).id);
        assertTrue(hero.infoLoaded);
        assertTrue(texts + "", texts.contains(hero.name));
        assertTrue(texts.contains("Dirección: " + hero.director));
        assertTrue(texts.contains(hero.plot));
        assertEquals(4, screen.homeRows.size());
        assertTrue(texts.contains("●   Continuar viendo"));
        assertTrue(texts.contains("●   Top 10 · Películas"));
        // The carousel moves on after 6 s.
        Device.run("wait 6100");
        assertFalse(Device.texts().contains(hero.name));
        Device.run("key DPAD_RIGHT");
        Device.run("key DPAD_DOWN");
        // Right then down moves focus from the hero into the first row.
        assertEquals("Marea Alta", Device.focused());
        Device.run("key DPAD_DOWN");
        Device.run("key DPAD_DOWN");
        // A series tile reports its focus text as kind:id, here series:2001.
        assertEquals("series:2001", Device.focused());
        Device.run("key DPAD_CENTER");
        Device.run("wait 2000");
        assertEquals("SeriesInfoActivity", Device.top().getClass().getSimpleName());
        assertTrue(Device.texts().contains("Los Vecinos"));
    }

    static List<String> ids(List<RokuSkin.Item> items) { List<String> out = new ArrayList<>(); for (RokuSkin.Item i : items) out.add(i.id); return out; }

    @Test public void topTenRanksCatalogTitlesAndStoresTheRankingPageForTheNextOpening() throws Exception {
        Activity a = Device.boot(true);
        Device.run("tap Principal");
        Device.run("wait 3000");
        RokuSkin.Screen screen = RokuSkin.screens.get(a);
        // First opening: the bundled asset's order.
        assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009", "1010"), ids(screen.topTen(RokuSkin.items(a, "movie", ""))));
        // Reading with a "{}" default makes getJSONObject throw if nothing was stored, so this
        // line also proves that the ranking page was saved.
        JSONObject stored = new JSONObject(a.getSharedPreferences("atv_netflix_top10", 0).getString("ranking", "{}"));
        assertEquals("Viaje a Saturno", stored.getJSONObject("rankings").getJSONArray("movie").getString(0));
        assertEquals("Detective Luna", stored.getJSONObject("rankings").getJSONArray("series").getString(0));
        // The stored ranking wins over the asset once read again.
        TopPicks.ranking = null;
        assertEquals("Viaje a Saturno", TopPicks.data(a).getJSONObject("rankings").getJSONArray("movie").getString(0));
    }

    @Test public void titlesMatchWithoutAccentsBracketsEditionsQualityTagsOrAcrossAliases() {
        // Accents, case, a bracketed year, a quality tag and a language tag all reduce to the same
        // key.
        assertEquals(TopPicks.canonical("el ultimo faro"), TopPicks.canonical("El Último Faro (2019) [4K] LATINO"));
        assertEquals(TopPicks.canonical("La caída del Mayo"), TopPicks.canonical("La caida de El Mayo"));
        assertEquals(TopPicks.canonical("Código Rojo"), TopPicks.canonical("Código Rojo: Temporada 2"));
        assertEquals(TopPicks.canonical("Sing 2"), TopPicks.canonical("Sing 2: Ven y canta de nuevo"));
        assertEquals(TopPicks.canonical("Viernes negro"), TopPicks.canonical("Thanksgiving"));
        // The sequel number stays in the key, so Sing and Sing 2 stay apart while subtitles after
        // a colon are dropped.
        assertNotEquals(TopPicks.canonical("Sing"), TopPicks.canonical("Sing 2"));
    }

    static RokuSkin.Item movie(int id, String name, String year, String rating, int added, String category) {
        RokuSkin.Item i = new RokuSkin.Item();
        i.kind = "movie"; i.id = String.valueOf(id); i.name = name; i.year = year; i.rating = rating; i.added = String.valueOf(added);
        // Category "13" gets an adult category name and every other category gets "Cine", which
        // lets hideAdult act by name.
        i.art = "http://127.0.0.1:9/" + id + ".png"; i.category = category; i.categoryName = category.equals("13") ? "Adultos XXX" : "Cine";
        return i;
    }

    @Test public void rankedMatchesComeFirstThenOlderTitlesByNewestYearAndRating() throws Exception {
        Activity a = Device.boot(false);
        RokuSkin.Screen screen = new RokuSkin.Screen(a);
        List<RokuSkin.Item> all = new ArrayList<>();
        // Twenty recent additions (the "Añadido recientemente" row) and four older titles.
        for (int i = 0; i < 20; i++) all.add(movie(100 + i, "Reciente " + i, "2020", "5", 1000 + i, "1"));
        all.add(movie(1, "Vieja 2019 buena", "2019", "8.0", 1, "1"));
        all.add(movie(2, "Vieja 2021", "2021-05-01", "4.0", 2, "1"));
        all.add(movie(3, "Vieja 2019 mala", "2019", "6.0", 3, "1"));
        all.add(movie(4, "Vieja adulta", "2024", "9.0", 4, "13"));
        RokuSkin.store(a).edit().putBoolean("hideAdult", true).commit();
        TopPicks.ranking = new JSONObject().put("rankings", new JSONObject().put("movie", new JSONArray().put("RECIENTE 7 (2020)").put("Nada igual").put("Vieja adulta")));
        TopPicks.Job job = new TopPicks.Job();
        TopPicks.prepare(screen, all, "movie", job);
        // prepare finishes asynchronously, so the test polls for up to 5 s until the job is marked
        // prepared.
        for (int i = 0; i < 50 && !job.prepared; i++) Device.run("wait 100");
        assertEquals(List.of("107", "2", "1", "3"), ids(job.candidates));
        assertEquals(new HashSet<>(List.of("107")), job.preferred);
    }

    @Test public void allowedItemHidesTheProfilesCategoriesAndAdultNamesForChildrenOrHideAdult() throws Exception {
        Activity a = Device.boot(false);
        RokuSkin.Item drama = movie(1, "Uno", "2020", "7", 1, "11"), adult = movie(2, "Dos", "2020", "7", 1, "13");
        assertTrue(RokuSkin.allowedItem(a, drama));
        assertTrue(RokuSkin.allowedItem(a, adult));
        // Hidden entries are kind:category per profile. "series:13" does not hide a movie in
        // category 13, so only the drama is blocked.
        RokuSkin.store(a).edit().putStringSet("hidden-principal", new HashSet<>(List.of("movie:11", "series:13"))).commit();
        assertFalse(RokuSkin.allowedItem(a, drama));
        assertTrue(RokuSkin.allowedItem(a, adult));
        // The child flag for the profile hides the adult category even though no hidden entry
        // names it.
        RokuSkin.store(a).edit().putBoolean("child-principal", true).commit();
        assertFalse(RokuSkin.allowedItem(a, adult));
        // Another profile keeps its own lists; hideAdult applies to every profile.
        RokuSkin.store(a).edit().putString("profile", "p2").commit();
        assertTrue(RokuSkin.allowedItem(a, drama));
        assertTrue(RokuSkin.allowedItem(a, adult));
        RokuSkin.store(a).edit().putBoolean("hideAdult", true).commit();
        // With hideAdult on, each of these category names is refused for the adult item.
        for (String name : new String[]{"Solo adultos", "XXX", "Porn", "Cine +18+"}) { adult.categoryName = name; assertFalse(name, RokuSkin.allowedItem(a, adult)); }
    }

    @Test public void aSecondBackWithinTwoSecondsClosesTheApp() throws Exception {
        Device.boot(true);
        Device.run("tap Principal");
        Device.run("wait 3000");
        Device.run("key BACK");
        assertTrue(Device.texts().contains("[toast] Pulsa Atrás otra vez para salir"));
        // Too late: the second press only asks again.
        Device.run("wait 2100");
        Device.run("key BACK");
        assertTrue(Device.top() != null);
        // Another key between the presses also starts over.
        Device.run("key DPAD_DOWN");
        Device.run("key BACK");
        assertTrue(Device.top() != null);
        Device.run("key BACK");
        assertNull(Device.top());
    }
}

/*
 * Robolectric tests of the catalog search page, written in two styles. The end-to-end tests boot
 * the stub device signed in and type on the on-screen keyboard. They then drive the filter tabs
 * and result buttons through Device.run commands and check the visible texts, the activity that
 * opens, the transport log and toasts, comparing EPG text with the stub provider's get_short_epg
 * answer. The rule tests build a SearchPage directly over a catalog planted in RokuSkin's static
 * maps for a bare activity. They run its debounced search by idling the main looper.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** Searching the catalog with the on-screen keyboard, and opening a channel from the results. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class SearchTest {
    /** Each test's application is new, as after a new start of the process; the skin registers its callbacks on it again. */
    @After public void end() { Device.end(); }

    /** From the start, signed in, to Buscar, typing the term on the on-screen keyboard. */
    static SearchPage search(String term) throws Exception {
        // Boots signed in, picks the profile and waits for the home to load, then opens Buscar and
        // its text field before any key is typed.
        Device.boot(true); Device.run("tap Principal"); Device.run("wait 1500"); Device.run("tap Buscar");
        Device.run("tap Escribe tu búsqueda");
        // split("") yields one string per character, so "NO" taps the key N and then the key O;
        // each character must match a key label on the keyboard.
        for (String key : term.split("")) Device.run("tap " + key);
        Device.run("tap Listo"); Device.run("wait 300");
        // The page is read from the screen RokuSkin keeps for the top activity, so callers can
        // inspect its fields after the taps.
        return RokuSkin.screens.get(Device.top()).searchScreen;
    }

    // True only when every given text is among the visible texts; order and extra texts don't
    // matter.
    static boolean shows(String... texts) { return Device.texts().containsAll(Arrays.asList(texts)); }

    @Test public void typingSearchesMoviesSeriesAndChannelsAndAFilterNarrowsIt() throws Exception {
        SearchPage search = search("NO");
        // With no filter the term matches every kind: the counter reads ten results with the first
        // one selected.
        assertTrue(shows("NO", "10 resultados · 1 de 10", "Sombras del Norte", "Los Vecinos"));
        Device.run("tap Canales"); Device.run("wait 300");
        // The Canales tab narrows the results to four live channels, and the first offers Ver
        // canal.
        assertTrue(shows("4 resultados · 1 de 4", "Canal 24 Noticias", "Ver canal"));
        String now = nowOn("101");
        // The description fills in later, so this polls up to 40 times 250 ms, ten seconds, until
        // it matches what the provider says is on stream 101; the assert after it still fails on a
        // timeout.
        for (int i = 0; i < 40 && !now.equals(search.description.getText().toString()); i++) Device.run("wait 250");
        assertEquals(now, search.description.getText().toString());
        Device.run("tap Películas"); Device.run("wait 300");
        assertTrue(shows("3 resultados · 1 de 3"));
        Device.run("tap Ver ficha"); Device.run("wait 500");
        assertEquals("MovieInfoActivity", Device.top().getClass().getSimpleName());
        // Ver ficha on the first movie result opens its details with stream id 1007 in the intent.
        assertEquals("1007", Device.top().getIntent().getStringExtra("stream_id"));
    }

    /** What the provider's get_short_epg says is on now, decoded here from its Base64. */
    static String nowOn(String stream) throws Exception {
        // Asks the stub provider directly, with the same account, for two listings of the stream.
        String url = Device.provider().url() + "/player_api.php?username=" + Device.provider().username() + "&password=" + Device.provider().password() + "&action=get_short_epg&limit=2&stream_id=" + stream;
        try (InputStream in = new URL(url).openStream()) {
            // The first listing is taken as the programme on now; its title and description arrive
            // Base64-encoded.
            JSONObject now = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("epg_listings").getJSONObject(0);
            // Joined with a newline, the shape the description view is expected to hold.
            return decoded(now.getString("title")) + "\n" + decoded(now.getString("description"));
        }
    }

    // Plain JDK decoding, which throws on input that isn't Base64, unlike SearchPage.decodeText
    // below.
    static String decoded(String base64) { return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8); }

    @Test public void aChannelResultOpensLiveTvOnThatChannelAndOneGoneFromTheListSaysSo() throws Exception {
        SearchPage search = search("KID");
        assertTrue(shows("Kids Club", "Ver canal"));
        Device.run("tap Ver canal");
        // Tuning is confirmed through the ATV-Transport log, polled for up to ten seconds.
        for (int i = 0; i < 40 && !tuned("106"); i++) Device.run("wait 250");
        assertEquals("LiveActivity", Device.top().getClass().getSimpleName());
        assertTrue(tuned("106"));
        TimelineGuide guide = RokuSkin.liveScreens.get(Device.top()).timelineGuide;
        // The guide's selection can lag behind the tune, so this polls up to five seconds for the
        // selected channel's stream id to become 106.
        for (int i = 0; i < 20 && !"106".equals(RokuSkin.str(guide.channels.get(guide.selected), "getStream_id")); i++) Device.run("wait 250");
        assertEquals("106", RokuSkin.str(guide.channels.get(guide.selected), "getStream_id"));
        // Replaces the results with a live item whose id 999 is not in the provider's channel
        // list, then opens it directly without a tap.
        search.results = new ArrayList<>(Arrays.asList(item("live", "999", "Canal Perdido", "1", "Noticias")));
        search.openSelected();
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) Device.run("wait 250");
        // The toast comes after a lookup, so it is polled for before its text is compared.
        assertEquals("El canal no está disponible en la lista actual", ShadowToast.getTextOfLatestToast());
    }

    /** The live transport has been asked for the channel's stream. */
    static boolean tuned(String stream) { return ShadowLog.getLogsForTag("ATV-Transport").stream().anyMatch(l -> l.msg.startsWith("channel=" + stream + " ")); }

    // ---- Rules ------------------------------------------------------------------------------

    static RokuSkin.Item item(String kind, String id, String name, String category, String categoryName) {
        // Builds a bare item; art, rating and year are empty strings rather than null.
        RokuSkin.Item item = new RokuSkin.Item();
        item.kind = kind; item.id = id; item.name = name; item.category = category; item.categoryName = categoryName;
        item.art = ""; item.rating = ""; item.year = "";
        return item;
    }

    /** A search page over a catalog already loaded for the profile. */
    static SearchPage page(String profile, RokuSkin.Item... items) {
        // A bare activity set up by Robolectric hosts the page, and its store gets the profile the
        // search reads.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RokuSkin.store(a).edit().putString("profile", profile).commit();
        Map<String, List<RokuSkin.Item>> loaded = new HashMap<>(); Map<String, Long> times = new HashMap<>();
        // Every kind gets a list, even an empty one, keyed by the kind plus a colon and stamped
        // with the current elapsed-realtime clock; the given items are then put into their kind's
        // list.
        for (String kind : new String[]{"movie", "series", "live"}) { loaded.put(kind + ":", new ArrayList<>()); times.put(kind + ":", SystemClock.elapsedRealtime()); }
        for (RokuSkin.Item item : items) loaded.get(item.kind + ":").add(item);
        // Catalogs and their load times are keyed by activity in RokuSkin's static maps, so the
        // page finds them through its screen's activity.
        RokuSkin.catalogs.put(a, loaded); RokuSkin.catalogTimes.put(a, times);
        RokuSkin.Screen screen = new RokuSkin.Screen(a);
        // One frame serves as both layer and body and becomes the activity's content.
        screen.layer = screen.body = new FrameLayout(a);
        a.setContentView(screen.layer);
        screen.route = "search";
        SearchPage search = new SearchPage(screen);
        search.start();
        return search;
    }

    /** Runs the debounced search for the term and filter, and gives the names found. */
    static List<String> found(SearchPage search, String term, int filter) throws Exception {
        // The generation and the current results list are read right after scheduling, so the wait
        // below can tell a new answer from the old one.
        search.term = term; search.filter = filter; search.schedule();
        int generation = search.generation; List<RokuSkin.Item> before = search.results;
        // 220 ms of looper time passes the debounce; the search can finish on another thread, so
        // the loop sleeps real time and drains the looper up to 200 times, two seconds, until
        // results is a new list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(220));
        for (int i = 0; i < 200 && search.results == before; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        // An unchanged generation shows that no other search started while waiting.
        assertEquals(generation, search.generation);
        List<String> names = new ArrayList<>();
        for (RokuSkin.Item item : search.results) names.add(item.name);
        return names;
    }

    // Five items across three kinds: one movie sits in a category named Adultos XXX, and Marea
    // Alta does not contain "no".
    static final RokuSkin.Item[] CATALOG = {
        item("movie", "1", "Sombras del Norte", "10", "Drama"), item("movie", "2", "Noche de Terciopelo", "13", "Adultos XXX"),
        item("series", "3", "Los Vecinos", "20", "Comedia"), item("live", "4", "Canal 24 Noticias", "1", "Noticias"), item("movie", "5", "Marea Alta", "11", "Acción")
    };

    @Test public void theTermMatchesAnywhereInTheNameInAnyCaseAndTheFiltersKeepOneKind() throws Exception {
        SearchPage search = page("principal", CATALOG);
        // The term is trimmed and matched anywhere in the name in any case: "  nO " finds Norte,
        // Noche, Vecinos and Noticias in catalog order, but not Marea Alta.
        assertEquals(Arrays.asList("Sombras del Norte", "Noche de Terciopelo", "Los Vecinos", "Canal 24 Noticias"), found(search, "  nO ", 0));
        // Filter 1 keeps movies, 2 keeps series and 3 keeps live channels.
        assertEquals(Arrays.asList("Sombras del Norte", "Noche de Terciopelo"), found(search, "no", 1));
        assertEquals(Arrays.asList("Los Vecinos"), found(search, "no", 2));
        assertEquals(Arrays.asList("Canal 24 Noticias"), found(search, "no", 3));
        assertEquals(Arrays.asList(), found(search, "zz", 0));
        // No match shows Sin resultados; a blank term gives no results and shows the prompt
        // instead.
        assertEquals("Sin resultados", search.counter.getText().toString());
        assertEquals(Arrays.asList(), found(search, "   ", 0));
        assertEquals("Escribe para buscar en tu biblioteca", search.counter.getText().toString());
    }

    @Test public void theProfilesHiddenCategoriesAndAChildProfilesAdultOnesAreLeftOut() throws Exception {
        SearchPage search = page("nina", CATALOG);
        // The hidden set and the child flag are written after the page has started, so they must
        // be read at search time; both are keyed by profile name.
        RokuSkin.store(search.activity).edit().putStringSet("hidden-nina", new HashSet<>(Arrays.asList("series:20"))).putBoolean("child-nina", true).commit();
        // Hiding series:20 drops Los Vecinos, and the child flag drops the movie in the adult
        // category, leaving two of the four matches.
        assertEquals(Arrays.asList("Sombras del Norte", "Canal 24 Noticias"), found(search, "no", 0));
    }

    @Test public void resultsComeFourToAPage() throws Exception {
        List<RokuSkin.Item> many = new ArrayList<>();
        for (int i = 0; i < 10; i++) many.add(item("movie", String.valueOf(i), "Título " + i, "10", "Drama"));
        SearchPage search = page("principal", many.toArray(new RokuSkin.Item[0]));
        found(search, "título", 0);
        // Each button's content description is "search", the kind and the result's position.
        assertEquals("search:movie:0", search.resultButtons[0].getContentDescription());
        assertEquals("search:movie:3", search.resultButtons[3].getContentDescription());
        // Moving within a page names the selected result too.
        search.resultButtons[1].requestFocus();
        // Focusing the second button selects result 2 of 10.
        assertEquals("10 resultados · 2 de 10", search.counter.getText().toString());
        // Index 5 is on the second page (5 / 4 = 1), so the buttons show results 4 to 7; index 9
        // is on the third page, which holds only 8 and 9 and leaves the third and fourth slots
        // null.
        search.index = 5; search.render();
        assertEquals("10 resultados · 6 de 10", search.counter.getText().toString());
        assertEquals("search:movie:4", search.resultButtons[0].getContentDescription());
        assertEquals("search:movie:7", search.resultButtons[3].getContentDescription());
        search.index = 9; search.render();
        assertEquals("search:movie:9", search.resultButtons[1].getContentDescription());
        assertEquals(null, search.resultButtons[2]);
    }

    @Test public void epgTextIsDecodedFromBase64OnlyWhenItIsCleanUtf8() throws Exception {
        SearchPage search = page("principal");
        // Base64 text with a line break inside still decodes; the last three inputs are not clean
        // Base64 of UTF-8 and come back unchanged.
        assertEquals("Café con Noticias", search.decodeText("Q2Fmw6kgY29uIE5vdGljaWFz"));
        assertEquals("Entrevistas y análisis de la actualidad nacional.", search.decodeText("RW50cmV2aXN0YXMgeSBhbsOhbGlzaXMgZGUgbGEg\nYWN0dWFsaWRhZCBuYWNpb25hbC4="));
        assertEquals("Mundo Hoy", search.decodeText("Mundo Hoy"));
        assertEquals("Café", search.decodeText("Café"));
        assertEquals("Hoy", search.decodeText("Hoy"));
    }
}

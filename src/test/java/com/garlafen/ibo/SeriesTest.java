/*
 * Robolectric tests of series details and episode playback. The end-to-end tests boot the stub
 * device signed in, open Series, and drive the details, the player and its chapters panel with
 * taps and remote keys. They read the player's state by reflection through RokuSkin.get and the
 * chosen season from the profile's store. One test stops the stub provider and starts another to
 * check the failure message and the retry. The last test builds a SeriesPlayback.Session straight
 * from JSON to check season order and names.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.flextv.livestore.activities.SeriesInfoActivity;
import com.flextv.livestore.helper.PreferenceHelper;
import com.flextv.livestore.helper.RealmController;
import com.google.android.exoplayer2.Player;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.Device;
import stubs.Provider;

/** Series details, seasons and episodes, next episode and chapters. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class SeriesTest {
    // Resets the stub device so the next test boots fresh.
    @After public void end() { Device.end(); }

    // Runs the commands in order and stops at the first one that throws.
    static void run(String... commands) throws Exception { for (String c : commands) Device.run(c); }

    /** The ids of the season the player was given, and the one it plays. */
    static String playing() throws Exception {
        Activity player = Device.top();
        List<String> ids = new ArrayList<>();
        for (Object episode : (List<?>) RokuSkin.get(player, "episodeModels")) ids.add(RokuSkin.str(episode, "getId"));
        // The result reads like "[30104, 30105]@0": the season's episode ids, then the index of
        // the one playing.
        return ids + "@" + RokuSkin.get(player, "episode_position");
    }

    /** The numbered episode rows of the details, in list order, shown or scrolled away. */
    static List<String> rows(View v, List<String> out) {
        // Only visible text views shaped as number, dot, space count as rows, so labels like Ver
        // T1 · E1 don't; the depth-first walk keeps list order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().matches("\\d+\\. .*")) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static void series() throws Exception {
        Device.boot(true);
        // The waits let the home and the series catalog load before a title is tapped.
        run("tap Principal", "wait 1000", "tap Series", "wait 1000");
    }

    @Test public void aSeasonsEpisodePlaysAndTheNextOneAndChaptersFollowTheSeason() throws Exception {
        series();
        run("tap Los Vecinos", "wait 1500");
        List<String> shown = Device.texts();
        assertTrue(shown.containsAll(List.of("Los Vecinos", "Comedia", "★ 7.9   2018", "La vida de un edificio de departamentos donde ninguna reunión de vecinos termina en paz.",
                "Reparto: Pilar Ortega, Manu Díaz, Rocío Fuentes   ·   Dirección: Ernesto Gil", "2 temporadas", "Temporada 1", "Temporada 2", "Ver T1 · E1")));
        // The details open on season 1 with its three episodes.
        assertEquals(List.of("1. El nuevo del 4B", "2. La junta", "3. Corte de agua"), rows(Device.top().getWindow().getDecorView(), new ArrayList<>()));

        run("tap Temporada 2");
        // The chosen season is kept per profile and series id.
        assertEquals("2", RokuSkin.store(Device.top()).getString("series-season-principal-2001", ""));
        assertTrue(Device.texts().contains("Ver T2 · E1"));
        assertEquals(List.of("1. El portero", "2. Fiesta en la azotea"), rows(Device.top().getWindow().getDecorView(), new ArrayList<>()));

        run("tap El portero", "wait 700");
        // The first episode of season 2 hands the player both ids of that season, at index 0.
        assertEquals("[30104, 30105]@0", playing());
        assertTrue(Device.texts().containsAll(List.of("Los Vecinos", "El portero")));
        // Playing an episode records the series among the recent series names.
        assertEquals(List.of("Los Vecinos"), new PreferenceHelper(Device.top()).getSharedPreferenceRecentSeriesNames());
        // Played a few seconds, paused and left: the episode opens again where it was.
        run("wait 3000", "key DPAD_CENTER", "key BACK", "key BACK");
        long played = RealmController.with().getEpisodePosition("30104");
        run("tap El portero", "wait 700");
        // The saved position must be above zero, and the reopened player must be at or past it.
        assertTrue(played > 0 && ((Player) RokuSkin.get(Device.top(), "player")).getCurrentPosition() >= played);
        // Siguiente episodio plays the next of the season, and says so at its end.
        run("key DPAD_CENTER", "key DPAD_DOWN", "key DPAD_RIGHT", "key DPAD_RIGHT", "key DPAD_RIGHT");
        assertEquals("Siguiente episodio", Device.focused());
        run("key DPAD_CENTER", "wait 700");
        // Same season list, now at index 1.
        assertEquals("[30104, 30105]@1", playing());
        assertTrue(Device.texts().contains("Fiesta en la azotea"));
        run("key DPAD_DOWN");
        assertEquals("Siguiente episodio", Device.focused());
        run("key DPAD_CENTER");
        // On the season's last episode the button only shows this toast.
        assertTrue(Device.texts().contains("[toast] Este es el último capítulo de la temporada"));
        // Capítulos lists both seasons; an episode of the other one opens on that season.
        run("key DPAD_RIGHT", "key DPAD_CENTER");
        assertTrue(Device.texts().containsAll(List.of("CAPÍTULOS", "Temporada 1 · 3 capítulos  ▾", "Temporada 2 · 2 capítulos  ▾")));
        run("tap Temporada 1 · 3 capítulos", "tap 2. La junta", "wait 700");
        // Episode 2 of season 1 reloads the player with season 1's ids at index 1 and stores
        // season 1 as the choice.
        assertEquals("[30101, 30102, 30103]@1", playing());
        assertEquals("1", RokuSkin.store(Device.top()).getString("series-season-principal-2001", ""));
    }

    @Test public void aSeriesWithoutEpisodesSaysSoAndAFailedLoadOffersARetry() throws Exception {
        series();
        Activity home = Device.top();
        // Series id 2999 has no episodes at the provider.
        home.startActivity(new Intent(home, SeriesInfoActivity.class).putExtra("series_id", "2999").putExtra("name", "Sin capítulos"));
        run("wait 1000");
        assertTrue(Device.texts().contains("No hay episodios disponibles"));
        run("key BACK");

        // With the provider stopped, opening the details fails and shows the retry prompt.
        Device.provider().stop();
        run("tap Los Vecinos", "wait 1500");
        assertTrue(Device.texts().contains("No se pudieron cargar los episodios. Pulsa Ver episodios para volver a intentarlo."));
        // The provider answers again (at a new address): Ver episodios loads the episodes this time.
        Provider again = Provider.start();
        try {
            // The new address is written where the app reads the server URL, before the retry.
            new PreferenceHelper(Device.top()).setSharedPreferenceServerUrl(again.url());
            // Pressed again while it loads: the seasons show once.
            ZenbuSeries.Detail details = ZenbuSeries.details.get(Device.top());
            // A second click right after the tap, while the load is still running, must not build
            // the seasons twice.
            run("tap Ver episodios"); details.watch.performClick(); run("wait 1500");
            assertTrue(Device.texts().containsAll(List.of("2 temporadas", "1. El nuevo del 4B")));
            // One Temporada 1 text and two season buttons show the seasons were built once.
            assertEquals(1, Collections.frequency(Device.texts(), "Temporada 1")); assertEquals(2, details.seasonButtons.size());
        } finally { again.stop(); }
    }

    @Test public void seasonsRunInNumberOrderWithoutEmptyOnesAndKeepTheirNames() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The episode keys come unordered and season 1 is empty; only season 10 has a name in
        // seasons.
        JSONObject data = new JSONObject("{\"info\":{\"name\":\"Serie\"},\"seasons\":[{\"season_number\":10,\"name\":\"Final\"}],"
                + "\"episodes\":{\"10\":[{\"id\":\"5\"}],\"2\":[{\"id\":\"3\"},{\"id\":\"4\"}],\"1\":[],\"9\":[{\"id\":\"2\"}]}}");
        SeriesPlayback.Session session = new SeriesPlayback.Session(a, "7", "Serie", data);
        // Seasons sort as numbers, so 10 follows 9 instead of coming first, and the empty season 1
        // is left out.
        assertEquals(List.of("2", "9", "10"), session.seasons);
        assertEquals("Final", session.seasonName("10"));
        // A season without a listed name is called Temporada plus its number.
        assertEquals("Temporada 9", session.seasonName("9"));
    }
}

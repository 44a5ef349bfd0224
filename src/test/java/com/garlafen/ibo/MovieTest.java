package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.TextView;
import com.flextv.livestore.models.MovieModel;
import com.google.android.exoplayer2.Player;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.Device;

/** Movie details, play or resume, the skin's player and the hooks the host player calls. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class MovieTest {
    @After public void end() { Device.end(); }

    static void run(String... commands) throws Exception { for (String c : commands) Device.run(c); }

    static Player player() throws Exception { return (Player) RokuSkin.get(Device.top(), "player"); }

    /** From Home to the details of "El Último Faro" (Drama, 3 films in the category). */
    static void details() throws Exception {
        Device.boot(true);
        run("tap Principal", "wait 1000", "tap Películas", "wait 1000", "tap El Último Faro", "wait 1500");
    }

    @Test public void detailsShowTheProviderInfoAndVerAhoraPlaysInTheSkinsPlayer() throws Exception {
        details();
        List<String> shown = Device.texts();
        assertTrue(shown.containsAll(List.of("Drama, Misterio", "★ 7.8   ·   2021   ·   01:52:00   ·   España",
                "Reparto  Javier Solís, Marta Ibarra, Tomás Quiroga", "Dirección  Lucía Ferrer", "▶  Ver ahora", "♡", "Volver")));
        assertFalse(shown.contains("Desde el principio"));
        // Recommendations: the two other Drama films.
        RokuSkin.MovieScreen screen = RokuSkin.movieScreens.get(Device.top());
        assertEquals(2, screen.recommendations.getChildCount());
        // The recent list keeps 30 titles: the one played goes first, its older entry and the oldest go.
        JSONArray recent = new JSONArray();
        for (int i = 0; i < 31; i++) recent.put(i == 10 ? "1001" : "9" + i);
        RokuSkin.store(Device.top()).edit().putString("recent-principal", recent.toString()).putInt("seekSeconds", 30).commit();

        run("tap Ver ahora", "wait 700");
        assertEquals("MoviePlayerActivity", Device.top().getClass().getSimpleName());
        assertTrue(Device.texts().contains("El Último Faro (2021)"));
        // The key legend names the seek step in force.
        assertTrue(Device.texts().contains("Arriba barra · Izquierda y derecha saltan 30 s · Abajo controles · Atrás cierra"));
        recent = new JSONArray(RokuSkin.store(Device.top()).getString("recent-principal", "[]"));
        assertEquals(30, recent.length());
        assertEquals("1001", recent.getString(0));
        assertFalse(recent.toString().substring(7).contains("1001"));
        assertEquals("929", recent.getString(29));
        // OK pauses; Audio lists the clip's track from the track selector and picks it.
        run("key DPAD_CENTER");
        assertFalse(player().getPlayWhenReady());
        run("key DPAD_DOWN", "key DPAD_RIGHT", "key DPAD_RIGHT", "key DPAD_RIGHT");
        assertEquals("Audio", Device.focused());
        run("key DPAD_CENTER", "key DPAD_CENTER");
        assertTrue(Device.texts().contains("Pista 1\tEstéreo   ✓"));
        run("key DPAD_CENTER");
        assertTrue(Device.texts().contains("Pista seleccionada"));
    }

    @Test public void aPositionPlayedResumesWithTheStoredCaptionStyleAndDelayAndAFailedStreamSaysSo() throws Exception {
        details();
        Activity details = Device.top();
        RokuSkin.store(details).edit().putInt("captionDelayMs", 1500).putInt("captionSize", 3).putInt("captionColor", 1).putInt("seekSeconds", 1).commit();
        // Played a few seconds of the minute-long clip, paused and left: the details offer both starts.
        run("tap Ver ahora", "wait 5000", "key DPAD_CENTER", "key BACK", "key BACK", "wait 600");
        long played = RokuSkin.store(details).getLong("position-principal-1001", 0);
        assertTrue(Device.texts().toString(), played > 0 && Device.texts().containsAll(List.of("▶  Continuar viendo", "Desde el principio")));

        run("tap Continuar viendo", "wait 700", "key DPAD_CENTER");
        assertTrue(ShadowLog.getLogsForTag("ATV-MoviePlayer").toString().contains("Explicit start resume=true position=" + played));
        assertTrue(player().getCurrentPosition() >= played);
        // The caption delay shifts the host's subtitle clock while a player is open.
        assertEquals(3500, RokuSkin.subtitleTimeMs(5000));
        assertEquals(3_500_000, RokuSkin.subtitleTimeUs(5_000_000));
        assertEquals(0, RokuSkin.subtitleTimeMs(1000));
        // The subtitle style chosen earlier is read back: Enormes (0.08 of 540) in yellow.
        TextView subtitles = (TextView) RokuSkin.get(Device.top(), "subtitleView");
        assertEquals(43.2f, subtitles.getTextSize(), 0.01f);
        assertEquals(0xFFFFFF00, subtitles.getCurrentTextColor());
        // Left seeks back by the seek step, clamped to at least 5 s, not a second back.
        long at = player().getCurrentPosition();
        run("key DPAD_LEFT");
        assertTrue(player().getCurrentPosition() < Math.max(1000, at - 4000));
        run("key BACK", "key BACK", "tap Desde el principio", "wait 700", "key DPAD_CENTER");
        assertTrue(ShadowLog.getLogsForTag("ATV-MoviePlayer").toString().contains("Explicit start resume=false position=0"));
        assertTrue(player().getCurrentPosition() < played);
        run("key BACK", "key BACK");
        assertEquals(details, Device.top());
        assertEquals(5000, RokuSkin.subtitleTimeMs(5000));

        Device.provider().stop();
        // The play button reads "Ver ahora" or "Continuar viendo", as the player left the position.
        run(Device.texts().contains("▶  Ver ahora") ? "tap Ver ahora" : "tap Continuar viendo", "wait 4000");
        assertTrue(Device.texts().contains("No se pudo abrir el video. Pulsa Atrás para volver."));
        run("key DPAD_CENTER");
        assertEquals("MoviePlayerActivity", Device.top().getClass().getSimpleName());
        run("key BACK");
        assertEquals(details, Device.top());
    }

    /** A host activity as the hooks read it: its currentMovie field. */
    public static class Host extends Activity { MovieModel currentMovie; }

    @Test public void theResumeHandOffHoldsForThirtySecondsForTheSameMovieOnlyAndOnce() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.currentMovie = MovieModel.fromJson(new JSONObject().put("stream_id", "1001"));
        RokuSkin.store(host).edit().putLong(RokuSkin.positionKey(host, "1001"), 42_000).commit();
        arm("1002");
        assertEquals(7, RokuSkin.movieStartPosition(host, 7));
        arm("1001");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals(7, RokuSkin.movieStartPosition(host, 7));
        assertFalse(RokuSkin.movieResumeChoice(host, "http://x"));
        arm("1001");
        assertEquals(42_000, RokuSkin.movieStartPosition(host, 7));
        assertEquals(7, RokuSkin.movieStartPosition(host, 7));
        arm("1001");
        RokuSkin.nextMovieContinue = false;
        assertEquals(0, RokuSkin.movieStartPosition(host, 7));
        // The seek step is the stored seconds clamped to 5..120.
        RokuSkin.store(host).edit().putInt("seekSeconds", 500).commit();
        assertEquals(120_000, RokuSkin.seekStep(host));
    }

    static void arm(String id) {
        RokuSkin.nextMovieId = id; RokuSkin.nextMovieContinue = true; RokuSkin.nextMovieDeadline = SystemClock.elapsedRealtime() + 30_000;
    }
}

package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.Gravity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** Live TV from the start (guides, full screen, tracks, stream transport, adult channels) and the rules under it. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class LiveTest {
    @After public void end() { Device.end(); }

    static RokuSkin.LiveScreen enterLive() throws Exception {
        Device.boot(true); Device.run("tap Principal"); Device.run("wait 1000"); Device.run("tap TV en vivo"); Device.run("wait 1500");
        return RokuSkin.liveScreens.get(Device.top());
    }

    static String playing(Activity a) throws Exception { return RokuSkin.str(RokuSkin.get(a, "selectedChannel"), "getStream_id"); }

    static boolean shows(String text) { for (String line : Device.texts()) if (line.contains(text)) return true; return false; }

    /** The timeline guide opens first; its sidebar and grid take the remote; resting previews, OK goes full screen with the bar, ←/→ change channel, ↑ shows the classic guide, the panel's CC lists the tracks, Back returns; the adult category asks for the PIN. */
    @Test public void watchingLiveGuidesTracksAndAdultChannels() throws Exception {
        RokuSkin.LiveScreen live = enterLive(); Activity a = live.a;
        assertNotNull(live.timelineGuide);
        assertEquals("Guía de programación, próximas 24 horas", Device.focused());
        assertFalse(live.timelineGuide.data.get("101").isEmpty());
        Device.run("key DPAD_LEFT"); Device.run("key DPAD_LEFT");
        assertEquals("TV en vivo", Device.focused());
        Device.run("key DPAD_DOWN"); assertEquals("Películas", Device.focused());
        Device.run("key DPAD_UP"); Device.run("key DPAD_RIGHT");
        assertEquals("Guía de programación, próximas 24 horas", Device.focused());
        Device.run("key DPAD_DOWN"); Device.run("wait 800");
        assertEquals("102", playing(a)); assertFalse(live.full());
        Device.run("key DPAD_CENTER"); Device.run("wait 300");
        assertTrue(live.full()); assertTrue(shows("E N  V I V O"));
        Device.run("key DPAD_RIGHT"); Device.run("wait 1000");
        assertEquals("103", playing(a)); assertTrue(shows("Deportes Uno"));
        Device.run("key DPAD_UP"); Device.run("wait 300");
        assertTrue(shows("GUÍA")); assertEquals("Deportes Uno", Device.focused()); assertTrue(live.guideDetails.getChildCount() > 1);
        Device.run("key BACK");
        Device.run("key DPAD_DOWN"); for (int i = 0; i < 4; i++) Device.run("key DPAD_RIGHT");
        Device.run("key DPAD_CENTER");
        assertTrue(shows("Subtítulos")); assertTrue(shows("Desactivados") || shows("Este canal no ofrece subtítulos"));
        Device.run("key BACK"); Device.run("key BACK"); Device.run("key BACK"); Device.run("wait 300");
        assertFalse(live.full()); assertNotNull(live.timelineGuide);
        // The adult category waits for the parental PIN; a wrong PIN is refused, the right one opens its channel to the preview.
        Device.run("key BACK");
        for (int i = 0; i < 5; i++) Device.run("key DPAD_DOWN");
        assertEquals("Adultos XXX", Device.focused());
        Device.run("key DPAD_CENTER");
        assertTrue(shows("Contenido protegido"));
        Device.run("type 1234"); Device.run("key DPAD_DOWN"); Device.run("key DPAD_CENTER"); Device.run("wait 200");
        assertTrue(shows("PIN incorrecto"));
        Device.run("key DPAD_UP"); Device.run("type 8595"); Device.run("key DPAD_DOWN"); Device.run("key DPAD_CENTER"); Device.run("wait 800");
        assertFalse(shows("Contenido protegido"));
        assertEquals(1, live.timelineGuide.channels.size());
        Object adult = live.timelineGuide.channels.get(0);
        assertEquals("108", RokuSkin.str(adult, "getStream_id"));
        assertTrue(AtvAdultChannels.allowPreview(a, adult));
        AtvAdultChannels.clearPreviewUnlock(a);
        assertFalse(AtvAdultChannels.allowPreview(a, adult));
    }

    /** Full screen, ▶ onto a channel of the adult category asks the host's PIN (in the skin's look); a wrong PIN keeps the channel playing, parent_control plays it. */
    @Test public void anAdultChannelPlaysOnlyAfterTheHostsPin() throws Exception {
        RokuSkin.LiveScreen live = enterLive(); Activity a = live.a;
        Device.run("key BACK"); for (int i = 0; i < 5; i++) Device.run("key DPAD_DOWN");
        Device.run("key DPAD_CENTER"); Device.run("key BACK"); Device.run("key DPAD_RIGHT");
        for (int i = 0; i < 6; i++) Device.run("key DPAD_DOWN");
        Device.run("wait 800"); Device.run("key DPAD_CENTER"); Device.run("wait 300");
        assertEquals("107", playing(a)); assertTrue(live.full());
        for (String pin : new String[]{"1234", "8595"}) {
            Device.run("key DPAD_RIGHT"); Device.run("wait 1000");
            assertTrue(shows("Control parental")); assertEquals("107", playing(a));
            assertEquals(Gravity.CENTER, AtvLiveChrome.field(AtvLiveChrome.windows(a).get(0)).getGravity());
            Device.run("type " + pin); Device.run("key DPAD_DOWN"); Device.run("key DPAD_LEFT"); Device.run("key DPAD_CENTER"); Device.run("wait 300");
        }
        assertEquals("108", playing(a));
    }

    /** HLS by default, a channel whose stream fails (104) is retried once in TS, then reported; the format choice and the profile block. */
    @Test public void aFailingChannelIsRetriedOnceInTsThenReported() throws Exception {
        RokuSkin.LiveScreen live = enterLive(); Activity a = live.a;
        assertTrue(String.valueOf(RokuSkin.get(a, "content_url")).endsWith("/101.m3u8"));
        for (int i = 0; i < 3; i++) Device.run("key DPAD_DOWN");
        for (int i = 0; i < 30 && ShadowToast.getTextOfLatestToast() == null; i++) Device.run("wait 300");
        assertEquals("104", playing(a));
        assertTrue(String.valueOf(RokuSkin.get(a, "content_url")).endsWith("/104.ts"));
        assertEquals("No se pudo reproducir el canal. Puedes reintentar.", ShadowToast.getTextOfLatestToast());
        // The format follows "liveFormat" unless the channel has a direct source; a channel the profile may not see is refused.
        RokuSkin.store(a).edit().putString("liveFormat", "ts").commit();
        assertTrue(ReportLiveTransport.selectUrl(a, "x").endsWith("/104.ts"));
        RokuSkin.store(a).edit().putString("liveFormat", "hls").commit();
        assertTrue(ReportLiveTransport.selectUrl(a, "x").endsWith("/104.m3u8"));
        Object channel = RokuSkin.get(a, "selectedChannel");
        RokuSkin.store(a).edit().putStringSet("hidden-principal", new HashSet<>(Collections.singleton("live:" + RokuSkin.str(channel, "getCategory_id")))).commit();
        assertEquals("", ReportLiveTransport.selectUrl(a, "x"));
        assertEquals("Este canal no está disponible en este perfil", ShadowToast.getTextOfLatestToast());
        assertFalse(LiveSessionGuard.hasDirectSource(" 0 ")); assertFalse(LiveSessionGuard.hasDirectSource("null")); assertFalse(LiveSessionGuard.hasDirectSource(null));
        assertTrue(LiveSessionGuard.hasDirectSource("http://origen/104.ts"));
    }

    static JSONObject listing(Object... pairs) throws Exception { JSONObject o = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); return o; }

    static LiveEpg.Event event(long begins, long ends) { LiveEpg.Event e = new LiveEpg.Event(); e.begins = begins; e.ends = ends; e.title = ""; return e; }

    /** EPG titles come Base64-encoded; times in seconds, milliseconds or as a date text; the programme on now skips day-long spans. */
    @Test public void epgParsingAndTimes() throws Exception {
        assertEquals("Café con Noticias", LiveEpg.decode(Base64.encodeToString("Café con Noticias".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        assertEquals("Noticias de hoy", LiveEpg.decode("Noticias de hoy"));
        assertEquals(1_700_000_000_000L, LiveEpg.timestamp(listing("start_timestamp", 1_700_000_000L), "start_timestamp", "start"));
        assertEquals(1_700_000_000_000L, LiveEpg.timestamp(listing("start_timestamp", 1_700_000_000_000L), "start_timestamp", "start"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 18:30:00").getTime(), LiveEpg.timestamp(listing("start", "2026-12-16 18:30:00"), "start_timestamp", "start"));
        assertEquals(0, LiveEpg.timestamp(listing("start", "pronto"), "start_timestamp", "start"));
        long now = System.currentTimeMillis();
        LiveEpg.Event day = event(now - 3_600_000L, now + 86_400_000L), show = event(now - 600_000L, now + 600_000L), next = event(now + 600_000L, now + 1_200_000L);
        next.title = "Después";
        assertSame(show, LiveEpg.now(Arrays.asList(day, show, next)));
        assertEquals("Después", LiveEpg.nextTitle(Arrays.asList(day, show, next), show));
        assertNull(LiveEpg.now(Collections.singletonList(day)));
    }

    /** A cached schedule is served for 5 minutes; an older one is served while it reloads, and kept when the reload fails; past 200 entries the cache starts over. */
    @Test public void epgCacheBounds() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String key = LiveEpg.key(a, "555");
        List<LiveEpg.Event> fresh = new ArrayList<>(Collections.singletonList(event(1, 2)));
        LiveEpg.cache.put(key, new LiveEpg.Entry(fresh));
        assertSame(fresh, LiveEpg.get(a, "555", () -> {}));
        assertFalse(LiveEpg.pending.contains(key));
        for (int i = 0; i < 201; i++) LiveEpg.cache.put("other:" + i, new LiveEpg.Entry(fresh));
        LiveEpg.Entry stale = LiveEpg.cache.get(key); stale.time -= 300_001L;
        assertSame(fresh, LiveEpg.get(a, "555", () -> {}));
        for (int i = 0; i < 50 && LiveEpg.cache.get(key) == stale; i++) Thread.sleep(100);
        // The reload fails (this activity has no provider): the older schedule stays.
        assertSame(fresh, LiveEpg.cache.get(key).events);
        assertTrue(LiveEpg.cache.size() < 10);
        assertEquals(Collections.emptyList(), LiveEpg.get(a, "", () -> {}));
    }

    /** Each channel session may fall back from HLS to TS once, only while current. */
    @Test public void theTsFallbackIsGrantedOncePerSession() {
        LiveSessionGuard guard = new LiveSessionGuard();
        int token = guard.begin("104", "hls", false);
        assertTrue(guard.tryTsFallback(token)); assertFalse(guard.tryTsFallback(token));
        int retry = guard.begin("104", "ts", true);
        assertFalse(guard.tryTsFallback(retry));
        int other = guard.begin("105", "hls", false);
        assertFalse(guard.tryTsFallback(token)); guard.cancel(); assertFalse(guard.tryTsFallback(other));
        assertTrue(guard.tryTsFallback(guard.begin("105", "hls", false)));
    }
}

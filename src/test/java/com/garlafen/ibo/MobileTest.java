package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.Device;

/** The mobile and portrait layouts on a phone, from the start, and the rules under them. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.PHONE, shadows = {Device.Task.class, Device.Remote.class})
public class MobileTest {
    @After public void end() { Device.end(); }

    static boolean shows(String text) { for (String line : Device.texts()) if (line.contains(text)) return true; return false; }

    static void home() throws Exception {
        Device.boot(true); Device.run("wait 1000");
        Device.run("tap Móvil"); Device.run("wait 1000");
        Device.run("tap Principal"); Device.run("wait 1500");
    }

    /** On a phone: device choice, profiles, home, search, a settings panel, a movie played with the turn to full screen, Back leaving it first, and the floating video. */
    @Test public void phoneFromTheStart() throws Exception {
        home();
        assertTrue(MobileSkin.enabled(Device.top()));
        assertTrue(shows("Películas populares"));
        // A category pill keeps its titles: Drama holds 3 of the 11 films.
        Device.run("tap Películas"); Device.run("wait 1000"); Device.run("tap Drama"); Device.run("wait 500");
        assertTrue(shows("3 títulos"));
        Device.run("tap Buscar"); Device.run("wait 500"); Device.run("tap Películas, series o canales");
        Device.run("type Faro"); Device.run("wait 1000");
        assertTrue(shows("1 resultados"));
        Device.run("tap Ajustes"); Device.run("wait 500");
        assertTrue(shows("Configuración")); assertTrue(shows("Control parental"));
        Device.run("tap Inicio"); Device.run("wait 1000");
        Device.run("tap El Último Faro"); Device.run("wait 1000");
        assertTrue(shows("También te puede interesar"));
        Device.run("tap Ver ahora"); Device.run("wait 500");
        Activity player = Device.top();
        assertEquals("MoviePlayerActivity", player.getClass().getSimpleName());
        Device.run("tap Pantalla completa");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        Device.run("key BACK");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(player, Device.top());
        shadowOf(player.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Device.run("tap Pantalla pequeña");
        assertTrue(PlaybackRotation.keepFloating(player));
    }

    /** On a phone, live TV: the portrait live view restyles the host rows, full screen turns to landscape and Back turns back. */
    @Test public void portraitLiveAndFullScreen() throws Exception {
        home();
        Device.run("tap TV en vivo"); Device.run("wait 1000");
        Device.run("tap Todos los canales"); Device.run("wait 1000");
        Activity live = Device.top();
        assertNotNull(RokuSkin.liveScreens.get(live));
        assertTrue(shows("Buscar canal")); assertTrue(shows("Economía TV"));
        // A channel change shows its schedule once it has loaded.
        Device.run("tap Economía TV"); Device.run("wait 1500");
        assertTrue(shows(SearchTest.nowOn("102").split("\n")[0]));
        Device.run("tap ⛶"); Device.run("wait 300");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        assertTrue(RokuSkin.liveScreens.get(live).full());
        Device.run("key BACK"); Device.run("wait 300");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
        assertFalse(RokuSkin.liveScreens.get(live).full());
        assertTrue(shows("Buscar canal"));
    }

    /** The layout follows atv_device "layout" (tv, mobile, auto by UI mode) and only under the original skin. */
    @Test public void layoutChoice() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(MobileSkin.enabled(a));
        a.getSharedPreferences("atv_device", 0).edit().putString("layout", "tv").commit();
        assertFalse(MobileSkin.enabled(a));
        a.getSharedPreferences("atv_device", 0).edit().putString("layout", "mobile").commit();
        assertTrue(MobileSkin.enabled(a));
        RokuSkin.store(a).edit().putString("interfaceSkin", "4k").commit();
        assertFalse(MobileSkin.enabled(a));
    }

    @Test @Config(qualifiers = Device.TV) public void automaticLayoutOnTvIsNotMobile() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(MobileSkin.enabled(a));
    }

    /** A full screen request is kept for the activity class and task, so a recreated player turns the same way; leaving drops it. */
    @Test public void orientationRequestsOutliveRecreation() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackRotation.request(a, true);
        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PlaybackRotation.isFullscreenRequested(again));
        a.getSharedPreferences("atv_device", 0).edit().putString("layout", "mobile").commit();
        PortraitMobile.orient(again);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, again.getRequestedOrientation());
        PlaybackRotation.request(a, false);
        assertFalse(PlaybackRotation.isFullscreenRequested(again));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(PlaybackRotation.keepFloating(a));
    }
}

/*
 * Robolectric tests of the side menu's footer. The end-to-end tests boot the stub device with or
 * without a location and open the home as Principal. They read the footer's texts, its focus and
 * its TextClock. The unit tests call AtvSidebarProfile's expiry parsing and wording and
 * AtvSidebarWeather's forecast choice and refresh timing directly. Weather state lives in the
 * atv_sidebar_weather preferences, which tests write to plant a forecast or a fetch time, and in
 * static fields that are reset before each test.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextClock;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.Device;

/** The side menu's footer with the account state, expiry, clock and the weather. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class SidebarTest {
    // An hour and a day in milliseconds, for building times relative to now.
    static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    @Before public void freshWeather() throws Exception {
        // The weather keeps its back-off in statics, which outlive a test in the same sandbox.
        for (String name : new String[]{"retryAfter", "updating"}) {
            // Reset by reflection: retryAfter to 0, so no back-off is pending, and updating to
            // false, so no fetch counts as running.
            Field f = AtvSidebarWeather.class.getDeclaredField(name); f.setAccessible(true);
            f.set(null, name.equals("updating") ? false : 0L);
        }
    }

    @After public void end() { Device.end(); }

    // location says whether the device grants a location; the three-second wait lets the home and
    // its footer, weather included, settle.
    static Activity home(boolean location) throws Exception {
        Device.boot(true, location);
        Device.run("tap Principal");
        Device.run("wait 3000");
        return Device.top();
    }

    // The weather's stored state: the requested flag, the fetched time and the forecast JSON.
    static SharedPreferences weather(Context c) { return c.getSharedPreferences("atv_sidebar_weather", Context.MODE_PRIVATE); }

    @Test public void homeMenuEndsInTheProfileFooterWithStateExpiryWeatherAndClock() throws Exception {
        Activity a = home(true);
        List<String> texts = Device.texts();
        assertTrue(texts.contains("Principal"));
        assertTrue(texts.contains("Servicio activo"));
        // The provider's account runs 45 days from now.
        String expiry = new java.text.SimpleDateFormat("d MMM yyyy", new Locale("es", "MX")).format(new java.util.Date(System.currentTimeMillis() + 45 * DAY));
        assertTrue(texts + "", texts.contains(expiry));
        // A weather symbol, a space, whole degrees (possibly negative) and °C.
        assertTrue(texts + "", texts.stream().anyMatch(t -> t.matches("[☀☾⛅☁☂❄⚡] -?\\d+ °C")));
        // Down from the last menu entry moves into the footer.
        for (int i = 0; i < 8; i++) Device.run("key DPAD_DOWN");
        assertEquals("Principal", Device.focused());
        // The clock follows the app's 12/24 h setting at the next refresh.
        RokuSkin.store(a).edit().putBoolean("clock24", true).commit();
        // Idling past a minute lets the footer's refresh apply clock24 to the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextClock clock = find(a.getWindow().getDecorView(), TextClock.class);
        // Both formats become 24 h, so the clock reads the same whatever the system setting is.
        assertEquals("HH:mm", clock.getFormat24Hour().toString());
        assertEquals("HH:mm", clock.getFormat12Hour().toString());
    }

    @SuppressWarnings("unchecked")
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void withoutLocationTheWeatherAsksOnceAndShowsClimaDash() throws Exception {
        Activity a = home(false);
        // Without a location the footer shows Clima —, the permission has been asked for and
        // nothing has been fetched.
        assertTrue(Device.texts().contains("Clima —"));
        assertTrue(weather(a).getBoolean("requested", false));
        assertEquals(0L, weather(a).getLong("fetched", 0));
        // A denial is not asked again.
        int asked = shadowOf(a).getLastRequestedPermission().requestCode;
        // The permission request went out with request code 7804.
        assertEquals(7804, asked);
        Object last = shadowOf(a).getLastRequestedPermission();
        AtvSidebarWeather.askOnce(a);
        // Identity check: a second askOnce after the first one makes no new request.
        assertTrue(last == shadowOf(a).getLastRequestedPermission());
    }

    @Test public void expiryWordingFollowsStatusAndLocalCalendarDays() {
        // A fixed local noon makes the midnight arithmetic below exact.
        Calendar noon = Calendar.getInstance(); noon.set(2026, Calendar.MARCH, 10, 12, 0, 0); noon.set(Calendar.MILLISECOND, 0);
        long now = noon.getTimeInMillis();
        // A banned or disabled status wins over any expiry; an active status past its time, or an
        // expired status, reads vencido; an empty status with no time reads unavailable.
        assertEquals("Servicio suspendido", AtvSidebarProfile.accountState("banned", now + 30 * DAY, false, now).label);
        assertEquals("Servicio suspendido", AtvSidebarProfile.accountState("disabled", now - DAY, false, now).label);
        assertEquals("Servicio vencido", AtvSidebarProfile.accountState("active", now - 1, false, now).label);
        assertEquals("Servicio vencido", AtvSidebarProfile.accountState("expired", 0, false, now).label);
        assertEquals("Vigencia no disponible", AtvSidebarProfile.accountState("", 0, false, now).label);
        // The no-expiration flag gives an active label and Sin vencimiento in place of a date.
        assertEquals("Servicio activo", AtvSidebarProfile.accountState("active", 0, true, now).label);
        assertEquals("Sin vencimiento", AtvSidebarProfile.accountState("active", 0, true, now).date);
        // Days count local midnights: tonight 23:59 is today, tomorrow 00:00 is one day.
        assertEquals("Vence hoy", AtvSidebarProfile.accountState("active", now + 12 * HOUR - 1, false, now).label);
        assertEquals("Vence en 1 día", AtvSidebarProfile.accountState("active", now + 12 * HOUR, false, now).label);
        assertEquals("Vence en 2 días", AtvSidebarProfile.accountState("active", now + 2 * DAY, false, now).label);
        assertEquals("Vence en 3 días", AtvSidebarProfile.accountState("active", now + 3 * DAY, false, now).label);
        // From four days on the label goes back to Servicio activo; only up to three days is
        // counted down.
        assertEquals("Servicio activo", AtvSidebarProfile.accountState("active", now + 4 * DAY, false, now).label);
        // Dots are removed because the short month can carry one, depending on the locale data.
        assertEquals("10 mar 2026", AtvSidebarProfile.accountState("active", now + HOUR, false, now).date.replace(".", ""));
    }

    @Test public void expiryIsReadFromSecondsMillisecondsAndDateForms() throws Exception {
        // Ten digits are taken as seconds and multiplied by 1000, thirteen as milliseconds; zero,
        // and text that isn't a time, give 0.
        assertEquals(1_700_000_000_000L, AtvSidebarProfile.expiryTime("1700000000"));
        assertEquals(1_700_000_000_000L, AtvSidebarProfile.expiryTime("1700000000000"));
        assertEquals(0L, AtvSidebarProfile.expiryTime("0"));
        assertEquals(0L, AtvSidebarProfile.expiryTime("pronto"));
        // Midnight at the start of the following local day.
        Calendar day = Calendar.getInstance(); day.clear(); day.set(2026, Calendar.MARCH, 11);
        // A bare date holds through the end of that local day, in either order.
        assertEquals(day.getTimeInMillis() - 1, AtvSidebarProfile.expiryTime("2026-03-10"));
        assertEquals(day.getTimeInMillis() - 1, AtvSidebarProfile.expiryTime("10/03/2026"));
        Calendar local = Calendar.getInstance(); local.clear(); local.set(2026, Calendar.MARCH, 10, 8, 30, 0);
        // A date and time with no zone is read as local time.
        assertEquals(local.getTimeInMillis(), AtvSidebarProfile.expiryTime("2026-03-10 08:30:00"));
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")); utc.clear(); utc.set(2026, Calendar.MARCH, 10, 8, 30, 0);
        // Z means UTC; +05:30 is five and a half hours ahead of UTC, so the instant is that much
        // earlier.
        assertEquals(utc.getTimeInMillis(), AtvSidebarProfile.expiryTime("2026-03-10T08:30:00Z"));
        assertEquals(utc.getTimeInMillis() - 5 * HOUR - 30 * 60_000L, AtvSidebarProfile.expiryTime("2026-03-10T08:30:00+05:30"));
        // A true flag means no expiration only when no value is given; "Unlimited" means none even
        // with the flag false, and a numeric value overrides a true flag.
        assertTrue(AtvSidebarProfile.noExpiration(true, null));
        assertFalse(AtvSidebarProfile.noExpiration(false, null));
        assertTrue(AtvSidebarProfile.noExpiration(false, "Unlimited"));
        assertFalse(AtvSidebarProfile.noExpiration(true, "1700000000"));
    }

    // One forecast step: start time in ms, whole degrees and a symbol code.
    static JSONObject step(long time, int degrees, String symbol) throws Exception {
        return new JSONObject().put("time", time).put("degrees", degrees).put("symbol", symbol);
    }

    @Test public void theShownForecastIsTheLatestStartedStepOfDataUnderSixHoursOld() throws Exception {
        Context c = Device.boot(false, true);
        long now = System.currentTimeMillis();
        JSONArray forecast = new JSONArray().put(step(now - 2 * HOUR, 15, "rain")).put(step(now - HOUR, 17, "clearsky_day"))
                .put(step(now + HOUR, 19, "clearsky_night"));
        // Fetched five hours ago, inside the six-hour limit, with steps two hours and one hour
        // back and one hour ahead.
        weather(c).edit().putLong("fetched", now - 5 * HOUR).putString("forecast", forecast.toString()).commit();
        // The latest step already started, one hour back, is chosen over both the older step and
        // the future one.
        assertEquals("☀ 17 °C", AtvSidebarWeather.current(c));
        // Every step still ahead: the first one.
        weather(c).edit().putString("forecast", new JSONArray().put(step(now + HOUR, 9, "partlycloudy_day")).put(step(now + 2 * HOUR, 8, "snow")).toString()).commit();
        // When every step is still ahead, the first one is shown.
        assertEquals("⛅ 9 °C", AtvSidebarWeather.current(c));
        // Over six hours old, or stamped ahead of the clock: nothing, which the footer shows as "Clima —".
        weather(c).edit().putLong("fetched", now - 6 * HOUR - 1000).commit();
        // Data over six hours old, or fetched in the future, gives an empty string.
        assertEquals("", AtvSidebarWeather.current(c));
        weather(c).edit().putLong("fetched", now + HOUR).commit();
        assertEquals("", AtvSidebarWeather.current(c));
    }

    @Test public void theForecastIsFetchedAgainAfterThreeHoursAndAFailureWaitsFiveMinutes() throws Exception {
        Activity a = Device.boot(false, true);
        long now = System.currentTimeMillis();
        Runnable none = () -> { };
        // A minute short of three hours is not due, so the fetch time stays as it was.
        weather(a).edit().putLong("fetched", now - 3 * HOUR + 60_000L).commit();
        AtvSidebarWeather.refresh(a, none);
        Device.run("wait 500");
        assertEquals(now - 3 * HOUR + 60_000L, weather(a).getLong("fetched", 0));
        // With the location provider off, the attempt fails and the next waits five minutes.
        weather(a).edit().putLong("fetched", now - 3 * HOUR).commit();
        LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AtvSidebarWeather.refresh(a, none);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With the provider back on, a refresh right away is still held back by the back-off and
        // leaves fetched alone.
        AtvSidebarWeather.refresh(a, none);
        Device.run("wait 500");
        assertEquals(now - 3 * HOUR, weather(a).getLong("fetched", 0));
        // After five minutes on the shadow clock a refresh runs, and the loop polls up to four
        // seconds for fetched to change.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        AtvSidebarWeather.refresh(a, none);
        for (int i = 0; i < 40 && weather(a).getLong("fetched", 0) == now - 3 * HOUR; i++) Device.run("wait 100");
        assertNotEquals(now - 3 * HOUR, weather(a).getLong("fetched", 0));
    }
}

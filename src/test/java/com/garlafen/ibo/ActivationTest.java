/*
 * Runs the device activation screen under Robolectric on a TV configuration and checks three
 * things. A fresh start without a login lands on MacLoginActivity, and nothing gets past it while
 * the panel reports activation as unconfigured. RokuSkin.prepareLoginIdentity picks the device id
 * from a fixed chain of sources and derives the MAC from it. The login countdown shows the time
 * left and retires the code at zero. Each test boots through Device, and the @After hook tears
 * that state down.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.provider.Settings;
import com.flextv.livestore.helper.PreferenceHelper;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.Device;

/** The device activation, a licence check that the unconfigured panel keeps closed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class ActivationTest {
    // Device.end resets the shared harness after each test, so the next boot does not see this
    // test's activities or stored state.
    @After public void end() { Device.end(); }

    @Test public void thePlainStartShowsTheActivationAndNothingPassesIt() throws Exception {
        // false boots without a stored login, so the activation screen is the first activity on
        // top.
        Activity a = Device.boot(false);
        assertTrue(a instanceof MacLoginActivity);
        // The unconfigured panel hands out no code for this request, which the placeholder
        // assertion below relies on.
        Device.run("tap Generar nuevo código");
        Device.run("wait 1000");
        List<String> texts = Device.texts();
        assertTrue(texts + "", texts.contains("Activa tu dispositivo"));
        // No code: the placeholder stays, and manual login stays hidden.
        assertTrue(texts.contains("--------"));
        assertTrue(texts.contains("Activación Android pendiente de configurar en el panel."));
        assertTrue(!texts.contains("Entrar con usuario y contraseña"));
        // ownsLogin being true means the skin drives this screen, which is why the direct
        // loginUser and check calls below are expected to change nothing.
        assertTrue(RokuSkin.ownsLogin(a));
        // The panel refuses the account link, and the login activity's own steps do nothing while the skin holds it.
        assertEquals("not_configured", new JSONObject(PanelManual.post("submit_url", new JSONObject().put("mac", RokuSkin.get(a, "mac")).toString(), false)).getString("status"));
        ((MacLoginActivity) a).loginUser();
        ((MacLoginActivity) a).check(true);
        // The wait lets any delayed step those calls posted run; the same activity still on top
        // and no saved login model show that nothing got through.
        Device.run("wait 1000");
        assertSame(a, Device.top());
        assertNull(new PreferenceHelper(a).getSharedPreferenceLoginModel());
    }

    // Each pass clears or sets the inputs so that the next source is the one under test: an
    // existing deviceId field, then ANDROID_ID, then the stored "atv20m-device" value, then a new
    // random 16-hex-digit id that is written back to the store.
    @Test public void theDeviceIdComesFromTheFieldThenAndroidIdThenTheStoreThenANewStoredOneAndTheMacPairsIt() throws Exception {
        Activity a = Device.boot(false);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        RokuSkin.set(a, "deviceId", "kept");
        RokuSkin.prepareLoginIdentity(a);
        assertEquals("kept", RokuSkin.get(a, "deviceId"));
        RokuSkin.set(a, "deviceId", null);
        RokuSkin.prepareLoginIdentity(a);
        assertEquals("a1b2c3d4e5f60718", RokuSkin.get(a, "deviceId"));
        // The MAC is the 16-digit id uppercased and split into eight pairs, so "a1b2c3d4e5f60718"
        // becomes "A1:B2:C3:D4:E5:F6:07:18".
        assertEquals("A1:B2:C3:D4:E5:F6:07:18", RokuSkin.get(a, "mac"));
        // An empty ANDROID_ID counts as missing, as does the empty deviceId set below, so the
        // stored value is what gets reached.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        RokuSkin.store(a).edit().putString("atv20m-device", "00112233aabbccdd").commit();
        RokuSkin.set(a, "deviceId", "");
        RokuSkin.prepareLoginIdentity(a);
        assertEquals("00112233aabbccdd", RokuSkin.get(a, "deviceId"));
        RokuSkin.store(a).edit().remove("atv20m-device").commit();
        RokuSkin.set(a, "deviceId", "");
        RokuSkin.prepareLoginIdentity(a);
        String id = (String) RokuSkin.get(a, "deviceId");
        // The generated id is random, so only its shape is checked; the next assertion confirms it
        // was saved.
        assertTrue(id, id.matches("[0-9a-f]{16}"));
        assertEquals(id, RokuSkin.store(a).getString("atv20m-device", ""));
        assertTrue(((String) RokuSkin.get(a, "mac")).matches("([0-9A-F]{2}:){7}[0-9A-F]{2}"));
    }

    @Test public void theCountdownShowsTheTimeLeftAndEndsTheCodeAtZero() throws Exception {
        Activity a = Device.boot(false);
        RokuSkin.Login login = RokuSkin.logins.get(a);
        int token = login.serial;
        // 754_500 ms left is 754.5 s, which shows as 12:34 (12 × 60 + 34 = 754); the half second
        // does not carry it to 12:35.
        login.deadline = SystemClock.elapsedRealtime() + 754_500L;
        // tick takes the serial it was scheduled with, and passing the current serial makes it act
        // as a live tick.
        login.tick(token);
        assertEquals("Tu código expira en 15 minutos · 12:34", login.expiry.getText().toString());
        // A deadline equal to now leaves zero time, which is the expiry case.
        login.deadline = SystemClock.elapsedRealtime();
        login.tick(token);
        assertTrue(login.expiry.getText().toString().endsWith(" · 00:00"));
        assertEquals("El código ha vencido. Genera uno nuevo.", login.status.getText().toString());
        // The expired code's serial is gone, so its countdown and polls stop.
        assertEquals(token + 1, login.serial);
    }
}

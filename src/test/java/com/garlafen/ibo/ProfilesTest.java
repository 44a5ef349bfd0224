/*
 * Exercises the profile chooser with scripted taps and typing, reading results back from the JSON
 * array stored under "profiles" in RokuSkin.store. profile finds a stored entry by name, field
 * searches a dialog's views for the EditText with a given hint, and save fills the latest dialog's
 * name and PIN, taps Guardar and returns the last visible text, where a toast appears as "[toast]
 * …". The tests cover PIN checks and per-profile hashing, form limits, editing at the limit,
 * logging out and the phone's one-time device-type choice.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.flextv.livestore.helper.PreferenceHelper;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.Device;

/** Choosing, creating and editing profiles, their PINs, and logging out, with DeviceChoice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class ProfilesTest {
    @After public void end() { Device.end(); }

    static JSONObject profile(Activity a, String name) throws Exception {
        // A missing key reads as an empty array, so the lookup then returns null.
        JSONArray list = new JSONArray(RokuSkin.store(a).getString("profiles", "[]"));
        for (int i = 0; i < list.length(); i++) if (name.equals(list.getJSONObject(i).getString("name"))) return list.getJSONObject(i);
        return null;
    }

    /** The field of the open dialog that shows this hint. */
    static EditText field(View v, String hint) {
        // Matches only an exact hint text.
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        // Depth-first, children in order; the first match wins and null means no descendant has
        // that hint.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText f = field(((ViewGroup) v).getChildAt(i), hint); if (f != null) return f; }
        return null;
    }

    /** Fills the open profile form and saves it; returns the toast, if one shows. */
    static String save(String name, String pin) throws Exception {
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        field(form, "Nombre").setText(name);
        field(form, "Nuevo PIN de cuatro dígitos").setText(pin);
        Device.run("tap Guardar");
        List<String> texts = Device.texts();
        // The last text is the toast if one showed, otherwise whatever the screen ends with, which
        // callers that only save ignore.
        return texts.get(texts.size() - 1);
    }

    @Test public void aProfileWithAPinOpensHomeInItsColourOnlyWithItsPinAndShowsAgainAfterTheBackground() throws Exception {
        Activity a = Device.boot(true);
        assertTrue(Device.texts().contains("¿Quién está viendo?"));
        Device.run("tap Añadir perfil");
        Device.run("tap Nombre");
        Device.run("type Niños");
        // DPAD_DOWN moves from the name field to the PIN field before the PIN is typed.
        Device.run("key DPAD_DOWN");
        Device.run("type 1234");
        Device.run("tap Color · Rojo");
        Device.run("tap Azul");
        Device.run("tap Guardar");
        // The id is read now so the stored "profile" key can be compared after each attempt.
        String id = profile(a, "Niños").getString("id");
        Device.run("tap Niños");
        // A wrong PIN shows the toast, keeps the chooser and does not select the profile.
        Device.run("type 0000");
        Device.run("tap Entrar");
        List<String> texts = Device.texts();
        assertTrue(texts.contains("[toast] PIN incorrecto"));
        assertTrue(texts.contains("¿Quién está viendo?"));
        assertNotEquals(id, RokuSkin.store(a).getString("profile", ""));
        Device.run("tap Niños");
        Device.run("type 1234");
        Device.run("tap Entrar");
        Device.run("wait 2000");
        assertTrue(Device.texts().contains("LO MÁS VISTO"));
        assertEquals(id, RokuSkin.store(a).getString("profile", ""));
        // Choosing Azul in the form stores "blue" as the interface colour once the profile opens.
        assertEquals("blue", RokuSkin.store(a).getString("interfaceColor", ""));
        assertEquals(RokuSkin.THEME_ACCENTS[2], RokuSkin.RED);
        // After two seconds in the background the chooser shows again, so a PIN profile has to be
        // entered again.
        Device.run("background 2000");
        Device.run("wait 2000");
        assertTrue(Device.texts() + "", Device.texts().contains("¿Quién está viendo?"));
    }

    @Test public void theFormTakesANameOf1To24AndAnEmptyOr4DigitPinAndAtMostFourProfiles() throws Exception {
        Activity a = Device.boot(true);
        String refused = "[toast] Usa un nombre de hasta 24 caracteres y un PIN de cuatro dígitos.";
        Device.run("tap Añadir perfil");
        // An all-space name trims to empty, 25 characters is one too many, and PINs of two digits
        // or with a letter fail; each refusal shows the same toast.
        assertEquals(refused, save("  ", ""));
        assertEquals(refused, save("123456789012345678901234X", ""));
        assertEquals(refused, save("Ana", "12"));
        assertEquals(refused, save("Ana", "12a4"));
        // Twenty-four characters with padding pass, and the name is stored trimmed; optString
        // reads an absent PIN as empty too.
        save(" 123456789012345678901234 ", "");
        assertTrue(profile(a, "123456789012345678901234").optString("pin").isEmpty());
        for (String name : new String[]{"Beto", "Caro"}) { Device.run("tap Añadir perfil"); save(name, ""); }
        // Three saves here reach four stored profiles, so the booted device already holds one.
        assertEquals(4, new JSONArray(RokuSkin.store(a).getString("profiles", "")).length());
        Device.run("tap Añadir perfil");
        // A fifth add is refused with a toast.
        assertTrue(Device.texts().contains("[toast] Puedes crear hasta cuatro perfiles."));
        // At the limit a profile can still be edited.
        Device.run("tap Editar perfiles");
        Device.run("tap Caro");
        save("Carolina", "");
        // Renaming at the limit keeps the count at four.
        assertEquals(4, new JSONArray(RokuSkin.store(a).getString("profiles", "")).length());
        assertTrue(Device.texts().contains("Carolina"));
    }

    @Test public void pinsAreHashedPerProfileAndEditingOrRemovingOneAsksForItFirst() throws Exception {
        Activity a = Device.boot(true);
        for (String name : new String[]{"Ana", "Beto"}) { Device.run("tap Añadir perfil"); save(name, "1234"); }
        JSONObject ana = profile(a, "Ana"), beto = profile(a, "Beto");
        // The stored PIN is RokuSkin.hash of "id:PIN", so the same 1234 stores differently for Ana
        // and Beto.
        assertEquals(RokuSkin.hash(ana.getString("id") + ":1234"), ana.getString("pin"));
        assertNotEquals(ana.getString("pin"), beto.getString("pin"));
        Device.run("tap Editar perfiles");
        Device.run("tap Ana");
        // A wrong PIN refuses the editor with a toast.
        Device.run("type 4321");
        Device.run("tap Continuar");
        assertTrue(Device.texts().contains("[toast] PIN incorrecto"));
        assertFalse(Device.texts().contains("Editar perfil"));
        Device.run("tap Editar perfiles");
        Device.run("tap Ana");
        Device.run("type 1234");
        Device.run("tap Continuar");
        assertTrue(Device.texts().contains("Editar perfil"));
        // An empty PIN field keeps the PIN.
        save("Ana", "");
        // An empty PIN field keeps the earlier hash unchanged.
        assertEquals(ana.getString("pin"), profile(a, "Ana").getString("pin"));
        // "Quitar PIN" lists both, and only the right PIN removes it from that profile alone.
        AtvProfilePin.choose(RokuSkin.screens.get(a), () -> {});
        Device.run("tap Beto");
        Device.run("type 1111");
        // The wrong PIN 1111 leaves Beto's "pin" key in place.
        Device.run("tap Quitar PIN");
        assertTrue(profile(a, "Beto").has("pin"));
        Device.run("type 1234");
        Device.run("tap Quitar PIN");
        assertFalse(profile(a, "Beto").has("pin"));
        // The right PIN removes only Beto's key.
        assertTrue(profile(a, "Ana").has("pin"));
    }

    @Test public void logOutAsksFirstThenClearsTheLoginAndShowsTheActivation() throws Exception {
        Activity a = Device.boot(true);
        Device.run("tap Cerrar sesión");
        // Cancelar keeps the login and the chooser.
        Device.run("tap Cancelar");
        assertTrue(Device.texts().contains("¿Quién está viendo?"));
        Device.run("tap Cerrar sesión");
        Device.run("key DPAD_DOWN");
        // Down then OK confirms the logout, which opens MacLoginActivity with the stored login
        // model cleared.
        Device.run("key DPAD_CENTER");
        Device.run("wait 500");
        assertTrue(Device.top() instanceof MacLoginActivity);
        assertTrue(Device.texts().contains("Activa tu dispositivo"));
        assertNull(new PreferenceHelper(a).getSharedPreferenceLoginModel());
        assertTrue(RokuSkin.ownsLogin(Device.top()));
    }

    @Test @Config(qualifiers = Device.PHONE) public void aPhoneAsksForTheDeviceTypeOnceAndKeepsTheChoice() throws Exception {
        Activity a = Device.boot(true);
        assertTrue(Device.texts() + "", Device.texts().contains("¿Cómo usarás ATV en este equipo?"));
        Device.run("tap Móvil Pantalla táctil");
        // The choice goes to the "atv_device" preferences under "layout".
        assertEquals("mobile", a.getSharedPreferences("atv_device", Activity.MODE_PRIVATE).getString("layout", ""));
        assertTrue(Device.texts().contains("+ Añadir perfil"));
        // Opening the chooser again does not repeat the device-type question.
        RokuSkin.screens.get(a).profiles();
        assertFalse(Device.texts().contains("¿Cómo usarás ATV en este equipo?"));
    }
}

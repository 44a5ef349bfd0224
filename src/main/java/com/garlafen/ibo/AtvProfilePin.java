package com.garlafen.ibo;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Quitar PIN": removes a profile's entry PIN once its current PIN is given. PINs are stored per
 * profile as hash(id + ":" + pin), as ProfileEditor writes them and selectProfile checks them.
 */
final class AtvProfilePin {
    /** Profiles that have a PIN, in list order. Non-object entries are skipped. */
    static List<JSONObject> locked(RokuSkin.Screen screen) {
        List<JSONObject> locked = new ArrayList<>(); JSONArray profiles = screen.profileList();
        for (int i = 0; i < profiles.length(); i++) { JSONObject p = profiles.optJSONObject(i); if (p != null && !p.optString("pin").isEmpty()) locked.add(p); }
        return locked;
    }

    static boolean available(RokuSkin.Screen screen) { return !locked(screen).isEmpty(); }

    /**
     * The row goes on the "Perfiles" settings page only while some profile has a PIN. After a
     * removal the page is rebuilt, so the row disappears with the last PIN.
     */
    static void addAction(final ZenbuSettings.Page page, final RokuSkin.Screen screen) {
        List<JSONObject> locked = locked(screen); if (locked.isEmpty()) return;
        StringBuilder names = new StringBuilder(); for (JSONObject p : locked) names.append(names.length() == 0 ? "" : ", ").append(p.optString("name"));
        page.section("PIN de los perfiles", "Para quitar el PIN de un perfil se pide el PIN actual.");
        page.row("profile-pin:remove", "Quitar PIN", "Con PIN: " + names, false, () -> choose(screen, page::refresh));
    }

    /**
     * With one protected profile its PIN is asked at once; with several a list picks the profile
     * first. done runs only after a PIN was removed.
     */
    static void choose(final RokuSkin.Screen screen, final Runnable done) {
        final Activity a = screen.a; List<JSONObject> locked = locked(screen);
        if (locked.isEmpty()) { RokuSkin.toast(a, "Ningún perfil tiene PIN."); return; }
        if (locked.size() == 1) { confirm(screen, locked.get(0), done); return; }
        final float s = ProfileEditor.scale(a); LinearLayout p = ProfileEditor.panel(a, s); final Dialog[] holder = new Dialog[1];
        ProfileEditor.row(p, ProfileEditor.label(a, "Quitar PIN", 22, s), 37, s);
        for (final JSONObject profile : locked) ProfileEditor.row(p, ProfileEditor.action(a, profile.optString("name"), s, () -> { holder[0].dismiss(); confirm(screen, profile, done); }), 43, s);
        ProfileEditor.row(p, ProfileEditor.action(a, "Cancelar", s, () -> holder[0].dismiss()), 34, s);
        // 52 units per profile, as in ProfileEditor.chooseProfile, up to 420.
        holder[0] = ProfileEditor.dialog(a, p, 420, Math.min(420, 115 + locked.size() * 52), s);
    }

    /**
     * A wrong PIN clears the field and keeps the dialog open. A right one drops "pin" from every
     * stored entry with that id, re-read from the store so other changes are kept.
     */
    static void confirm(final RokuSkin.Screen screen, final JSONObject profile, final Runnable done) {
        final Activity a = screen.a; final float s = ProfileEditor.scale(a); final String id = profile.optString("id"), name = profile.optString("name");
        LinearLayout p = ProfileEditor.panel(a, s); final Dialog[] holder = new Dialog[1];
        ProfileEditor.row(p, ProfileEditor.label(a, "Quitar el PIN de " + name, 22, s), 37, s);
        ProfileEditor.row(p, ProfileEditor.label(a, "PIN actual", 11, s), 18, s);
        final EditText pin = ProfileEditor.field(a, "PIN de cuatro dígitos", s); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setTypeface(RokuSkin.type(a));
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); ProfileEditor.row(p, pin, 36, s);
        LinearLayout buttons = new LinearLayout(a); int h = (int) (35 * s);
        Button remove = ProfileEditor.action(a, "Quitar PIN", s, () -> {
            if (!RokuSkin.hash(id + ":" + pin.getText().toString()).equals(profile.optString("pin"))) { pin.setText(""); pin.setError("PIN incorrecto"); pin.requestFocus(); return; }
            try {
                JSONArray list = screen.profileList();
                for (int i = 0; i < list.length(); i++) { JSONObject entry = list.optJSONObject(i); if (entry != null && id.equals(entry.optString("id"))) entry.remove("pin"); }
                RokuSkin.store(a).edit().putString("profiles", list.toString()).apply();
            } catch (Exception e) { RokuSkin.toast(a, "No se pudo quitar el PIN."); return; }
            holder[0].dismiss(); RokuSkin.toast(a, "PIN quitado de " + name); done.run();
        });
        buttons.addView(remove, new LinearLayout.LayoutParams(0, h, 1)); LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(0, h, 1); cancel.leftMargin = (int) (10 * s);
        buttons.addView(ProfileEditor.action(a, "Cancelar", s, () -> holder[0].dismiss()), cancel); p.addView(buttons);
        holder[0] = ProfileEditor.dialog(a, p, 420, 215, s); pin.requestFocus();
    }
}

/*
 * Builds scaled dialogs for picking a profile to edit and for adding or editing one, and saves
 * profiles as a JSON array under "profiles" in the app store. All sizes are given for a 960x540
 * design and multiplied by scale, and small helpers build the panel, rows, fields and buttons.
 * Each dialog reference lives in a one-element array because the button callbacks are created
 * before dialog() returns it.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dialogs for choosing, creating and editing local profiles. */
final class ProfileEditor {
    /**
     * Example: 1920x1080 gives min(2, 2) = 2, and 1280x1080 gives min(1.33, 2) = 1.33, before
     * MobilePanels adjusts the value.
     */
    static float scale(Activity a) {
        float s = Math.min(a.getResources().getDisplayMetrics().widthPixels / 960f, a.getResources().getDisplayMetrics().heightPixels / 540f);
        return MobilePanels.profileScale(a, s);
    }

    static TextView label(Activity a, String text, int size, float s) {
        // The size is in design pixels times the scale and is set as raw px, replacing whatever
        // size RokuSkin.text applied.
        TextView v = RokuSkin.text(a, text, size, RokuSkin.WHITE); v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * s); return v;
    }

    static Button action(Activity a, String text, float s, final Runnable run) {
        Button b = RokuSkin.button(a, text, new View.OnClickListener() { public void onClick(View v) { run.run(); }});
        RokuSkin.touchFocus(b);
        // Only horizontal padding is set; height comes from the row the button is placed in.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s); b.setPadding((int) (12 * s), 0, (int) (12 * s), 0); return b;
    }

    static void row(LinearLayout p, View v, int h, float s) {
        // Full width (-1), a fixed scaled height and a scaled 9 px gap below each row.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, (int) (h * s)); rp.bottomMargin = (int) (9 * s);
        p.addView(v, rp);
    }

    static Dialog dialog(Activity a, LinearLayout p, int w, int h, float s) {
        Dialog d = new Dialog(a); d.setOwnerActivity(a); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The ScrollView lets the panel scroll when the scaled window is shorter than its content;
        // the window is styled and sized after show().
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(true); scroll.addView(p); d.setContentView(scroll); d.show();
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        MobilePanels.sizeProfileWindow(d, (int) (w * s), (int) (h * s));
        // The keyboard starts hidden and the window resizes when it opens, so fields stay
        // reachable.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return d;
    }

    static LinearLayout panel(Activity a, float s) {
        LinearLayout p = new LinearLayout(a); p.setOrientation(LinearLayout.VERTICAL); p.setPadding((int) (22 * s), (int) (18 * s), (int) (22 * s), (int) (18 * s)); p.setBackground(RokuSkin.shape(RokuSkin.PANEL, RokuSkin.SOFT, 16 * s)); return p;
    }

    static EditText field(Activity a, String hint, float s) {
        EditText e = new EditText(a); e.setTypeface(RokuSkin.type(a)); e.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s); e.setTextColor(RokuSkin.WHITE); e.setHintTextColor(RokuSkin.SOFT); e.setSingleLine(true); e.setHint(hint); e.setPadding((int) (14 * s), 0, (int) (14 * s), 0); e.setBackground(RokuSkin.focus()); return e;
    }

    static void chooseProfile(final RokuSkin.Screen screen) {
        final Activity a = screen.a; final float s = scale(a); LinearLayout p = panel(a, s);
        // holder is filled at the end; the callbacks read it only when clicked, after the dialog
        // exists.
        row(p, label(a, "Editar perfiles", 22, s), 37, s); final Dialog[] holder = new Dialog[1];
        final JSONArray profiles = screen.profileList();
        for (int i = 0; i < profiles.length(); i++) {
            // Null entries in the profile list are skipped.
            final JSONObject profile = profiles.optJSONObject(i); if (profile == null) continue;
            row(p, action(a, profile.optString("name"), s, new Runnable() { public void run() { holder[0].dismiss(); screen.editProfile(profile); }}), 43, s);
        }
        row(p, action(a, "Volver", s, new Runnable() { public void run() { holder[0].dismiss(); }}), 34, s);
        // Height grows 52 per profile and is capped at 420: 3 profiles give 115 + 156 = 271, 6
        // would give 427 and are capped.
        holder[0] = dialog(a, p, 420, Math.min(420, 115 + profiles.length() * 52), s);
    }

    static void show(final RokuSkin.Screen screen, final JSONObject existing) {
        final Activity a = screen.a; final float s = scale(a); final JSONArray list = screen.profileList();
        // The four-profile limit blocks only creation; existing profiles can always be edited.
        if (existing == null && list.length() >= 4) { RokuSkin.toast(a, "Puedes crear hasta cuatro perfiles."); return; }
        LinearLayout p = panel(a, s); row(p, label(a, existing == null ? "Añadir perfil" : "Editar perfil", 24, s), 37, s);
        row(p, label(a, "Nombre del perfil", 11, s), 18, s);
        final EditText name = field(a, "Nombre", s); if (existing != null) name.setText(existing.optString("name")); row(p, name, 36, s);
        row(p, label(a, "PIN · opcional", 11, s), 18, s);
        // The PIN field always starts empty; saving with it blank keeps any stored PIN, since the
        // saved profile is a copy of existing.
        final EditText pin = field(a, "Nuevo PIN de cuatro dígitos", s); pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setTypeface(RokuSkin.type(a)); row(p, pin, 36, s);
        // Held in an array so the photo chooser can change it; stored values below 1 are raised to
        // 1.
        final int[] avatar = { existing == null ? 1 : Math.max(1, existing.optInt("avatar", 1)) };
        // The empty Runnable is replaced by the click listener set just below.
        final Button avatarButton = action(a, "Cambiar foto de perfil", s, new Runnable() { public void run() {}});
        ProfilePhotos.preview(a, avatarButton, avatar[0]);
        avatarButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ProfilePhotos.choose(a, avatar, avatarButton); }});
        row(p, avatarButton, 61, s);
        final Switch child = new Switch(a); child.setText("Perfil infantil"); child.setTypeface(RokuSkin.type(a)); child.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s); child.setTextColor(RokuSkin.WHITE); child.setThumbTintList(ColorStateList.valueOf(RokuSkin.RED)); child.setChecked(existing != null && existing.optBoolean("child", false)); row(p, child, 31, s);
        // Defaults to the app's interfaceColor, overridden by the profile's theme; an id not found
        // in THEME_IDS leaves index 0.
        final int[] theme = { 0 }; String current = RokuSkin.store(a).getString("interfaceColor", "red"); if (existing != null) current = existing.optString("theme", current);
        for (int i = 0; i < RokuSkin.THEME_IDS.length; i++) if (RokuSkin.THEME_IDS[i].equals(current)) theme[0] = i;
        final Button color = action(a, "Color · " + RokuSkin.THEME_NAMES[theme[0]], s, new Runnable() { public void run() {}});
        // Opens a nested color dialog; a choice updates theme[0] and the label, closes that dialog
        // and returns focus to this button.
        color.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            LinearLayout colors = panel(a, s); row(colors, label(a, "Color del perfil", 20, s), 36, s);
            final Dialog[] nested = new Dialog[1];
            for (int c = 0; c < RokuSkin.THEME_IDS.length; c++) {
                final int choice = c; row(colors, action(a, RokuSkin.THEME_NAMES[c], s, new Runnable() { public void run() { theme[0] = choice; color.setText("Color · " + RokuSkin.THEME_NAMES[choice]); nested[0].dismiss(); color.requestFocus(); }}), 36, s);
            }
            nested[0] = dialog(a, colors, 360, 400, s);
        }});
        row(p, color, 36, s); final Dialog[] holder = new Dialog[1];
        LinearLayout buttons = new LinearLayout(a);
        int h = (int) (35 * s); buttons.addView(action(a, "Guardar", s, new Runnable() { public void run() {
            String profileName = name.getText().toString().trim(); String rawPin = pin.getText().toString();
            // The name must be 1 to 24 characters after trimming, and the PIN empty or exactly
            // four digits; "123" or "12a4" show the toast and keep the dialog open.
            if (profileName.isEmpty() || profileName.length() > 24 || (!rawPin.isEmpty() && !rawPin.matches("[0-9]{4}"))) { RokuSkin.toast(a, "Usa un nombre de hasta 24 caracteres y un PIN de cuatro dígitos."); return; }
            try {
                // Parsing existing's text makes a copy, so existing is untouched until the list is
                // written.
                JSONObject profile = existing == null ? new JSONObject() : new JSONObject(existing.toString());
                // Existing profiles keep their id; new ones get a random UUID.
                String id = profile.optString("id", UUID.randomUUID().toString()); profile.put("id", id).put("name", profileName).put("avatar", avatar[0]).put("child", child.isChecked()).put("theme", RokuSkin.THEME_IDS[theme[0]]);
                // The PIN is stored as hash(id:pin), so the same PIN gives different values for
                // different profiles.
                if (!rawPin.isEmpty()) profile.put("pin", RokuSkin.hash(id + ":" + rawPin));
                // Every entry with a matching id is replaced in place; otherwise the profile is
                // appended.
                boolean replaced = false; for (int i = 0; i < list.length(); i++) if (id.equals(list.optJSONObject(i).optString("id"))) { list.put(i, profile); replaced = true; }
                if (!replaced) list.put(profile);
                // The child flag is also written under "child-<id>", then the dialog closes and
                // the profile screen is refreshed.
                RokuSkin.store(a).edit().putString("profiles", list.toString()).putBoolean("child-" + id, child.isChecked()).apply(); holder[0].dismiss(); screen.profiles();
            } catch (Exception ignored) { RokuSkin.toast(a, "No se pudo guardar el perfil."); }
        }}), new LinearLayout.LayoutParams(0, h, 1)); LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(0, h, 1); cancel.leftMargin = (int) (10 * s);
        buttons.addView(action(a, "Cancelar", s, new Runnable() { public void run() { holder[0].dismiss(); }}), cancel); p.addView(buttons);
        // Focus starts on the photo button rather than a text field, which agrees with keeping the
        // keyboard hidden.
        holder[0] = dialog(a, p, 530, 430, s); avatarButton.requestFocus();
    }
}

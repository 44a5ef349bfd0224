package com.garlafen.ibo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Profile photo picker of the profile form: the bundled roku/avatar-NNN.png pictures. */
final class ProfilePhotos {
    static final Pattern AVATAR = Pattern.compile("avatar-([0-9]{3})\\.png");
    static final int COLUMNS = 4;

    /** Numbers of the avatar files under assets/roku, ascending. Unreadable assets give none. */
    static List<Integer> avatars(Activity a) {
        List<Integer> numbers = new ArrayList<>();
        try { for (String name : a.getAssets().list("roku")) { Matcher m = AVATAR.matcher(name); if (m.matches() && Integer.parseInt(m.group(1)) > 0) numbers.add(Integer.parseInt(m.group(1))); } } catch (Exception ignored) {}
        Collections.sort(numbers); return numbers;
    }

    /** Same file name rule as the profile cards: 7 gives avatar-007.png. Null when missing. */
    static Drawable picture(Activity a, int avatar) {
        try (InputStream in = a.getAssets().open(String.format(Locale.ROOT, "roku/avatar-%03d.png", avatar))) { return Drawable.createFromStream(in, null); } catch (Exception ignored) { return null; }
    }

    /**
     * Shows the chosen picture at the start of the button, 40 units square, and names it for
     * accessibility. The button keeps its text.
     */
    static void preview(Activity a, Button button, int avatar) {
        float s = ProfileEditor.scale(a); Drawable face = picture(a, avatar);
        if (face != null) face.setBounds(0, 0, (int) (40 * s), (int) (40 * s));
        button.setCompoundDrawables(face, null, null, null); button.setCompoundDrawablePadding((int) (12 * s));
        button.setContentDescription("Foto de perfil " + avatar);
    }

    /**
     * Four pictures a row; the current one is outlined in the accent. A choice writes avatar[0],
     * refreshes the button's picture and gives focus back to it.
     */
    static void choose(final Activity a, final int[] avatar, final Button button) {
        List<Integer> numbers = avatars(a);
        if (numbers.isEmpty()) { RokuSkin.toast(a, "No hay fotos de perfil disponibles."); return; }
        final float s = ProfileEditor.scale(a); LinearLayout p = ProfileEditor.panel(a, s); final Dialog[] holder = new Dialog[1];
        ProfileEditor.row(p, ProfileEditor.label(a, "Foto de perfil", 22, s), 37, s);
        LinearLayout line = null; FrameLayout current = null;
        for (int i = 0; i < numbers.size(); i++) {
            if (i % COLUMNS == 0) { line = new LinearLayout(a); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, (int) (76 * s)); lp.bottomMargin = (int) (9 * s); p.addView(line, lp); }
            final int number = numbers.get(i);
            FrameLayout tile = new FrameLayout(a); tile.setFocusable(true); tile.setClickable(true); RokuSkin.touchFocus(tile); tile.setSelected(number == avatar[0]);
            tile.setPadding((int) (6 * s), (int) (6 * s), (int) (6 * s), (int) (6 * s)); tile.setContentDescription("Foto de perfil " + number);
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused}, RokuSkin.shape(RokuSkin.THEME_SELECTED, RokuSkin.WHITE, 1000 * s));
            state.addState(new int[]{android.R.attr.state_selected}, RokuSkin.shape(RokuSkin.PANEL, RokuSkin.RED, 1000 * s));
            state.addState(new int[0], RokuSkin.shape(RokuSkin.PANEL, 0, 1000 * s)); tile.setBackground(state);
            ImageView face = new ImageView(a); face.setImageDrawable(picture(a, number)); face.setScaleType(ImageView.ScaleType.FIT_CENTER); tile.addView(face, new FrameLayout.LayoutParams(-1, -1));
            tile.setOnClickListener(v -> { avatar[0] = number; preview(a, button, number); holder[0].dismiss(); button.requestFocus(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (76 * s), (int) (76 * s)); lp.rightMargin = (int) (14 * s); line.addView(tile, lp);
            if (number == avatar[0]) current = tile;
        }
        ProfileEditor.row(p, ProfileEditor.action(a, "Cancelar", s, () -> holder[0].dismiss()), 34, s);
        int rows = (numbers.size() + COLUMNS - 1) / COLUMNS;
        // 85 units per row of pictures, e.g. 8 pictures give 2 rows and 285 units in all.
        holder[0] = ProfileEditor.dialog(a, p, 420, Math.min(460, 115 + rows * 85), s);
        if (current != null) current.requestFocus();
    }
}

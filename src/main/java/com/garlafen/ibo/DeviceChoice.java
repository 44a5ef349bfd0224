package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * TV or mobile navigation, stored in "atv_device" as "layout": "tv", "mobile" or "auto" (the
 * detection of MobileSkin.enabled). A television is always TV, so the chooser is shown before the
 * profiles only on other devices, and only while nothing has been stored.
 */
final class DeviceChoice {
    static final String[] VALUES = {"auto", "tv", "mobile"};
    static final String[] NAMES = {"Automático", "TV", "Móvil"};
    /** The settings dialog open on each activity, dismissed in destroy(). */
    static final Map<Activity, Dialog> dialogs = new WeakHashMap<>();

    static SharedPreferences device(Activity a) { return a.getSharedPreferences("atv_device", Activity.MODE_PRIVATE); }

    /** The IBO skin keeps the host's own screens, so the choice does not apply to it. */
    static boolean needed(Activity a) {
        return !device(a).contains("layout") && !MultiSkin.isIbo(a)
                && (a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** What "auto" would pick: touch screens below 720dp are mobile, as in MobileSkin.enabled. */
    static boolean detectedMobile(Activity a) {
        return a.getPackageManager().hasSystemFeature("android.hardware.touchscreen")
                && a.getResources().getConfiguration().smallestScreenWidthDp < 720;
    }

    /**
     * Draws the chooser in the screen's layer under the "profiles" route, so D-pad moves, Back and
     * the exit prompt work as on the profiles. The detected type takes focus.
     */
    static boolean show(final RokuSkin.Screen s) {
        if (!needed(s.a)) return false;
        final Activity a = s.a;
        MultiSkin.overlay(s); s.route = "profiles"; s.stopCarousel(); s.layer.removeAllViews(); s.layer.setBackgroundColor(RokuSkin.BG);
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout c = MobileSkin.column(a); c.setGravity(Gravity.CENTER); c.setPadding(MobileSkin.dp(a, 24), MobileSkin.dp(a, 16), MobileSkin.dp(a, 24), MobileSkin.dp(a, 16));
        scroll.addView(c); s.layer.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        c.addView(RokuSkin.asset(a, "logo.png"), MobileSkin.lp(a, 120, 72));
        TextView title = MobileSkin.label(a, "¿Cómo usarás ATV en este equipo?", 22, RokuSkin.WHITE); title.setGravity(Gravity.CENTER); title.setPadding(0, MobileSkin.dp(a, 12), 0, MobileSkin.dp(a, 6)); c.addView(title, MobileSkin.lp(a, -1, -2));
        TextView help = MobileSkin.label(a, "Puedes cambiarlo después en Configuración › Aplicación.", 14, RokuSkin.SOFT); help.setGravity(Gravity.CENTER); help.setPadding(0, 0, 0, MobileSkin.dp(a, 16)); c.addView(help, MobileSkin.lp(a, -1, -2));
        // Side by side in landscape, stacked in portrait.
        boolean wide = a.getResources().getDisplayMetrics().widthPixels > a.getResources().getDisplayMetrics().heightPixels;
        LinearLayout options = wide ? MobileSkin.row(a) : MobileSkin.column(a); options.setGravity(Gravity.CENTER); c.addView(options, MobileSkin.lp(a, -2, -2));
        Button tv = option(s, options, "TV\nControl remoto y menú lateral", "tv", wide);
        Button mobile = option(s, options, "Móvil\nPantalla táctil y vista vertical", "mobile", wide);
        Button auto = MobileSkin.action(a, "Detectar automáticamente", () -> choose(s, "auto")); LinearLayout.LayoutParams p = MobileSkin.lp(a, 260, 48); p.topMargin = MobileSkin.dp(a, 14); c.addView(auto, p);
        (detectedMobile(a) ? mobile : tv).requestFocus();
        Log.i("ATV-Device", "Device type chooser shown");
        return true;
    }

    static Button option(RokuSkin.Screen s, LinearLayout parent, String text, String value, boolean wide) {
        Button b = MobileSkin.action(s.a, text, () -> choose(s, value)); b.setTextSize(16);
        LinearLayout.LayoutParams p = MobileSkin.lp(s.a, 230, 96); int gap = MobileSkin.dp(s.a, 8);
        if (wide) p.setMargins(gap, 0, gap, 0); else p.setMargins(0, gap, 0, gap);
        parent.addView(b, p); return b;
    }

    /** Stores the choice, turns the screen to match it and continues to the profiles. */
    static void choose(RokuSkin.Screen s, String value) {
        store(s.a, value);
        s.profiles();
    }

    /** Stores the layout; the orientation follows it. */
    static void store(Activity a, String value) {
        device(a).edit().putString("layout", value).apply();
        Log.i("ATV-Device", "layout=" + value);
        PortraitMobile.orient(a);
    }

    /** The settings row: a single choice of the three values, the stored one checked. */
    static void configure(final RokuSkin.Screen s) {
        final Activity a = s.a;
        int checked = Math.max(0, Arrays.asList(VALUES).indexOf(device(a).getString("layout", "auto")));
        final Dialog old = dialogs.remove(a); if (old != null) old.dismiss();
        final AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Tipo de dispositivo")
                .setSingleChoiceItems(NAMES, checked, (d, which) -> { d.dismiss(); apply(s, VALUES[which]); })
                .setNegativeButton("Cancelar", null).create();
        dialog.setOnDismissListener(d -> { if (dialogs.get(a) == dialog) dialogs.remove(a); });
        dialogs.put(a, dialog); dialog.show();
    }

    /**
     * The new layout applies at once: orientation follows it and the open settings page is
     * rebuilt, in the mobile or the TV form.
     */
    static void apply(RokuSkin.Screen s, String value) {
        store(s.a, value);
        ZenbuSettings.Page page = ZenbuSettings.pages.get(s.a);
        if (page != null) page.refresh(); else s.settings();
    }

    static void destroy(Activity a) {
        Dialog dialog = dialogs.remove(a);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}

package com.garlafen.ibo;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Chooses the presentation stored as "interfaceSkin" in the account preferences: "original" (ATV
 * Original, the default), "4k" (Atv4kSkin over the same screens) or "ibo" (the host's own
 * activities, with the activity_ibo_atv_home layout on Home). Under IBO the skin only draws the
 * profile chooser and the settings; Home, live TV and the players stay native.
 */
final class MultiSkin {
    static final String ORIGINAL = "original", FOUR_K = "4k", IBO = "ibo";
    /**
     * Whether each Home activity was built under IBO. homeLayout() picks the layout before the
     * Screen exists, and the first MultiSkin call on that Screen records it, so a later change of
     * skin can be told apart from the layout the activity really has.
     */
    static final Map<Activity, Boolean> builtIbo = new WeakHashMap<>();

    /** Unset means "original". */
    static String selected(Activity a) { return RokuSkin.store(a).getString("interfaceSkin", ORIGINAL); }
    static boolean isFourK(Activity a) { return FOUR_K.equals(selected(a)); }
    static boolean isIbo(Activity a) { return IBO.equals(selected(a)); }

    /**
     * A channel row is usually inflated with its activity as context; wrapped contexts are unwound
     * until an Activity is found. Without one the row is treated as not IBO.
     */
    static boolean isIboView(View view) {
        Activity a = AtvNavigationMotion.activity(view.getContext());
        return a != null && isIbo(a);
    }

    /**
     * Under IBO the host activities are left as they are. A SettingActivity opened by the skin's
     * settings (atv_settings_action) still gets its section called.
     */
    static boolean nativeActivity(Activity a) {
        return isIbo(a) && (a.getIntent() == null || !a.getIntent().hasExtra("atv_settings_action"));
    }

    static boolean ibo(RokuSkin.Screen s) {
        Boolean built = builtIbo.get(s.a);
        if (built == null) { built = isIbo(s.a); builtIbo.put(s.a, built); }
        return built;
    }

    /** True while the native IBO Home is what shows, that is while the skin layer is hidden. */
    static boolean nativeHome(Activity a) {
        RokuSkin.Screen s = RokuSkin.screens.get(a);
        return isIbo(a) && s != null && s.layer != null && s.layer.getVisibility() != View.VISIBLE;
    }

    /**
     * The skin is about to draw into its layer: the layer is shown over the native root again,
     * which undoes a native IBO Home (profiles and settings are drawn by the skin in every skin).
     */
    static void overlay(RokuSkin.Screen s) {
        ibo(s);
        if (s.layer == null) return;
        s.layer.setVisibility(View.VISIBLE);
        if (s.nativeRoot != null) s.nativeRoot.setVisibility(View.GONE);
    }

    /** Under IBO the skin shows only settings, without its menu. */
    static boolean settingsOnly(RokuSkin.Screen s) { return isIbo(s.a) && s.route.startsWith("settings"); }

    /** Hides the menu and lays the settings body out at full size when only settings show. */
    static void settingsLayout(RokuSkin.Screen s) {
        if (!settingsOnly(s)) return;
        s.navExpanded = false;
        if (s.nav != null) s.nav.setVisibility(View.GONE);
        if (s.body != null) { s.body.setScaleX(1f); s.body.setTranslationX(0f); }
    }

    /**
     * Under IBO there are no skin catalogs: movies and series open the host's activities, search
     * and favorites go back to the native Home, which offers them. Home, live, multiscreen and
     * settings keep the Screen's own handling.
     */
    static boolean navigate(RokuSkin.Screen s, String route) {
        if (!isIbo(s.a)) return false;
        if (route.equals("movie")) { s.nativeRoute("MovieActivity"); return true; }
        if (route.equals("series")) { s.nativeRoute("SeriesActivity"); return true; }
        if (route.equals("search") || route.equals("favorites")) { s.home(); return true; }
        return false;
    }

    /**
     * Under IBO Home is the native layout: the skin layer is emptied and hidden. An activity that
     * was built before IBO was chosen still has the other layout, so it is recreated and comes
     * back through homeLayout() with the IBO one.
     */
    static boolean home(RokuSkin.Screen s) {
        if (!isIbo(s.a)) return false;
        s.route = "home"; s.stopCarousel();
        if (s.searchScreen != null) { s.searchScreen.dispose(); s.searchScreen = null; }
        if (!ibo(s)) { Log.i("ATV-Skin", "IBO chosen: rebuilding Home with its layout"); s.a.recreate(); return true; }
        if (s.layer != null) { s.layer.removeAllViews(); s.layer.setVisibility(View.GONE); }
        if (s.nativeRoot != null) { s.nativeRoot.setVisibility(View.VISIBLE); s.nativeRoot.requestFocus(); }
        return true;
    }

    /** Focus stays in the native Home while it shows. */
    static boolean focusNative(RokuSkin.Screen s) {
        if (!nativeHome(s.a)) return false;
        if (s.nativeRoot != null) s.nativeRoot.requestFocus();
        return true;
    }

    /**
     * The rows become one segmented rail (AtvSettingsDetails groups "interfaceSkin:"). IBO is
     * offered only when the host has the activity_ibo_atv_home layout.
     */
    static void settings(ZenbuSettings.Page p) {
        p.section("Skin de interfaz", "Cómo se presenta ATV en este equipo.");
        p.string("interfaceSkin", ORIGINAL, "Original", "Menú lateral y carrusel de ATV", ORIGINAL);
        p.string("interfaceSkin", FOUR_K, "4K", "Vista previa grande y barra de iconos", ORIGINAL);
        if (p.activity.getResources().getIdentifier("activity_ibo_atv_home", "layout", p.activity.getPackageName()) != 0)
            p.string("interfaceSkin", IBO, "IBO", "Pantallas propias de IBO; ATV solo en ajustes", ORIGINAL);
    }
}

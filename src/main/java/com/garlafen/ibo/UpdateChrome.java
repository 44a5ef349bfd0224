package com.garlafen.ibo;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The catalog's "Actualizar" buttons. A tap starts Atv4kSkin.refreshContent, a second tap within
 * 2 s is ignored, and the button reads "Actualizando…" until the reload ends: finish() is called
 * when the catalog is rebuilt, or with false when the reload cannot start.
 */
final class UpdateChrome {
    static final Map<Activity, Long> taps = new WeakHashMap<>();
    /** Start time of the reload each activity is waiting for. */
    static final Map<Activity, Long> reloads = new WeakHashMap<>();
    /** Held weakly: a button keeps its activity alive, and nothing removes it on destroy. */
    static final Map<Activity, WeakReference<TextView>> buttons = new WeakHashMap<>();
    static final Map<TextView, CharSequence> labels = new WeakHashMap<>();

    /** The latest bound button of the activity shows the reload state, also when bound mid-reload. */
    static void bind(final Activity a, TextView button) {
        buttons.put(a, new WeakReference<>(button)); labels.put(button, button.getText());
        button.setOnClickListener(v -> tap(a));
        if (reloads.containsKey(a)) show(a, true);
    }

    static void tap(Activity a) {
        long now = SystemClock.elapsedRealtime(); Long last = taps.get(a);
        if (last != null && now - last < 2_000L) return;
        taps.put(a, now);
        Atv4kSkin.refreshContent(a);
        if (reloads.containsKey(a)) return;
        reloads.put(a, now); show(a, true); watch(a, now);
    }

    /**
     * Ends the busy state without a message when the host's progress bar stays hidden: either the
     * reload never started (refreshContent may wait up to 2 s first and then refuse) or it ended
     * without the catalog being rebuilt. The 1 s margin leaves Atv4kSkin's own watch, which polls
     * every 500 ms, the first word. After 180 s, like that watch, it gives up.
     */
    static void watch(final Activity a, final long started) {
        RokuSkin.main.postDelayed(new Runnable() {
            long lastVisible = started;
            @Override public void run() {
                Long current = reloads.get(a);
                if (current == null || current != started || a.isDestroyed()) return;
                long now = SystemClock.elapsedRealtime(); boolean visible = false;
                try { Object progress = RokuSkin.get(a, "progressBar"); visible = progress instanceof View && ((View) progress).getVisibility() == View.VISIBLE; } catch (Exception ignored) {}
                if (visible) lastVisible = now;
                if (now - started >= 180_000L || !visible && now - started >= 3_000L && now - lastVisible >= 1_000L) { reloads.remove(a); show(a, false); Log.i("ATV-Update", "Reload watch ended visible=" + visible); return; }
                RokuSkin.main.postDelayed(this, 500L);
            }
        }, 500L);
    }

    /** Text buttons read "Actualizando…"; the compact ↻ glyph is dimmed instead. */
    static void show(Activity a, boolean busy) {
        WeakReference<TextView> bound = buttons.get(a); TextView button = bound == null ? null : bound.get(); if (button == null) return;
        CharSequence label = labels.get(button); if (label == null) label = button.getText();
        boolean words = label.toString().contains("Actualizar");
        button.setText(busy && words ? "↻  Actualizando…" : label);
        button.setAlpha(busy && !words ? .45f : 1f);
    }

    /** Called by reflection from Atv4kSkin.refreshContent (false) and after the rebuild (true). */
    public static void finish(Activity a, boolean ok) {
        reloads.remove(a); show(a, false);
        Log.i("ATV-Update", "Content reload " + (ok ? "finished" : "failed"));
        if (ok) RokuSkin.toast(a, "Contenido actualizado.");
    }

    static String noun(String kind) { return kind.equals("series") ? "series" : kind.equals("live") ? "canales" : "películas"; }

    /** 4K catalog: the button sits right of the sort button, in its style. */
    static void addTvButton(RokuSkin.Screen s, String kind) {
        Button refresh = s.btn("↻  Actualizar", () -> Atv4kSkin.refreshContent(s.a));
        refresh.setContentDescription("Actualizar contenido de " + noun(kind));
        refresh.setTextSize(TypedValue.COMPLEX_UNIT_PX, Atv4kSkin.y(s.a) * 13);
        refresh.setPadding((int) (Atv4kSkin.x(s.a) * 8), 0, (int) (Atv4kSkin.x(s.a) * 8), 0);
        refresh.setBackground(RokuSkin.shape(0x66303030, 0xFF777777, Atv4kSkin.y(s.a) * 18));
        Atv4kSkin.add(s, refresh, 820, 73, 120, 31);
        bind(s.a, refresh);
    }

    /**
     * Mobile catalog: the portrait header already carries a ↻ control (PortraitMobile.base); it is
     * bound. Without one a ↻ button is put in the header after the title.
     */
    static void addMobileButton(RokuSkin.Screen s, String kind, LinearLayout page) {
        if (!(page.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout header = (LinearLayout) page.getChildAt(0);
        TextView refresh = null;
        for (int i = 0; i < header.getChildCount(); i++) {
            View child = header.getChildAt(i);
            if (child instanceof TextView && "Actualizar contenido".contentEquals(String.valueOf(child.getContentDescription()))) refresh = (TextView) child;
        }
        if (refresh == null) { refresh = MobileSkin.action(s.a, "↻", () -> Atv4kSkin.refreshContent(s.a)); header.addView(refresh, 1, MobileSkin.lp(s.a, 48, 48)); }
        refresh.setContentDescription("Actualizar contenido de " + noun(kind));
        bind(s.a, refresh);
    }

    /**
     * After the native reload the route on screen is drawn again from the emptied caches; its
     * loads start at once and redraw it when they arrive. Other routes only start the loads.
     */
    static void redrawCatalog(RokuSkin.Screen s) {
        if (s.route.equals("movie") || s.route.equals("series") || s.route.equals("live")) s.catalog(s.route, s.query);
        else if (s.route.equals("home")) s.home();
        else if (s.route.equals("search") && s.searchScreen != null) s.searchScreen.schedule();
        else for (String kind : new String[]{"movie", "series", "live"}) RokuSkin.items(s.a, kind, "");
        finish(s.a, true);
    }
}

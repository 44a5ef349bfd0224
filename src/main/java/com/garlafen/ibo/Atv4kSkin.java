/*
 * Lays out an alternative TV interface over the screens that RokuSkin drives, whenever
 * MultiSkin.isFourK reports it active, and sizes every view in 960 by 540 design units scaled by x
 * and y. Home and catalog screens share a Panel that previews the focused poster: select renders
 * at once, then after a 320 ms pause fetches details on the images executor and caches them in
 * extras, while serial and current() drop stale results. The live TV screen gets a LivePanel that
 * reads the host activity's fields by reflection every 1.2 seconds. move, back and liveKey route
 * D-pad keys between the navigation rail, the preview, the shelves, the grid and the category
 * lists. Per-activity state lives in static weak maps that begin and destroy clear, and a runtime
 * failure while building switches the stored skin back to "original".
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers and state only; callers pass a screen or activity to every method, and the maps
 * below tie views and panels to the activity that owns them.
 */
final class Atv4kSkin {
    /**
     * Grid column count, used both by setColumnCount in buildCatalog and by the index arithmetic
     * in move, so both stay consistent if this value changes.
     */
    static final int COLUMNS = 5;

    /**
     * Weak keys let a dead activity's entry be collected, but begin and destroy still remove
     * entries explicitly so that dispose runs and pending callbacks are cancelled.
     */
    static final Map<Activity, Panel> panels = new WeakHashMap<>();
    static final Map<Activity, Atv4kRail> rails = new WeakHashMap<>();
    static final Map<Activity, LivePanel> livePanels = new WeakHashMap<>();
    static final Map<Activity, View> badges = new WeakHashMap<>();
    /**
     * Keyed by extraKey. A ConcurrentHashMap because fetch writes from the images executor while
     * render and select read on the main handler; fetch empties it once it holds more than 400
     * entries.
     */
    static final Map<String, Extra> extras = new ConcurrentHashMap<>();
    /**
     * Time of the last accepted refresh per activity, from SystemClock.elapsedRealtime, used by
     * refreshContent to ignore repeat taps within two seconds.
     */
    static final Map<Activity, Long> reloadTaps = new WeakHashMap<>();

    /**
     * Details from the info response that have no field on the item itself; the empty-string
     * defaults let render show them without null checks.
     */
    static final class Extra {
        String genre = "";
        int seasons;
        String duration = "";
    }

    /**
     * Preview area for one build of a home or catalog screen. Each build registers a new Panel in
     * panels, and the old one stops working once current() turns false.
     */
    static final class Panel {
        final RokuSkin.Screen screen;
        final boolean catalog;
        final String route;
        final ImageView art;
        TextView title;
        TextView year;
        TextView duration;
        TextView genre;
        TextView rating;
        TextView plot;
        TextView cast;
        TextView director;
        Button play;
        Button details;
        ScrollView infoScroll;
        Button sort;
        LinearLayout categoryRows;
        /**
         * The delayed runnable from the latest select; each new select and dispose remove it so
         * that only one lookup can be waiting.
         */
        Runnable pending;
        /**
         * Incremented by each select and by dispose; callbacks capture the value at scheduling
         * time and return if it has moved on.
         */
        int serial;
        RokuSkin.Item selected;
        /**
         * Image URL last sent to the art view, so render reloads only when the chosen image really
         * changes.
         */
        String lastArt = "";
        /**
         * Series names read by buildCatalog for the recent filter; kept on the panel for the rest
         * of this screen build.
         */
        Set<String> recentNames;

        /**
         * Adds three full-screen layers in draw order, each covering the one before: the artwork,
         * a dark left-to-right tint, then a top-to-bottom fade. It needs screen.base to have run
         * already, since it adds to screen.body.
         */
        Panel(RokuSkin.Screen screen, boolean catalogPanel) {
            this.screen = screen;
            catalog = catalogPanel;
            route = screen.route;
            screen.body.setBackgroundColor(0xFF05080A);
            art = new ImageView(screen.a);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setAlpha(0.84f);
            add(screen, art, 0, 0, 960, 540);
            View tint = new View(screen.a);
            tint.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xDD132329, 0x66090D10, 0x6605080A}));
            add(screen, tint, 0, 0, 960, 540);
            View fade = new View(screen.a);
            fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0x1805080A, 0x9905080A}));
            add(screen, fade, 0, 0, 960, 540);
        }

        /**
         * Guard for every delayed or asynchronous step: true only while this object is still the
         * panel registered for the activity, the activity is alive, the skin is enabled and the
         * route is unchanged. For example, after leaving home for a catalog the route differs, so
         * a late render does nothing.
         */
        boolean current() {
            return panels.get(screen.a) == this && !screen.a.isFinishing()
                    && !screen.a.isDestroyed() && enabled(screen.a)
                    && route.equals(screen.route);
        }

        /**
         * removeCallbacks only cancels a runnable that has not started; bumping serial also stops
         * a fetch already running on the executor from rendering when it posts back.
         */
        void dispose() {
            serial++;
            if (pending != null) {
                RokuSkin.main.removeCallbacks(pending);
            }
        }

        /**
         * Clocks always; the grey heading label and the badge only on catalog screens.
         */
        void header(String label) {
            clocks(screen.a, screen.body);
            if (catalog) {
                add(screen, words(screen.a, label, 22, 0xFFAEB8BC, true), 65, 20, 260, 29);
                badge(screen.a, screen.body);
            }
        }

        /**
         * Builds the text and button views in place; leftEdge is a design x. Home passes 66,
         * giving a 690-wide title at y 28, while catalogs pass 285 with a 465-wide title at y 63.
         * In home mode the metadata and synopsis sit at a fixed x of 46 whatever leftEdge is.
         */
        void preview(float leftEdge) {
            Activity activity = screen.a;
            title = words(activity, "", catalog ? 36 : 34.5f, RokuSkin.WHITE, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            add(screen, title, leftEdge, catalog ? 63 : 28, catalog ? 465 : 690, 92);

            LinearLayout metadata = new LinearLayout(activity);
            metadata.setGravity(Gravity.CENTER_VERTICAL);
            year = words(activity, "", 16, RokuSkin.WHITE, !catalog);
            duration = words(activity, "", 15, RokuSkin.WHITE, false);
            rating = words(activity, "", 15, RokuSkin.WHITE, true);
            // Padding follows the screen scale: on a 1920 by 1080 content area x and y are both 2,
            // so the chip gets 12 px of side padding and 6 px top and bottom.
            rating.setPadding((int) (x(activity) * 6), (int) (y(activity) * 3),
                    (int) (x(activity) * 6), (int) (y(activity) * 3));
            rating.setBackground(RokuSkin.shape(0x885D6569, 0, y(activity) * 6));
            for (TextView item : new TextView[]{year, duration, rating}) {
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parameters.rightMargin = (int) (x(activity) * 13);
                metadata.addView(item, parameters);
            }
            add(screen, metadata, catalog ? leftEdge : 46, catalog ? 161 : 122, 420, 30);

            // Made focusable so D-pad keys can reach it; move then scrolls it by hand and leaves
            // it at the ends.
            infoScroll = new ScrollView(activity);
            infoScroll.setVerticalScrollBarEnabled(true);
            infoScroll.setFocusable(true);
            infoScroll.setContentDescription("Sinopsis y detalles");
            LinearLayout textStack = new LinearLayout(activity);
            textStack.setOrientation(LinearLayout.VERTICAL);
            infoScroll.addView(textStack);
            plot = words(activity, "", catalog ? 18 : 13, RokuSkin.WHITE, false);
            genre = words(activity, "", 13, RokuSkin.WHITE, false);
            cast = words(activity, "", 12.5f, RokuSkin.WHITE, false);
            cast.setTypeface(RokuSkin.type(activity), Typeface.ITALIC);
            director = words(activity, "", 12.5f, RokuSkin.WHITE, false);
            for (TextView item : new TextView[]{plot, genre, cast, director}) {
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parameters.bottomMargin = (int) (y(activity) * 7);
                textStack.addView(item, parameters);
            }
            add(screen, infoScroll, catalog ? leftEdge : 46, catalog ? 208 : 190,
                    catalog ? 455 : 560, catalog ? 108 : 116);

            // Both buttons open the selected item and start hidden; buildHome keeps play as
            // screen.homeWatch.
            play = screen.btn("Ver ahora", () -> {
                if (selected != null) screen.open(selected);
            });
            details = screen.btn("Más información", () -> {
                if (selected != null) screen.open(selected);
            });
            play.setVisibility(View.GONE);
            details.setVisibility(View.GONE);
        }

        /**
         * Renders straight away from what the item already holds, then looks up details only if no
         * Extra is cached. When focus sweeps over posters, each call cancels the previous pending
         * runnable and raises serial, so the network is hit only for an item that keeps focus for
         * 320 ms.
         */
        void select(RokuSkin.Item item) {
            if (!current() || !RokuSkin.allowedItem(screen.a, item)) return;
            selected = item;
            infoScroll.scrollTo(0, 0);
            render(item);
            // Raised even when the cache answers, so a fetch still running for an earlier poster
            // cannot re-render after this one.
            int request = ++serial;
            if (pending != null) RokuSkin.main.removeCallbacks(pending);
            if (extras.containsKey(extraKey(screen.a, item))) return;
            pending = new Runnable() {
                @Override
                public void run() {
                    // Checked twice: before handing work to the executor and again after fetch
                    // posts back, because focus or the screen may change during the network call.
                    if (!current() || serial != request) return;
                    RokuSkin.images.execute(() -> {
                        fetch(screen.a, item);
                        RokuSkin.main.post(() -> {
                            if (current() && serial == request) render(item);
                        });
                    });
                }
            };
            RokuSkin.main.postDelayed(pending, 320L);
        }

        /**
         * Returns unless the item is still the selected one, so an older fetch finishing late
         * cannot replace newer text.
         */
        void render(RokuSkin.Item item) {
            if (!current() || selected != item) return;
            Activity activity = screen.a;
            String display = item.name;
            // Catalog titles ending in a four-digit year in brackets move the year to a second
            // line, so "Heat (1995)" shows as "Heat" over "(1995)".
            if (catalog && display.matches(".*\\([0-9]{4}\\)\\s*$")) {
                display = display.replaceFirst("\\s*\\(([0-9]{4})\\)\\s*$", "\n($1)");
            }
            title.setText(display);
            // Only the first four characters are kept, so a full date such as "2019-05-01" shows
            // as 2019.
            year.setText(item.year.length() > 4 ? item.year.substring(0, 4) : item.year);
            year.setVisibility(item.year.isEmpty() ? View.GONE : View.VISIBLE);
            Extra extra = extras.get(extraKey(activity, item));
            String length = "";
            // Films show the formatted duration, series the season count: 1 gives "1 temporada", 3
            // gives "3 temporadas", and 0 leaves the text empty so the view is hidden.
            if (extra != null) {
                if (!item.kind.equals("series")) length = extra.duration;
                else if (extra.seasons > 0) length = extra.seasons + (extra.seasons == 1 ? " temporada" : " temporadas");
            }
            duration.setText(length);
            duration.setVisibility(length.isEmpty() ? View.GONE : View.VISIBLE);
            rating.setText(displayRating(item.rating));
            rating.setVisibility(item.rating.isEmpty() ? View.GONE : View.VISIBLE);
            // An empty plot stays hidden until fetch has run; otherwise HTML markup is removed by
            // parsing it to plain text.
            fill(plot, item.plot.isEmpty() && !item.infoLoaded ? "" : Html.fromHtml(item.plot).toString());
            fill(genre, extra != null ? extra.genre : "");
            fill(cast, item.cast);
            fill(director, item.director);
            // The backdrop is used when present, else the poster art. Clearing the drawable first
            // keeps the previous title's picture from showing while the new one loads; 1600 is
            // passed as the size argument.
            String image = item.backdrop.isEmpty() ? item.art : item.backdrop;
            if (!image.equals(lastArt)) {
                lastArt = image;
                art.setImageDrawable(null);
                RokuSkin.image(art, image, 1600);
            }
        }

        /**
         * Null or empty hides the view, so blank details take no vertical space in the synopsis
         * stack.
         */
        void fill(TextView view, String value) {
            view.setText(value);
            view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Every entry point checks this first and returns false when it is off, so the caller keeps
     * its own behaviour.
     */
    static boolean enabled(Activity activity) {
        return MultiSkin.isFourK(activity);
    }

    /**
     * Pixels per horizontal design unit, taken from the content view's laid-out width, or the
     * display width before layout. A 1280-pixel width gives 1280/960, about 1.333.
     */
    static float x(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        int width = content != null && content.getWidth() > 0
                ? content.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        return width / 960.0f;
    }

    /**
     * Pixels per vertical design unit, the same way from height over 540; a 1080-pixel height
     * gives 2.0.
     */
    static float y(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        int height = content != null && content.getHeight() > 0
                ? content.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        return height / 540.0f;
    }

    /**
     * Turns a design rectangle into FrameLayout params with rounded margins and size. With x and y
     * at 2, (66, 28, 690, 92) becomes margins 132 and 56 with a 1380 by 184 size.
     */
    static FrameLayout.LayoutParams p(Activity activity, float left, float top,
                                      float width, float height) {
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                Math.round(width * x(activity)), Math.round(height * y(activity)));
        parameters.leftMargin = Math.round(left * x(activity));
        parameters.topMargin = Math.round(top * y(activity));
        return parameters;
    }

    static void add(RokuSkin.Screen screen, View view, float left, float top,
                    float width, float height) {
        screen.body.addView(view, p(screen.a, left, top, width, height));
    }

    /**
     * The 12 given to RokuSkin.text is replaced at once: the size is set in raw pixels from the
     * design size times y and the interface scale, so the system font scale does not apply. A size
     * of 22 at y 2 and scale 1 gives 44 px.
     */
    static TextView words(Activity activity, String text, float size, int color, boolean bold) {
        TextView view = RokuSkin.text(activity, text, 12, color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * y(activity)
                * AtvSettingsDetails.interfaceScale(activity));
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(RokuSkin.type(activity), Typeface.BOLD);
        return view;
    }

    /**
     * Key of the rail button to highlight: favorites mode wins over the route, and every route
     * starting with "settings" maps to "settings".
     */
    static String active(RokuSkin.Screen screen) {
        if (screen.favorites) return "favorites";
        return screen.route.startsWith("settings") ? "settings" : screen.route;
    }

    /**
     * Runs before a new screen is built: disposes the old panel so its pending lookup stops, and
     * drops the rail so navigation builds one for the new host. The badge is only detached and
     * stays cached in badges for reuse.
     */
    static void begin(RokuSkin.Screen screen) {
        Panel old = panels.remove(screen.a);
        if (old != null) old.dispose();
        rails.remove(screen.a);
        View indicator = badges.get(screen.a);
        if (indicator != null && indicator.getParent() instanceof ViewGroup) {
            ((ViewGroup) indicator.getParent()).removeView(indicator);
        }
    }

    /**
     * Full teardown for an activity, including the live panel's polling and the cached badge.
     */
    static void destroy(Activity activity) {
        Panel panel = panels.remove(activity);
        if (panel != null) panel.dispose();
        LivePanel live = livePanels.remove(activity);
        if (live != null) live.dispose();
        rails.remove(activity);
        badges.remove(activity);
    }

    /**
     * commit writes the "original" skin choice synchronously, before MultiSkin.overlay redraws the
     * screen; destroy runs first so the old panel's callbacks stop.
     */
    static void fallback(RokuSkin.Screen screen, RuntimeException failure) {
        destroy(screen.a);
        RokuSkin.store(screen.a).edit().putString("interfaceSkin", "original").commit();
        MultiSkin.overlay(screen);
        Log.e("ATV-4k", "Presentation fallback", failure);
        RokuSkin.toast(screen.a, "Regresamos a ATV Original.");
    }

    /**
     * The body is stretched to fill the parent. The rail is rebuilt only when none exists or it
     * was built on a different nav view; destinations other than refresh, account and exit go to
     * screen.navigate.
     */
    static void navigation(RokuSkin.Screen screen) {
        if (!enabled(screen.a) || screen.nav == null) return;
        screen.body.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        Atv4kRail rail = rails.get(screen.a);
        if (rail == null || rail.host != screen.nav) {
            rail = new Atv4kRail(screen.a, screen.nav, new Atv4kRail.Actions() {
                @Override
                public void choose(String destination) {
                    if (destination.equals("refresh")) refreshContent(screen.a);
                    else if (destination.equals("account")) new SettingsDialogs(screen).account();
                    else if (destination.equals("exit")) Atv4kSkin.exit(screen.a);
                    else screen.navigate(destination);
                }

                @Override
                public void expand(boolean open) {
                    screen.expandNav(open);
                }
            });
            rails.put(screen.a, rail);
        }
        // The rail always starts collapsed after a build, highlighting the active route.
        screen.navExpanded = false;
        rail.update(false, active(screen));
    }

    /**
     * Returns false when no rail exists yet, so the caller can fall back to its own focus
     * handling.
     */
    static boolean focusNavigation(RokuSkin.Screen screen) {
        if (!enabled(screen.a)) return false;
        Atv4kRail rail = rails.get(screen.a);
        if (rail == null) return false;
        screen.expandNav(true);
        rail.button(active(screen)).requestFocus();
        return true;
    }

    /**
     * Removes any scale or shift a different layout may have left on the body; true tells the
     * caller the layout is handled.
     */
    static boolean contentLayout(RokuSkin.Screen screen) {
        if (!enabled(screen.a)) return false;
        screen.body.setScaleX(1);
        screen.body.setTranslationX(0);
        return true;
    }

    /**
     * The caller may be a secondary activity; it is then finished so the home screen, found
     * through screens or homeFor, does the reload. The body runs on a posted runnable so it starts
     * only after the current event finishes.
     */
    static void refreshContent(Activity alias) {
        RokuSkin.Screen screen = RokuSkin.screens.containsKey(alias)
                ? RokuSkin.screens.get(alias) : RokuSkin.homeFor(alias);
        if (screen == null || screen.a.isFinishing() || screen.a.isDestroyed()) {
            RokuSkin.toast(alias, "Vuelve a Inicio para actualizar el contenido.");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        Long lastTap = reloadTaps.get(screen.a);
        // Taps at 10,000 and 11,500 ms: the second is ignored. Ignored taps do not move the
        // timestamp, so a third at 12,100 ms is accepted.
        if (lastTap != null && now - lastTap < 2_000) return;
        reloadTaps.put(screen.a, now);
        if (alias != screen.a) alias.finish();
        RokuSkin.main.post(new Runnable() {
            // Per-refresh retry counter, kept inside the runnable so each refresh starts again
            // from zero.
            int attempt;

            @Override
            public void run() {
                if (screen.a.isFinishing() || screen.a.isDestroyed()) return;
                // Wait while the native activity is still stopped before starting the reload.
                boolean busy = false;
                // A missing class or field, or any other reflection error, leaves busy false, so
                // the reload goes ahead at once.
                try {
                    Field field = Class.forName("com.flextv.livestore.apps.BaseActivity")
                            .getDeclaredField("is_stop");
                    field.setAccessible(true);
                    busy = field.getBoolean(screen.a);
                } catch (Exception ignored) {
                }
                if (busy) {
                    // Up to 20 retries 100 ms apart, about two seconds, before giving up with a
                    // message.
                    if (attempt++ < 20) RokuSkin.main.postDelayed(this, 100L);
                    else RokuSkin.toast(screen.a, "No se pudo iniciar la actualización. Intenta desde Inicio.");
                    return;
                }
                try {
                    // Content sources come back as a list from the preferences object; a result
                    // that is not a list or is empty stops with a message.
                    Object preferences = RokuSkin.call(RokuSkin.prefs(screen.a), "getSharedPreferenceAppInfo");
                    Object credentials = RokuSkin.call(preferences, "getResult");
                    if (!(credentials instanceof List) || ((List<?>) credentials).isEmpty()) {
                        RokuSkin.toast(screen.a, "La cuenta no tiene un origen de contenido configurado.");
                        return;
                    }
                    // A visible progress bar means a reload is already running, so a second one is
                    // not started.
                    Object progress = RokuSkin.get(screen.a, "progressBar");
                    if (progress instanceof View && ((View) progress).getVisibility() == View.VISIBLE) {
                        RokuSkin.toast(screen.a, "El contenido ya se está actualizando.");
                        return;
                    }
                    // Cached catalogs, warmup state, details and guide data are cleared before
                    // reloadPortal so no screen redraws from old data; watchReload then waits for
                    // the reload to end.
                    RokuSkin.catalogs.clear();
                    RokuSkin.retainedCatalogs.clear();
                    RokuSkin.catalogTimes.clear();
                    HomeWarmup.destroy(screen.a);
                    extras.clear();
                    LiveEpg.cache.clear();
                    RokuSkin.privateCall(screen.a, "reloadPortal");
                    watchReload(screen, SystemClock.elapsedRealtime());
                    Log.i("ATV-4k", "Native content reload started");
                } catch (Exception failure) {
                    // On failure, UpdateChrome.finish(screen.a, false) is called through
                    // reflection. If that call fails too, it is skipped.
                    try {
                        Class.forName("com.garlafen.ibo.UpdateChrome")
                                .getMethod("finish", Activity.class, boolean.class)
                                .invoke(null, screen.a, false);
                    } catch (Exception ignored) {
                    }
                    RokuSkin.toast(screen.a, "No se pudo actualizar el contenido. Intenta nuevamente.");
                    Log.w("ATV-4k", "Content reload could not start");
                }
            }
        });
    }

    /**
     * Polls every 500 ms, starting 500 ms later. Once the progress bar is hidden it rebuilds the
     * catalog only if a positive last-playlist date exists, and in either case stops. It also
     * stops after 180 seconds from started, or at the first exception, such as a missing field.
     */
    static void watchReload(RokuSkin.Screen screen, long started) {
        RokuSkin.main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screen.a.isFinishing() || screen.a.isDestroyed()) return;
                try {
                    if (((View) RokuSkin.get(screen.a, "progressBar")).getVisibility() != View.VISIBLE) {
                        Object lastSync = RokuSkin.call(RokuSkin.prefs(screen.a),
                                "getSharedPreferenceLastPlaylistDate");
                        if (lastSync instanceof Number && ((Number) lastSync).longValue() > 0) {
                            // pendingCatalogs is cleared here too, unlike at reload start, so
                            // screens waiting for data rebuild with the new catalog.
                            RokuSkin.catalogs.clear();
                            RokuSkin.retainedCatalogs.clear();
                            RokuSkin.catalogTimes.clear();
                            RokuSkin.pendingCatalogs.clear();
                            HomeWarmup.destroy(screen.a);
                            extras.clear();
                            UpdateChrome.redrawCatalog(screen);
                            Log.i("ATV-4k", "Catalog views rebuilt after native reload completed");
                        }
                        return;
                    }
                } catch (Exception ignored) {
                    return;
                }
                if (SystemClock.elapsedRealtime() - started < 180_000L) {
                    RokuSkin.main.postDelayed(this, 500L);
                }
            }
        }, 500L);
    }

    /**
     * Asks first; on confirm finishAffinity closes the activities of this task and
     * finishAndRemoveTask also removes it from recents.
     */
    static void exit(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Salir de Atv_20MSK")
                .setMessage("¿Quieres cerrar la aplicación?")
                .setPositiveButton("Salir", (dialog, which) -> {
                    activity.finishAffinity();
                    activity.finishAndRemoveTask();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * The badge class is loaded by name and built with its (Context, AttributeSet) constructor
     * once per activity, then cached. It is detached from any earlier parent before adding, since
     * a view can have only one parent; any failure just leaves the header without a badge.
     */
    static void badge(Activity activity, FrameLayout root) {
        try {
            View indicator = badges.get(activity);
            if (indicator == null) {
                indicator = (View) Class.forName("com.garlafen.ibo.HomeBadge")
                        .getConstructor(Context.class, AttributeSet.class)
                        .newInstance(activity, null);
                badges.put(activity, indicator);
            }
            if (indicator.getParent() instanceof ViewGroup) {
                ((ViewGroup) indicator.getParent()).removeView(indicator);
            }
            indicator.setBackgroundColor(Color.TRANSPARENT);
            indicator.setElevation(0);
            root.addView(indicator, p(activity, 390, 4, 300, 44));
        } catch (Exception ignored) {
        }
    }

    /**
     * Date and time in the top-right corner. Both 12- and 24-hour formats are set to the same
     * pattern, so the app's clock24 preference decides, not the device setting.
     */
    static void clocks(Activity activity, FrameLayout root) {
        TextClock day = new TextClock(activity);
        TextClock clock = new TextClock(activity);
        day.setFormat12Hour("dd - MMM - yyyy");
        day.setFormat24Hour("dd - MMM - yyyy");
        day.setAllCaps(true);
        String timeFormat = RokuSkin.store(activity).getBoolean("clock24", false)
                ? "HH:mm" : "h:mm a";
        clock.setFormat12Hour(timeFormat);
        clock.setFormat24Hour(timeFormat);
        for (TextClock value : new TextClock[]{day, clock}) {
            value.setTextColor(RokuSkin.WHITE);
            value.setTypeface(RokuSkin.type(activity), Typeface.BOLD);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(activity) * 18);
            value.setGravity(Gravity.RIGHT);
            value.setIncludeFontPadding(false);
        }
        root.addView(day, p(activity, 775, 7, 170, 22));
        root.addView(clock, p(activity, 800, 31, 145, 22));
    }

    /**
     * Returns a new list in source order holding only items that allowedItem accepts for this
     * activity.
     */
    static List<RokuSkin.Item> allowed(RokuSkin.Screen screen, List<RokuSkin.Item> source) {
        List<RokuSkin.Item> output = new ArrayList<>();
        for (RokuSkin.Item item : source) {
            if (RokuSkin.allowedItem(screen.a, item)) output.add(item);
        }
        return output;
    }

    /**
     * Any runtime exception while building switches to the original skin, and the method returns
     * false.
     */
    static boolean home(RokuSkin.Screen screen) {
        if (!enabled(screen.a)) return false;
        try {
            return buildHome(screen);
        } catch (RuntimeException failure) {
            fallback(screen, failure);
            return false;
        }
    }

    /**
     * The panel is put in panels before the shelves are built because poster focus calls
     * panel.select, which needs current() to find it there. Home rows are cleared first because
     * move reads them to route keys.
     */
    static boolean buildHome(RokuSkin.Screen screen) {
        screen.stopCarousel();
        screen.heroArt = null;
        screen.homeRows.clear();
        screen.homeShelves.clear();
        screen.route = "home";
        screen.base("home", false);
        Panel panel = new Panel(screen, false);
        panels.put(screen.a, panel);
        panel.header("Inicio");
        panel.preview(66);

        List<RokuSkin.Item> movies = allowed(screen, RokuSkin.items(screen.a, "movie", ""));
        List<RokuSkin.Item> shows = allowed(screen, RokuSkin.items(screen.a, "series", ""));
        screen.homeScroll = new ScrollView(screen.a);
        screen.homeScroll.setVerticalScrollBarEnabled(false);
        screen.homeScroll.setClipToPadding(false);
        LinearLayout rows = new LinearLayout(screen.a);
        rows.setOrientation(LinearLayout.VERTICAL);
        screen.homeScroll.addView(rows);
        // Shelves start at y 313, just below the synopsis, which ends at 306, and fill the rest of
        // the 540-unit height.
        add(screen, screen.homeScroll, 44, 313, 916, 227);

        // Shelves are added in order latest films, latest series, continue watching; a source with
        // no items gets no shelf, and move relies on homeRows matching this on-screen order.
        if (!movies.isEmpty()) shelf(panel, rows, "Último Películas", screen.latestMovies(movies));
        if (!shows.isEmpty()) shelf(panel, rows, "Último Series", screen.latestMovies(shows));
        List<RokuSkin.Item> watching = screen.recent(movies);
        if (!watching.isEmpty()) shelf(panel, rows, "Continuar viendo", watching);
        // Focusing the first poster selects it, which fills the preview; with no shelves the title
        // reads Inicio and focus moves to the rail.
        if (!screen.homeRows.isEmpty()) screen.contentFocus(screen.homeRows.get(0).getChildAt(0));
        else {
            panel.title.setText("Inicio");
            focusNavigation(screen);
        }
        screen.homeWatch = panel.play;
        return true;
    }

    /**
     * Each shelf is a 37-unit label plus a 190-unit scroll row, 227 units in all, which matches
     * the height of homeScroll so one shelf fills the view; move scrolls to a shelf's top minus 37
     * so its label shows.
     */
    static void shelf(Panel panel, LinearLayout rows, String heading, List<RokuSkin.Item> items) {
        RokuSkin.Screen screen = panel.screen;
        TextView label = words(screen.a, heading, 23, RokuSkin.WHITE, true);
        LinearLayout.LayoutParams labelParameters = new LinearLayout.LayoutParams(-1, (int) (y(screen.a) * 37));
        labelParameters.leftMargin = (int) (x(screen.a) * 3);
        rows.addView(label, labelParameters);

        HorizontalScrollView scroll = new HorizontalScrollView(screen.a);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        LinearLayout row = new LinearLayout(screen.a);
        row.setPadding((int) (x(screen.a) * 3), (int) (y(screen.a) * 3), 0, 0);
        row.setClipChildren(false);
        scroll.addView(row);
        screen.homeRows.add(row);
        screen.homeShelves.add(scroll);
        // At most 30 posters per shelf, each in a 102 by 184 unit cell.
        for (int i = 0; i < Math.min(30, items.size()); i++) {
            row.addView(poster(panel, items.get(i), true),
                    new LinearLayout.LayoutParams((int) (x(screen.a) * 102), (int) (y(screen.a) * 184)));
        }
        rows.addView(scroll, new LinearLayout.LayoutParams(-1, (int) (y(screen.a) * 190)));
    }

    /**
     * An outer focusable frame holds an inner face that scales and lifts on focus; the kind:id
     * content description matches the favorites key format. Focus shows the border from settings,
     * or a white outline when it gives none, and selects the item for the preview.
     */
    static View poster(Panel panel, RokuSkin.Item item, boolean shelf) {
        RokuSkin.Screen screen = panel.screen;
        FrameLayout view = new FrameLayout(screen.a);
        view.setFocusable(true);
        RokuSkin.touchFocus(view);
        view.setClickable(true);
        view.setClipChildren(false);
        view.setContentDescription(item.kind + ":" + item.id);
        FrameLayout face = new FrameLayout(screen.a);
        face.setClipChildren(false);
        float width = shelf ? 94 : 96;
        float height = shelf ? 164 : 168;
        FrameLayout.LayoutParams parameters = p(screen.a, 0, 0, width, height);
        AtvSettingsDetails.sizePoster(screen.a, parameters);
        AtvSettingsDetails.spaceAroundCatalogPoster(screen, face, y(screen.a));
        view.addView(face, parameters);
        ImageView image = new RokuSkin.RoundedPoster(screen.a,
                Math.min(x(screen.a), y(screen.a)) * 5);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        face.addView(image, new FrameLayout.LayoutParams(-1, -1));
        PosterArt.load(screen.a, image, item, 400, false);
        view.setOnFocusChangeListener((value, focused) -> {
            Drawable focus = focused
                    ? AtvSettingsDetails.catalogPosterBorder(screen, y(screen.a) * 5) : null;
            if (focused && focus == null) {
                focus = RokuSkin.shape(Color.TRANSPARENT, RokuSkin.WHITE, y(screen.a) * 5);
            }
            face.setForeground(focus);
            face.setScaleX(focused ? 1.045f : 1);
            face.setScaleY(focused ? 1.045f : 1);
            face.setElevation(focused ? y(screen.a) * 8 : 0);
            if (focused) panel.select(item);
        });
        view.setOnClickListener(value -> screen.open(item));
        // Long press toggles favorites: add returns false when the key is already there, and the
        // key is then removed. The set is saved under "fav-" plus the profile, and the long press
        // is consumed.
        view.setOnLongClickListener(value -> {
            Set<String> group = screen.favorites();
            String mark = item.kind + ":" + item.id;
            boolean added = group.add(mark);
            if (!added) group.remove(mark);
            RokuSkin.store(screen.a).edit().putStringSet("fav-" + screen.profile, group).apply();
            RokuSkin.toast(screen.a, added ? "Añadido a favoritos" : "Eliminado de favoritos");
            return true;
        });
        return view;
    }

    /**
     * Same failure handling as home: a runtime exception switches to the original skin and returns
     * false.
     */
    static boolean catalog(RokuSkin.Screen screen, String kind) {
        if (!enabled(screen.a)) return false;
        try {
            return buildCatalog(screen, kind);
        } catch (RuntimeException failure) {
            fallback(screen, failure);
            return false;
        }
    }

    /**
     * Builds, in this order: heading and preview, sort button, category list with counts, then the
     * filtered grid, which loads in batches. The panel is registered before any poster exists so
     * that select can find it.
     */
    static boolean buildCatalog(RokuSkin.Screen screen, String kind) {
        screen.base(screen.favorites ? "favorites" : kind, false);
        Panel panel = new Panel(screen, true);
        panels.put(screen.a, panel);
        panel.header(screen.favorites ? "Favoritos" : kind.equals("movie") ? "Películas"
                : kind.equals("series") ? "Series" : "Canales");
        panel.preview(285);

        panel.sort = screen.btn(orderLabel(screen.catalogOrder(kind)),
                () -> sort(panel, kind));
        panel.sort.setContentDescription("4k-sort");
        panel.sort.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(screen.a) * 13);
        panel.sort.setPadding((int) (x(screen.a) * 10), 0, (int) (x(screen.a) * 8), 0);
        panel.sort.setBackground(RokuSkin.shape(0x66303030, 0xFF777777, y(screen.a) * 18));
        // The sort button sits at (640, 73), to the right of the 465-wide catalog title that
        // starts at 285.
        add(screen, panel.sort, 640, 73, 171, 31);
        UpdateChrome.addTvButton(screen, kind);

        ScrollView categoryScroll = new ScrollView(screen.a);
        categoryScroll.setVerticalScrollBarEnabled(false);
        categoryScroll.setBackground(RokuSkin.shape(0x9A18262A, 0, y(screen.a) * 6));
        panel.categoryRows = new LinearLayout(screen.a);
        panel.categoryRows.setOrientation(LinearLayout.VERTICAL);
        categoryScroll.addView(panel.categoryRows);
        add(screen, categoryScroll, 49, 54, 218, 486);
        // Items this screen may show at all: allowed, and in favorites mode only favorites.
        // Category counts are computed from this set.
        Set<String> favoriteKeys = screen.favorites();
        List<RokuSkin.Item> base = new ArrayList<>();
        for (RokuSkin.Item item : screen.content) {
            if (RokuSkin.allowedItem(screen.a, item)
                    && (!screen.favorites || favoriteKeys.contains(item.kind + ":" + item.id))) {
                base.add(item);
            }
        }
        // Items per category id; three items in "12" and one in "7" give {12=3, 7=1}.
        Map<String, Integer> categories = new HashMap<>();
        for (RokuSkin.Item item : base) {
            Integer value = categories.get(item.category);
            categories.put(item.category, value == null ? 1 : value + 1);
        }
        // Insertion order is display order: the recent, all and favorite pseudo-rows first, then
        // declared categories, which are left out in favorites mode. The key "" means all.
        Map<String, String> categoryRows = new LinkedHashMap<>();
        categoryRows.put("@recent", kind.equals("movie") ? "Reanudar para ver" : "Visto recientemente");
        categoryRows.put("", "ALL");
        categoryRows.put("@favorite", "Favorito");
        if (!screen.favorites) categoryRows.putAll(RokuSkin.declaredCategories(screen.a, kind));
        Set<String> recentSeries = new HashSet<>();
        // Recent series come back as names from the preferences object; a failure leaves the set
        // empty, so the recent row shows no series.
        if (kind.equals("series")) {
            try {
                Object names = RokuSkin.call(RokuSkin.prefs(screen.a),
                        "getSharedPreferenceRecentSeriesNames");
                if (names instanceof Iterable) {
                    for (Object name : (Iterable<?>) names) recentSeries.add(String.valueOf(name));
                }
            } catch (Exception ignored) {
            }
        }
        panel.recentNames = recentSeries;
        int recentCount = 0;
        int favoriteCount = 0;
        for (RokuSkin.Item item : base) {
            if (recent(screen, item, recentSeries)) recentCount++;
            if (favoriteKeys.contains(item.kind + ":" + item.id)) favoriteCount++;
        }
        screen.categoryFocus = null;
        for (Map.Entry<String, String> category : categoryRows.entrySet()) {
            String value = category.getKey();
            // Count for each row: all uses the base size, the pseudo-rows their tallies, and
            // declared categories with no items in base show 0.
            int amount = value.isEmpty() ? base.size() :
                    value.equals("@recent") ? recentCount :
                    value.equals("@favorite") ? favoriteCount :
                    categories.containsKey(value) ? categories.get(value) : 0;
            View row = categoryRow(screen.a, category.getValue(), amount, screen.category.equals(value),
                    218, () -> AtvAdultCatalog.select(screen, kind, category, false));
            row.setContentDescription("category:" + value);
            panel.categoryRows.addView(row, new LinearLayout.LayoutParams(-1, (int) (y(screen.a) * 38)));
            // categoryFocus becomes the row of the active category, or stays null when
            // screen.category matches no row key.
            if (screen.category.equals(value)) screen.categoryFocus = row;
        }

        // Same filter as base plus the active category and AtvAdultCatalog.visible, taken in the
        // user's chosen order from orderedCatalog.
        List<RokuSkin.Item> items = new ArrayList<>();
        for (RokuSkin.Item item : screen.orderedCatalog(kind)) {
            if (RokuSkin.allowedItem(screen.a, item)
                    && (!screen.favorites || favoriteKeys.contains(item.kind + ":" + item.id))
                    && (screen.category.isEmpty() || screen.category.equals(item.category)
                    || screen.category.equals("@recent") && recent(screen, item, recentSeries)
                    || screen.category.equals("@favorite") && favoriteKeys.contains(item.kind + ":" + item.id))
                    && AtvAdultCatalog.visible(screen, item)) {
                items.add(item);
            }
        }
        // The grid starts empty; append adds the first batch now and the scroll listener adds more
        // as the end nears. Five 135-unit columns fill the 675-unit width.
        screen.catalogVisible = items;
        screen.catalogLoaded = 0;
        screen.catalogScroll = new ScrollView(screen.a);
        screen.catalogScroll.setVerticalScrollBarEnabled(false);
        screen.catalogScroll.setClipToPadding(false);
        screen.catalogGrid = new GridLayout(screen.a);
        screen.catalogGrid.setColumnCount(COLUMNS);
        screen.catalogGrid.setClipChildren(false);
        screen.catalogScroll.addView(screen.catalogGrid);
        add(screen, screen.catalogScroll, 285, 328, 675, 212);
        append(screen);
        screen.catalogScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
                // Loads more once less than 180 design units of grid remain below the viewport, or
                // 360 px when y is 2.
                if (screen.catalogGrid.getHeight() - screen.catalogScroll.getScrollY()
                        - screen.catalogScroll.getHeight() < y(screen.a) * 180) append(screen);
            }
        });

        // True only when this screen has no content and a load for this kind and query is still
        // pending, which picks the loading message over the empty one.
        screen.catalogAwaitingData = screen.content.isEmpty()
                && RokuSkin.pendingCatalogs.get(screen.a) != null
                && RokuSkin.pendingCatalogs.get(screen.a).contains(kind + ":" + screen.query);
        if (items.isEmpty()) panel.title.setText(screen.catalogAwaitingData
                ? "Cargando catálogo…" : "Sin títulos en esta selección");
        else panel.select(items.get(0));
        screen.focus();
        return true;
    }

    /**
     * Series count as recent when their name is in the recent set, other kinds when a playback
     * position above 0 is stored under "position-" plus profile and id.
     */
    static boolean recent(RokuSkin.Screen screen, RokuSkin.Item item, Set<String> series) {
        return item.kind.equals("series") ? series.contains(item.name)
                : RokuSkin.store(screen.a).getLong("position-" + screen.profile + "-" + item.id, 0) > 0;
    }

    /**
     * Any unknown value, including "provider", shows the default label.
     */
    static String orderLabel(String value) {
        return value.equals("recent") ? "Ordenar por añadidos" :
                value.equals("rating") ? "Mejor valoración" :
                value.equals("az") ? "Nombre A-Z" :
                value.equals("za") ? "Nombre Z-A" : "Predeterminado";
    }

    /**
     * Offers five orders in a popup; the choice is saved under "sort-" plus profile and kind, and
     * the catalog is redrawn. restoreFocus is set to the sort button's content description so
     * focus goes back to it after the rebuild.
     */
    static void sort(Panel panel, String kind) {
        RokuSkin.Screen screen = panel.screen;
        PopupWindow popup = new PopupWindow(screen.a);
        LinearLayout content = new LinearLayout(screen.a);
        content.setOrientation(LinearLayout.VERTICAL);
        // This padding is in raw pixels, unlike the scaled sizes around it.
        content.setPadding(6, 6, 6, 6);
        content.setBackground(RokuSkin.shape(0xFF1A2227, 0xFF666666, y(screen.a) * 8));
        for (String value : new String[]{"provider", "recent", "rating", "az", "za"}) {
            Button item = screen.btn(orderLabel(value), () -> {
                RokuSkin.store(screen.a).edit().putString("sort-" + screen.profile + "-" + kind, value).apply();
                popup.dismiss();
                screen.restoreFocus = "4k-sort";
                screen.drawCatalog(kind);
            });
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(screen.a) * 12);
            content.addView(item, new LinearLayout.LayoutParams(-1, (int) (y(screen.a) * 36)));
        }
        popup.setContentView(content);
        popup.setWidth((int) (x(screen.a) * 190));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(panel.sort);
        // The first option takes focus so the D-pad works inside the popup at once.
        content.getChildAt(0).requestFocus();
    }

    /**
     * Positions derive from the width in design units: with 218 the name is 151 wide at x 15, the
     * count sits at x 168 and 34 wide, and the selected marker at x 214. A negative count shows an
     * ellipsis, which is what LivePanel.count gives on failure.
     */
    static View categoryRow(Activity activity, String label, int count, boolean selected, float width,
                            Runnable click) {
        FrameLayout row = new FrameLayout(activity);
        row.setFocusable(true);
        RokuSkin.touchFocus(row);
        row.setClickable(true);
        TextView name = words(activity, label, 12, selected ? RokuSkin.WHITE : 0xFFB7BEC0, false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, p(activity, 15, 11, width - 67, 23));
        TextView amount = words(activity, count < 0 ? "…" : String.valueOf(count), 12,
                selected ? RokuSkin.WHITE : 0xFFB7BEC0, false);
        amount.setGravity(Gravity.RIGHT);
        row.addView(amount, p(activity, width - 50, 11, 34, 23));
        if (selected) {
            View marker = new View(activity);
            marker.setBackgroundColor(RokuSkin.RED);
            row.addView(marker, p(activity, width - 4, 9, 2, 20));
        }
        row.setOnFocusChangeListener((value, focused) -> row.setBackground(RokuSkin.shape(
                focused ? 0x553B4C54 : 0, focused ? 0x55FFFFFF : 0, y(activity) * 3)));
        row.setOnClickListener(value -> click.run());
        return row;
    }

    /**
     * Adds up to 35 more posters from catalogVisible. With 80 items loaded moves 0 to 35, 35 to
     * 70, then 70 to 80; later calls add nothing. It returns true whenever the skin is on, even if
     * nothing was added.
     */
    static boolean append(RokuSkin.Screen screen) {
        if (!enabled(screen.a)) return false;
        Panel panel = panels.get(screen.a);
        if (panel == null || screen.catalogGrid == null) return true;
        // limit never passes the list size, so catalogLoaded never exceeds catalogVisible.size().
        int limit = Math.min(screen.catalogVisible.size(), screen.catalogLoaded + 35);
        for (int i = screen.catalogLoaded; i < limit; i++) {
            GridLayout.LayoutParams parameters = new GridLayout.LayoutParams();
            parameters.width = (int) (x(screen.a) * 135);
            parameters.height = (int) (y(screen.a) * 179);
            screen.catalogGrid.addView(poster(panel, screen.catalogVisible.get(i), false), parameters);
        }
        screen.catalogLoaded = limit;
        return true;
    }

    /**
     * Routes D-pad keys for home and catalog screens, checking in turn: the rail, the synopsis,
     * the home shelves, the catalog grid, then the category rows and sort button. true consumes
     * the key; false leaves it to default focus search.
     */
    static boolean move(RokuSkin.Screen screen, int key) {
        if (!enabled(screen.a) || screen.route.equals("profiles")) return false;
        View focus = screen.a.getCurrentFocus();
        Atv4kRail rail = rails.get(screen.a);
        Panel panel = panels.get(screen.a);
        if (rail != null && rail.contains(focus)) {
            // Up and down stay inside the rail; right leaves it for content, and any other key is
            // not consumed.
            if (rail.vertical(focus, key)) return true;
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Right from the rail goes to the last content focus if it is still shown, else
                // the catalog's category row, else the first home poster.
                View target = screen.lastContentFocus != null && screen.lastContentFocus.isShown()
                        ? screen.lastContentFocus
                        : panel != null && panel.catalog && screen.categoryFocus != null
                        ? screen.categoryFocus
                        : screen.homeRows.isEmpty() ? null : screen.homeRows.get(0).getChildAt(0);
                if (target == null && screen.homeRows.isEmpty()) screen.focus();
                else screen.contentFocus(target);
                return true;
            }
            return false;
        }
        if (panel == null) return false;
        if (focus == panel.infoScroll) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (panel.catalog) screen.contentFocus(screen.categoryFocus);
                else focusNavigation(screen);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT && panel.catalog) {
                screen.contentFocus(panel.sort);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                // At the bottom of the synopsis, down jumps to the first grid poster, or the first
                // shelf poster on home; otherwise up and down scroll it 35 units.
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && !panel.infoScroll.canScrollVertically(1)) {
                    boolean grid = panel.catalog && screen.catalogLoaded > 0;
                    View target = grid
                            ? screen.catalogGrid.getChildAt(0)
                            : screen.homeRows.isEmpty() ? null : screen.homeRows.get(0).getChildAt(0);
                    if (grid || !screen.homeRows.isEmpty()) screen.contentFocus(target);
                    return true;
                }
                panel.infoScroll.smoothScrollBy(0, (int) (y(screen.a) *
                        (key == KeyEvent.KEYCODE_DPAD_DOWN ? 35 : -35)));
                return true;
            }
        }
        // Left from a shelf's first poster opens the rail, and right stops at its last. Up from
        // the first shelf goes to the synopsis. Moving between shelves keeps the column, clamped
        // to the shorter row: index 7 into a five-poster row lands on index 4.
        if (screen.route.equals("home")) {
            for (int row = 0; row < screen.homeRows.size(); row++) {
                LinearLayout shelf = screen.homeRows.get(row);
                int index = shelf.indexOfChild(focus);
                if (index < 0) continue;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (index == 0) focusNavigation(screen);
                    else screen.contentFocus(shelf.getChildAt(index - 1));
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (index + 1 < shelf.getChildCount()) screen.contentFocus(shelf.getChildAt(index + 1));
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int target = row + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (target < 0) screen.contentFocus(panel.infoScroll);
                    else if (target < screen.homeRows.size()) {
                        LinearLayout nextRow = screen.homeRows.get(target);
                        screen.contentFocus(nextRow.getChildAt(
                                Math.min(index, nextRow.getChildCount() - 1)));
                        screen.homeScroll.smoothScrollTo(0,
                                Math.max(0, screen.homeShelves.get(target).getTop()
                                        - (int) (y(screen.a) * 37)));
                    }
                    return true;
                }
            }
        }
        // Grid moves by index with five columns: from 12, up goes to 7 and down to 17; left from
        // 10 (10 % 5 == 0) goes to the categories; right from 14 stays put; up from the first row
        // goes to sort.
        if (panel.catalog && screen.catalogGrid != null && RokuSkin.inside(focus, screen.catalogGrid)) {
            int index = screen.catalogGrid.indexOfChild(focus);
            if (index < 0) return false;
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                if (index < COLUMNS) {
                    screen.contentFocus(panel.sort);
                    return true;
                }
                index -= COLUMNS;
            } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                index += COLUMNS;
                // Loads the next batch before checking the target, so moving down past the loaded
                // edge reaches a poster when more items exist; past the last item focus stays.
                if (index >= screen.catalogLoaded) append(screen);
            } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (index % COLUMNS == 0) {
                    screen.contentFocus(screen.categoryFocus);
                    return true;
                }
                index--;
            } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (index % COLUMNS == COLUMNS - 1) return true;
                index++;
            }
            if (index >= 0 && index < screen.catalogLoaded) {
                screen.contentFocus(screen.catalogGrid.getChildAt(index));
            }
            return true;
        }
        // Category rows move up and down within the list; right enters the grid, or the sort
        // button when the grid is empty; left opens the rail. Down from sort enters the grid.
        if (panel.catalog && panel.categoryRows != null) {
            int index = panel.categoryRows.indexOfChild(focus);
            if (index >= 0) {
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int target = index + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (target >= 0 && target < panel.categoryRows.getChildCount()) {
                        screen.contentFocus(panel.categoryRows.getChildAt(target));
                    }
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    screen.contentFocus(screen.catalogLoaded > 0 ? screen.catalogGrid.getChildAt(0) : panel.sort);
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusNavigation(screen);
                    return true;
                }
            }
            if (focus == panel.sort && key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (screen.catalogLoaded > 0) screen.contentFocus(screen.catalogGrid.getChildAt(0));
                return true;
            }
        }
        return false;
    }

    /**
     * Search closes the keyboard first, then goes home; settings goes home. In a catalog, back
     * from the grid returns to the category list and a second back goes home. Other routes are
     * left to the caller.
     */
    static boolean back(RokuSkin.Screen screen) {
        if (!enabled(screen.a)) return false;
        if (screen.route.equals("search")) {
            if (screen.searchScreen != null && screen.searchScreen.closeKeyboard()) return true;
            screen.home();
            return true;
        }
        if (screen.route.equals("settings")) {
            screen.home();
            return true;
        }
        Panel panel = panels.get(screen.a);
        if (panel != null && panel.catalog) {
            if (screen.catalogGrid != null && RokuSkin.inside(screen.a.getCurrentFocus(), screen.catalogGrid)) {
                screen.contentFocus(screen.categoryFocus);
                return true;
            }
            screen.home();
            return true;
        }
        return false;
    }

    /**
     * Whole numbers get one decimal, so "8" shows "8.0". Other numbers round half up to two places
     * without trailing zeros: "7.456" gives "7.46" and "6.50" gives "6.5". Text that does not
     * parse, including an empty string, is returned unchanged.
     */
    static String displayRating(String value) {
        try {
            double numeric = Double.parseDouble(value);
            if (numeric == Math.rint(numeric)) return String.format(Locale.ROOT, "%.1f", numeric);
            return new BigDecimal(value)
                    .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Cache key combining featuredKey with the item's kind and id, so equal ids of different kinds
     * never share an entry.
     */
    static String extraKey(Activity activity, RokuSkin.Item item) {
        return RokuSkin.featuredKey(activity) + ":" + item.kind + ":" + item.id;
    }

    /**
     * Runs on the images executor and writes the item's fields directly, which render reads back
     * on the main handler. Live items and responses without an info object are marked loaded with
     * no Extra. An exception leaves infoLoaded false and caches nothing, so a later select tries
     * again.
     */
    static void fetch(Activity activity, RokuSkin.Item item) {
        try {
            if (item.kind.equals("live")) {
                item.infoLoaded = true;
                return;
            }
            Object preferences = RokuSkin.prefs(activity);
            String root = RokuSkin.str(preferences, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
            String action = item.kind.equals("series") ? "get_series_info" : "get_vod_info";
            String parameter = item.kind.equals("series") ? "series_id" : "vod_id";
            // Credentials and the id are URL-encoded as UTF-8; series use the series action and id
            // parameter, every other kind the video ones.
            String response = RokuSkin.read(root + "/player_api.php?action=" + action
                    + "&username=" + URLEncoder.encode(RokuSkin.str(preferences,
                    "getSharedPreferenceUsername"), "UTF-8")
                    + "&password=" + URLEncoder.encode(RokuSkin.str(preferences,
                    "getSharedPreferencePassword"), "UTF-8")
                    + "&" + parameter + "=" + URLEncoder.encode(item.id, "UTF-8"));
            JSONObject payload = new JSONObject(response);
            JSONObject information = payload.optJSONObject("info");
            if (information == null) {
                item.infoLoaded = true;
                return;
            }
            // Each field falls back to an alternative key: description for plot, actors for cast.
            item.plot = information.optString("plot", information.optString("description"));
            item.cast = information.optString("cast", information.optString("actors"));
            item.director = information.optString("director");
            // The backdrop may be an array, of which the first entry is used, or a single string;
            // a path starting with "/" is made absolute with a fixed image-host prefix.
            Object backdrop = information.opt("backdrop_path");
            if (backdrop instanceof JSONArray) item.backdrop = ((JSONArray) backdrop).optString(0);
            else if (backdrop instanceof String) item.backdrop = (String) backdrop;
            if (item.backdrop.startsWith("/")) item.backdrop = "https://image.tmdb.org/t/p/w1280" + item.backdrop;
            String reported = information.optString("rating");
            // The list's rating is kept unless the info response supplies a non-empty one.
            if (!reported.isEmpty()) item.rating = reported;
            Extra extra = new Extra();
            extra.genre = information.optString("genre");
            extra.duration = duration(information.optString("duration"),
                    information.optInt("duration_secs", 0));
            JSONArray seasons = payload.optJSONArray("seasons");
            JSONObject episodes = payload.optJSONObject("episodes");
            // Season count: the length of a non-empty seasons array, else the number of keys in
            // the episodes object, else 0.
            extra.seasons = seasons != null && seasons.length() > 0 ? seasons.length()
                    : episodes != null ? episodes.length() : 0;
            // A coarse size cap: once over 400 entries the whole cache is dropped before the new
            // entry goes in.
            if (extras.size() > 400) extras.clear();
            extras.put(extraKey(activity, item), extra);
            item.infoLoaded = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * A colon-separated value uses its first two fields as hours and minutes: "1:35:00" gives "1h
     * 35m" and "0:45:00" gives "45m". Otherwise seconds are used: 5400 gives "1h 30m" and 2700
     * gives "45m". A parse failure, or neither source, returns the raw text.
     */
    static String duration(String value, int seconds) {
        try {
            if (value.contains(":")) {
                String[] parts = value.split(":");
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                return (hours > 0 ? hours + "h " : "") + minutes + "m";
            }
            if (seconds > 0) return (seconds / 3600 > 0 ? seconds / 3600 + "h " : "")
                    + (seconds % 3600 / 60) + "m";
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Clears any horizontal shift before applying new params, so a view moved by another layout
     * lands at the given design position.
     */
    static void place(RokuSkin.LiveScreen live, View view, float left, float top,
                      float width, float height) {
        view.setTranslationX(0);
        view.setLayoutParams(p(live.a, left, top, width, height));
    }

    /**
     * Restyles the live TV screen and mirrors the host activity's state, which it reads by field
     * and method name, through a self-rescheduling tick.
     */
    static final class LivePanel {
        final RokuSkin.LiveScreen live;
        final Activity a;
        final View categoryBackground;
        final View channelBackground;
        final ScrollView categoryScroll;
        final LinearLayout categoryRows;
        final EditText categorySearch;
        final EditText channelSearch;
        final LinearLayout nameRow;
        final Button heart;
        final LinearLayout epgRows;
        final Button epg;
        final Button favorite;
        /**
         * Category objects copied from the activity's list, in the activity's order; indexes into
         * it are the category positions sent back to the activity.
         */
        final List<Object> groups = new ArrayList<>();
        /**
         * Channel counts per category keyed by id and name; cleared when the shown channel or its
         * favorite state changes, since either can change the counts.
         */
        final Map<String, Integer> counts = new HashMap<>();
        Runnable channelTask;
        boolean disposed;
        String shownId = "";
        /**
         * Signature of the guide text last drawn; events redraws only when a newly built signature
         * differs.
         */
        String shownEvents = "";
        boolean lastNativeFavorite;
        /**
         * -1 until the first tick reads category_pos, so the first tick always renders the
         * category rows.
         */
        int selectedCategory = -1;
        /**
         * Repeats every 1.2 s until disposed or the activity ends. While the player is full screen
         * it skips the work but still reschedules; exceptions are swallowed so one failed read
         * does not stop the polling.
         */
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (disposed || a.isFinishing() || a.isDestroyed()) return;
                if (!live.full()) {
                    try {
                        if (groups.isEmpty()) captureGroups();
                        int current = (Integer) RokuSkin.get(a, "category_pos");
                        if (current != selectedCategory) {
                            selectedCategory = current;
                            renderCategories();
                        }
                        Object channel = RokuSkin.get(a, "selectedChannel");
                        if (channel != null) {
                            String id = RokuSkin.str(channel, "getStream_id");
                            // A new channel id resets the guide signature and the counts so both
                            // are rebuilt.
                            if (!id.equals(shownId)) {
                                shownId = id;
                                shownEvents = "";
                                counts.clear();
                            }
                            boolean nativeFavorite = Boolean.TRUE.equals(RokuSkin.call(channel, "isIs_favorite"));
                            if (nativeFavorite != lastNativeFavorite) {
                                lastNativeFavorite = nativeFavorite;
                                counts.clear();
                                renderCategories();
                            }
                            updateFavorite(channel);
                            events(channel);
                        }
                    } catch (Exception ignored) {
                    }
                }
                RokuSkin.main.postDelayed(this, 1_200L);
            }
        };

        /**
         * Hides the host's direct children whose class is exactly View, along with the guide and
         * program fields, and installs its own category list, search fields, name row and buttons.
         * live.categories is replaced with the new scroll. A rail is created in live mode and
         * registered, and the tick starts.
         */
        LivePanel(RokuSkin.LiveScreen screen) {
            live = screen;
            a = screen.a;
            live.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF112329, 0xFF080B0E, 0xFF111315}));
            for (int index = 0; index < live.root.getChildCount(); index++) {
                View child = live.root.getChildAt(index);
                if (child.getClass() == View.class) child.setVisibility(View.GONE);
            }
            live.root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            ((TextView) live.categoryHeading).setText("TV en vivo");
            ((TextView) live.categoryHeading).setTextSize(TypedValue.COMPLEX_UNIT_PX, y(a) * 22);
            ((TextView) live.categoryHeading).setTextColor(0xFFAEB8BC);
            live.guide.setVisibility(View.GONE);
            live.categoryDivider.setVisibility(View.GONE);
            for (View view : new View[]{live.program, live.time, live.description, live.date, live.group}) {
                view.setVisibility(View.GONE);
            }
            live.previewHint.setVisibility(View.GONE);

            categoryBackground = new View(a);
            categoryBackground.setBackground(RokuSkin.shape(0x9A18262A, 0, y(a) * 6));
            live.root.addView(categoryBackground);
            channelBackground = new View(a);
            channelBackground.setBackground(RokuSkin.shape(0x770E1417, 0, y(a) * 6));
            live.root.addView(channelBackground);
            live.channels.bringToFront();
            live.categories.setVisibility(View.GONE);
            categoryScroll = new ScrollView(a);
            categoryScroll.setVerticalScrollBarEnabled(false);
            categoryRows = new LinearLayout(a);
            categoryRows.setOrientation(LinearLayout.VERTICAL);
            categoryScroll.addView(categoryRows);
            live.root.addView(categoryScroll);
            // Code that reads live.categories from now on gets this scroll rather than the hidden
            // original.
            live.categories = categoryScroll;
            categorySearch = search("Buscar categoría");
            channelSearch = search("Buscar canales");
            live.root.addView(categorySearch);
            live.root.addView(channelSearch);
            nameRow = new LinearLayout(a);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            // The name view is moved out of its old parent first, since a view can have only one
            // parent.
            if (live.name.getParent() instanceof ViewGroup) ((ViewGroup) live.name.getParent()).removeView(live.name);
            live.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(a) * 19);
            live.name.setTypeface(RokuSkin.type(a), Typeface.BOLD);
            live.name.setMaxLines(1);
            live.name.setMaxWidth((int) (x(a) * 390));
            nameRow.addView(live.name, new LinearLayout.LayoutParams(-2, -1));
            heart = action("", this::toggleFavorite);
            heart.setBackgroundColor(Color.TRANSPARENT);
            nameRow.addView(heart, new LinearLayout.LayoutParams((int) (x(a) * 33), (int) (y(a) * 30)));
            live.root.addView(nameRow);
            epgRows = new LinearLayout(a);
            epgRows.setOrientation(LinearLayout.VERTICAL);
            live.root.addView(epgRows);
            epg = action("EPG", live::showGuide);
            favorite = action("Agregar a los favoritos", this::toggleFavorite);
            live.root.addView(epg);
            live.root.addView(favorite);
            clocks(a, live.root);
            badge(a, live.root);
            Atv4kRail rail = new Atv4kRail(a, live.liveNav, new Atv4kRail.Actions() {
                @Override
                public void choose(String destination) {
                    if (destination.equals("live")) live.enterChannels();
                    else if (destination.equals("refresh")) refreshContent(a);
                    else if (destination.equals("exit")) Atv4kSkin.exit(a);
                    else if (destination.equals("account")) {
                        try {
                            Object preferences = RokuSkin.prefs(a);
                            new AlertDialog.Builder(a).setTitle("Mi cuenta")
                                    .setMessage("Usuario: " + RokuSkin.str(preferences, "getSharedPreferenceUsername")
                                            + "\nVencimiento: " + RokuSkin.str(preferences, "getSharedPreferenceExpireDate"))
                                    .setPositiveButton("Cerrar", null).show();
                        } catch (Exception ignored) {
                        }
                    } else {
                        // Other destinations click the live screen's own nav buttons by index:
                        // home 0, movie 2, series 3, multiscreen 4, search 5, favorites 6,
                        // anything else 7.
                        int source = destination.equals("home") ? 0 : destination.equals("movie") ? 2
                                : destination.equals("series") ? 3 : destination.equals("multiscreen") ? 4
                                : destination.equals("search") ? 5 : destination.equals("favorites") ? 6 : 7;
                        live.liveNavButtons[source].performClick();
                    }
                }

                @Override
                public void expand(boolean open) {
                    liveExpand(live, open);
                }
            }, true);
            rails.put(a, rail);
            rail.update(false, "live");
            // Category filtering reruns on every change; channel search waits 220 ms after the
            // last keystroke, each change cancelling the previous task.
            categorySearch.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable value) {
                    renderCategories();
                }
            });
            channelSearch.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable value) {
                    if (channelTask != null) RokuSkin.main.removeCallbacks(channelTask);
                    channelTask = new Runnable() {
                        @Override
                        public void run() {
                            filterChannels();
                        }
                    };
                    RokuSkin.main.postDelayed(channelTask, 220);
                }
            });
            // The search key hides the keyboard and moves focus to the first category, or to the
            // channels for channel search after filtering at once.
            categorySearch.setOnEditorActionListener((view, id, event) -> {
                keyboard(false, view);
                if (categoryRows.getChildCount() > 0) categoryRows.getChildAt(0).requestFocus();
                return true;
            });
            channelSearch.setOnEditorActionListener((view, id, event) -> {
                filterChannels();
                keyboard(false, view);
                live.channels.requestFocus();
                return true;
            });
            RokuSkin.main.post(tick);
        }

        /**
         * A StateListDrawable uses the first state that matches, so the focused state must come
         * before the empty catch-all state.
         */
        Button action(String label, Runnable click) {
            Button button = RokuSkin.button(a, label, value -> click.run());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(a) * 12);
            button.setPadding((int) (x(a) * 8), 0, (int) (x(a) * 8), 0);
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused},
                    RokuSkin.shape(0xFF405158, RokuSkin.WHITE, y(a) * 5));
            state.addState(new int[0], RokuSkin.shape(0xFF303234, 0, y(a) * 5));
            button.setBackground(state);
            return button;
        }

        EditText search(String hint) {
            EditText input = new EditText(a);
            input.setHint(hint);
            input.setSingleLine(true);
            input.setTextColor(RokuSkin.WHITE);
            input.setHintTextColor(0xFFAAB2B6);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(a) * 13);
            input.setPadding((int) (x(a) * 13), 0, (int) (x(a) * 10), 0);
            input.setBackground(RokuSkin.shape(0x33151E22, 0xFF3B484E, y(a) * 22));
            input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            return input;
        }

        /**
         * Returns quietly if the input method service is missing; hiding uses the target's window
         * token.
         */
        void keyboard(boolean open, View target) {
            InputMethodManager manager = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (manager == null) return;
            if (open) manager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            else manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }

        /**
         * Sets category mode positions first: categories at x 49 to 245, channels at 249 to 475
         * and a 480 by 270 player. Without category mode the later calls move channels to the left
         * edge and widen the player to 620 by 349, both close to 16:9.
         */
        void layout(boolean categoryMode) {
            live.groupsOpen = categoryMode;
            place(live, live.categoryHeading, 65, 20, 245, 29);
            place(live, categoryBackground, 49, 54, 196, 486);
            place(live, channelBackground, 249, 54, 226, 486);
            place(live, categorySearch, 52, 59, 190, 34);
            place(live, channelSearch, 252, 59, 220, 34);
            place(live, categoryScroll, 50, 96, 194, 444);
            place(live, live.channels, 251, 96, 224, 444);
            place(live, live.stage, 480, 54, 480, 270);
            live.stage.setPadding(0, 0, 0, 0);
            live.stage.setForeground(null);
            live.stage.setClipToOutline(false);
            live.previewHint.setVisibility(View.GONE);
            place(live, nameRow, 487, 335, 465, 34);
            place(live, epgRows, 487, 374, 465, 118);
            place(live, epg, 487, 502, 102, 29);
            place(live, favorite, 598, 502, 160, 29);
            categoryScroll.setVisibility(categoryMode ? View.VISIBLE : View.GONE);
            categorySearch.setVisibility(categoryMode ? View.VISIBLE : View.GONE);
            categoryBackground.setVisibility(categoryMode ? View.VISIBLE : View.GONE);
            if (!categoryMode) {
                place(live, channelBackground, 49, 54, 266, 486);
                place(live, channelSearch, 52, 59, 260, 34);
                place(live, live.channels, 51, 96, 264, 444);
                place(live, live.stage, 320, 54, 620, 349);
                place(live, nameRow, 327, 410, 615, 34);
                place(live, epgRows, 327, 448, 615, 54);
                place(live, epg, 327, 505, 102, 29);
                place(live, favorite, 438, 505, 180, 29);
            }
            if (groups.isEmpty()) captureGroups();
        }

        /**
         * Replaces groups only when the activity field is a list; otherwise, or on failure, the
         * previous groups stay.
         */
        void captureGroups() {
            try {
                Object value = RokuSkin.get(a, "categoryModels");
                if (value instanceof List) {
                    groups.clear();
                    groups.addAll((List<?>) value);
                    renderCategories();
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Counts a category's channels through a reflective query using the adapter's playlist
         * flag and the saved live order. A success is cached; a failure returns -1, shown as an
         * ellipsis, and is not cached, so the next render tries again.
         */
        int count(Object group) {
            String key = RokuSkin.str(group, "getId") + ":" + RokuSkin.str(group, "getName");
            Integer cached = counts.get(key);
            if (cached != null) return cached;
            try {
                Object adapter = RokuSkin.get(a, "categoryAdapter");
                boolean playlist = Boolean.TRUE.equals(RokuSkin.get(adapter, "is_m3u"));
                int order = (Integer) RokuSkin.call(RokuSkin.prefs(a), "getSharedPreferenceLiveOrder");
                Object list = RokuSkin.invoke(RokuSkin.realm(), "getLiveChannelsByCategory",
                        new Class[]{Class.forName("com.flextv.livestore.models.CategoryModel"),
                                String.class, boolean.class, int.class}, group, "", playlist, order);
                int value = ((Number) RokuSkin.call(list, "size")).intValue();
                counts.put(key, value);
                return value;
            } catch (Exception ignored) {
                return -1;
            }
        }

        /**
         * Rebuilds every row. If focus was inside the list, the row with the same content
         * description gets it back. A first group whose name contains "group" or "grupo" is
         * skipped, and others must contain the search term. Indexes stay positions in groups, so
         * skipped rows do not shift them.
         */
        void renderCategories() {
            View currentFocus = a.getCurrentFocus();
            String restoreDescription = currentFocus != null && RokuSkin.inside(currentFocus, categoryRows)
                    ? String.valueOf(currentFocus.getContentDescription()) : "";
            categoryRows.removeAllViews();
            String term = categorySearch.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < groups.size(); i++) {
                Object group = groups.get(i);
                String name = RokuSkin.str(group, "getName");
                if (i == 0 && (name.toLowerCase(Locale.ROOT).contains("group")
                        || name.toLowerCase(Locale.ROOT).contains("grupo"))) continue;
                if (!term.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(term)) continue;
                final int index = i;
                // The click calls the activity's private method by name with the model, its index
                // and true, then records the selection, reapplies any channel filter, redraws to
                // move the highlight and sends focus to the channels.
                View row = categoryRow(a, name, count(group), i == selectedCategory, 194, () -> {
                    try {
                        Method select = a.getClass().getDeclaredMethod("lambda$onCreate$0",
                                Class.forName("com.flextv.livestore.models.CategoryModel"), Integer.class, Boolean.class);
                        select.setAccessible(true);
                        select.invoke(a, group, index, true);
                        selectedCategory = index;
                        if (channelSearch.getText().length() > 0) filterChannels();
                        renderCategories();
                        live.channels.requestFocus();
                    } catch (Exception failure) {
                        RokuSkin.toast(a, "No se pudo abrir la categoría");
                    }
                });
                row.setContentDescription("live-category:" + index);
                categoryRows.addView(row, new LinearLayout.LayoutParams(-1, (int) (y(a) * 38)));
                if (restoreDescription.equals(row.getContentDescription())) row.requestFocus();
            }
        }

        /**
         * Hands the current search text to the activity's own search method; a failure only shows
         * a message.
         */
        void filterChannels() {
            try {
                Method search = a.getClass().getDeclaredMethod("searchChannelsInCategory", String.class);
                search.setAccessible(true);
                search.invoke(a, channelSearch.getText().toString());
            } catch (Exception failure) {
                RokuSkin.toast(a, "No se pudo buscar en esta categoría");
            }
        }

        /**
         * desired is true only when neither this app's set nor the host's flag marks the channel.
         * Neither set: add locally and click the host's favorite image. Only local: remove, no
         * click. Only host: click to clear. Both: remove and click. The click happens only when
         * the host flag differs from desired.
         */
        void toggleFavorite() {
            try {
                Object channel = RokuSkin.get(a, "selectedChannel");
                if (channel == null) return;
                String id = "live:" + RokuSkin.str(channel, "getStream_id");
                SharedPreferences preferences = RokuSkin.store(a);
                String profile = preferences.getString("profile", "principal");
                Set<String> favorites = new HashSet<>(preferences.getStringSet("fav-" + profile, new HashSet<>()));
                boolean currentlyFavorite = Boolean.TRUE.equals(RokuSkin.call(channel, "isIs_favorite"));
                boolean desired = !favorites.contains(id) && !currentlyFavorite;
                if (desired) favorites.add(id); else favorites.remove(id);
                if (currentlyFavorite != desired) ((View) RokuSkin.get(a, "image_fav")).performClick();
                RokuSkin.store(a).edit().putStringSet("fav-" + profile, favorites).apply();
                counts.clear();
                renderCategories();
                updateFavorite(channel);
            } catch (Exception failure) {
                RokuSkin.toast(a, "No se pudo actualizar el favorito");
            }
        }

        /**
         * A channel counts as favorite if the local set or the host's flag says so, which sets the
         * button text and colours the heart red or white.
         */
        void updateFavorite(Object channel) {
            String profile = RokuSkin.store(a).getString("profile", "principal");
            boolean favorite = RokuSkin.store(a).getStringSet("fav-" + profile, new HashSet<>())
                    .contains("live:" + RokuSkin.str(channel, "getStream_id"));
            if (!favorite) {
                try { favorite = Boolean.TRUE.equals(RokuSkin.call(channel, "isIs_favorite")); }
                catch (Exception ignored) { }
            }
            this.favorite.setText(favorite ? "Quitar de favoritos" : "Agregar a los favoritos");
            Atv4kRail.Glyph icon = new Atv4kRail.Glyph("favorites",
                    favorite ? RokuSkin.RED : RokuSkin.WHITE);
            icon.setBounds(0, 0, (int) (x(a) * 20), (int) (y(a) * 22));
            heart.setCompoundDrawables(icon, null, null, null);
            heart.setContentDescription(favorite ? "Quitar de favoritos" : "Agregar a favoritos");
        }

        /**
         * Builds a signature from the channel id, each event's start and title, and the current
         * event, and redraws only when it changes. A null list means loading; the load callback
         * clears shownEvents so the next tick redraws. Up to four events are shown, starting at
         * the current one, which is highlighted.
         */
        void events(Object channel) {
            String id = RokuSkin.str(channel, "getStream_id");
            List<LiveEpg.Event> events = LiveEpg.get(a, id, () -> {
                if (!disposed && !live.full()) shownEvents = "";
            });
            StringBuilder signature = new StringBuilder(id);
            if (events != null) for (LiveEpg.Event event : events) signature.append('|').append(event.begins).append(':').append(event.title);
            LiveEpg.Event now = LiveEpg.now(events);
            if (now != null) signature.append("|now:").append(now.begins);
            String next = signature.toString();
            if (next.equals(shownEvents)) return;
            shownEvents = next;
            epgRows.removeAllViews();
            if (events == null || events.isEmpty()) {
                epgRows.addView(words(a, events == null ? "Cargando programación…" : "Programación no disponible",
                        12, RokuSkin.WHITE, false));
                return;
            }
            LiveEpg.Event current = LiveEpg.now(events);
            // Without a current event, the list is shown from its first entry.
            int start = current == null ? 0 : events.indexOf(current);
            for (int index = start; index < Math.min(events.size(), start + 4); index++) {
                LiveEpg.Event event = events.get(index);
                TextView row = words(a, event.start + " ~ " + event.end + "   " + event.title,
                        11.5f, index == start ? 0xFFDFDB4F : RokuSkin.WHITE, false);
                row.setSingleLine(true);
                row.setEllipsize(TextUtils.TruncateAt.END);
                epgRows.addView(row, new LinearLayout.LayoutParams(-1, (int) (y(a) * 27)));
            }
        }

        /**
         * The flag stops a tick that is already queued, since removeCallbacks cannot stop one that
         * is running.
         */
        void dispose() {
            disposed = true;
            RokuSkin.main.removeCallbacks(tick);
            if (channelTask != null) RokuSkin.main.removeCallbacks(channelTask);
        }
    }

    /**
     * Creates the panel once per activity, then applies the layout and optionally moves focus. On
     * a runtime failure it stores the original skin, finishes the live activity and redraws home
     * once that activity is free. It returns true whenever the skin is on, failure included.
     */
    static boolean liveGroups(RokuSkin.LiveScreen live, boolean open, boolean focus) {
        if (!enabled(live.a)) return false;
        try {
            LivePanel panel = livePanels.get(live.a);
            if (panel == null) {
                panel = new LivePanel(live);
                livePanels.put(live.a, panel);
            }
            panel.layout(open);
            if (focus) {
                if (open) panel.categorySearch.requestFocus();
                else live.channels.requestFocus();
            }
        } catch (RuntimeException failure) {
            RokuSkin.store(live.a).edit().putString("interfaceSkin", "original").commit();
            RokuSkin.Screen home = RokuSkin.homeFor(live.a);
            live.a.finish();
            if (home != null) RokuSkin.main.post(new Runnable() {
                @Override
                public void run() {
                    if (!home.a.isFinishing()) home.home();
                }
            });
            Log.e("ATV-4k", "Live presentation fallback", failure);
        }
        return true;
    }

    /**
     * The rail expands only when it exists, shows words in live mode and opening was requested;
     * the result is also stored on the live screen.
     */
    static boolean liveExpand(RokuSkin.LiveScreen live, boolean open) {
        if (!enabled(live.a)) return false;
        Atv4kRail rail = rails.get(live.a);
        live.liveNavExpanded = rail != null && rail.liveWords && open;
        if (rail != null) rail.update(live.liveNavExpanded, "live");
        return true;
    }

    /**
     * Only opening is handled: the player fills its parent with no shift.
     */
    static void fullViewport(RokuSkin.LiveScreen live, boolean open) {
        if (!enabled(live.a) || !open) return;
        live.stage.setTranslationX(0);
        live.stage.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Outside full screen, hides the full panel and returns focus to the preview button; true
     * means the close was handled.
     */
    static boolean guideClosed(RokuSkin.LiveScreen live) {
        if (!enabled(live.a) || live.full()) return false;
        if (live.fullPanel != null) live.fullPanel.setVisibility(View.GONE);
        live.previewButton.requestFocus();
        return true;
    }

    static void liveHelp(RokuSkin.LiveScreen live, View overlay) {
        if (enabled(live.a)) overlay.setVisibility(View.GONE);
    }

    /**
     * Walks the ContextWrapper chain for up to 12 steps, stopping at a context that is not a
     * wrapper or wraps itself, and returns null when no activity is found.
     */
    static Activity activity(View view) {
        Context context = view.getContext();
        for (int step = 0; step < 12 && context != null; step++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) break;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        return null;
    }

    /**
     * Sets the row height to 38 design units and each known icon to 23 by 23; false when no
     * activity is found or the skin is off, so the caller keeps its own sizing.
     */
    static boolean prepareChannelRow(View row) {
        Activity activity = activity(row);
        if (activity == null || !enabled(activity)) return false;
        ViewGroup.LayoutParams rowParameters = row.getLayoutParams();
        if (rowParameters != null) {
            rowParameters.height = (int) (y(activity) * 38);
            row.setLayoutParams(rowParameters);
        }
        for (String id : new String[]{"image_channel", "image_logo"}) {
            View image = row.findViewById(RokuSkin.id(activity, id));
            if (image == null) continue;
            ViewGroup.LayoutParams icon = image.getLayoutParams();
            icon.width = (int) (x(activity) * 23);
            icon.height = (int) (y(activity) * 23);
            image.setLayoutParams(icon);
            if (image instanceof ImageView) ((ImageView) image).setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        return true;
    }

    /**
     * Reapplies text and background to each row present in the channel list based on whether it
     * holds focus; the caller runs it again as focus moves.
     */
    static boolean styleRows(RokuSkin.LiveScreen live) {
        if (!enabled(live.a)) return false;
        if (live.channels instanceof ViewGroup) {
            ViewGroup list = (ViewGroup) live.channels;
            for (int index = 0; index < list.getChildCount(); index++) {
                View row = list.getChildAt(index);
                TextView name = row.findViewById(RokuSkin.id(live.a, "txt_name"));
                TextView number = row.findViewById(RokuSkin.id(live.a, "txt_num"));
                if (name != null) {
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(live.a) * 11.5f);
                    name.setTextColor(row.hasFocus() ? RokuSkin.WHITE : 0xFFBAC1C4);
                    name.setSingleLine(true);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (number != null) {
                    number.setTextSize(TypedValue.COMPLEX_UNIT_PX, y(live.a) * 9);
                    number.setTextColor(RokuSkin.WHITE);
                }
                row.setBackground(RokuSkin.shape(row.hasFocus() ? 0x55394B52 : 0,
                        row.hasFocus() ? 0x66FFFFFF : 0, y(live.a) * 4));
            }
        }
        return true;
    }

    /**
     * Handles keys for the live screen outside full screen and the guide. Navigation acts on
     * ACTION_DOWN, clicks and back on ACTION_UP, yet both halves return true so the unused half
     * never reaches default handling.
     */
    static boolean liveKey(RokuSkin.LiveScreen live, KeyEvent event) {
        if (!enabled(live.a) || live.full() || live.guideOpen) return false;
        LivePanel panel = livePanels.get(live.a);
        if (panel == null) return false;
        int key = event.getKeyCode();
        View focus = live.a.getCurrentFocus();
        Atv4kRail rail = rails.get(live.a);
        if (key == KeyEvent.KEYCODE_BACK) {
            // Back on release: from a search field closes the keyboard, from the rail finishes the
            // activity, with categories open closes them, otherwise opens them.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (focus instanceof EditText) {
                    panel.keyboard(false, focus);
                    live.channels.requestFocus();
                } else if (rail != null && rail.contains(focus)) {
                    live.a.finish();
                } else if (live.groupsOpen) {
                    panel.layout(false);
                    if (rail != null) rail.button("live").requestFocus();
                } else {
                    panel.layout(true);
                    panel.categorySearch.requestFocus();
                }
            }
            return true;
        }
        if (rail != null && rail.contains(focus)) {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left is kept inside the rail along with up and down, so focus cannot leave it
                // sideways; right goes to the channels.
                if (event.getAction() == KeyEvent.ACTION_DOWN) rail.vertical(focus, key);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) live.enterChannels();
                return true;
            }
            if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP && focus != null) focus.performClick();
                return true;
            }
        }
        if (focus instanceof EditText) {
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    panel.keyboard(false, focus);
                    View target = focus == panel.categorySearch && panel.categoryRows.getChildCount() > 0
                            ? panel.categoryRows.getChildAt(0) : live.channels;
                    target.requestFocus();
                }
                return true;
            }
            return false;
        }
        int categoryIndex = panel.categoryRows.indexOfChild(focus);
        if (categoryIndex >= 0) {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Up from the first category goes to the category search field; down past the
                    // last does nothing.
                    int next = categoryIndex + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (next < 0) panel.categorySearch.requestFocus();
                    else if (next < panel.categoryRows.getChildCount()) panel.categoryRows.getChildAt(next).requestFocus();
                }
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && rail != null) rail.button("live").requestFocus();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) live.channels.requestFocus();
                return true;
            }
            if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) focus.performClick();
                return true;
            }
        }
        View target = null;
        if (key == KeyEvent.KEYCODE_DPAD_LEFT && RokuSkin.inside(focus, live.channels)) {
            target = panel.categoryRows.getChildCount() > 0 ? panel.categoryRows.getChildAt(0) : panel.categorySearch;
        } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT && RokuSkin.inside(focus, live.channels)) {
            target = live.previewButton;
        } else if (key == KeyEvent.KEYCODE_DPAD_UP && RokuSkin.inside(focus, live.channels)) {
            try {
                // A previous-channel position of 0 or less is taken as the top of the list, so up
                // goes to channel search; on a read failure the key falls through.
                int position = (Integer) RokuSkin.get(live.a, "pre_channel_pos");
                if (position <= 0) target = panel.channelSearch;
            } catch (Exception ignored) {
            }
        } else if (focus == live.previewButton && key == KeyEvent.KEYCODE_DPAD_DOWN) target = panel.epg;
        else if (focus == live.previewButton && key == KeyEvent.KEYCODE_DPAD_LEFT) target = live.channels;
        else if (focus == panel.epg && key == KeyEvent.KEYCODE_DPAD_RIGHT) target = panel.favorite;
        else if (focus == panel.favorite && key == KeyEvent.KEYCODE_DPAD_LEFT) target = panel.epg;
        else if ((focus == panel.epg || focus == panel.favorite) && key == KeyEvent.KEYCODE_DPAD_UP) target = live.previewButton;
        if (target != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Category mode opens before the focus request because its rows and search field
                // are GONE otherwise and cannot take focus.
                if (target == panel.categorySearch || RokuSkin.inside(target, panel.categoryRows)) panel.layout(true);
                target.requestFocus();
            }
            return true;
        }
        if ((focus == panel.epg || focus == panel.favorite)
                && (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER)) {
            if (event.getAction() == KeyEvent.ACTION_UP) focus.performClick();
            return true;
        }
        return false;
    }

    /**
     * Empty before and during change callbacks, so subclasses only write afterTextChanged.
     */
    abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence value, int start, int before, int count) {
        }
    }
}

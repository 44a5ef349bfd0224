/*
 * Builds a native series detail screen over any activity whose simple class name is
 * SeriesInfoActivity, hiding that activity's first content child and drawing its own hero area,
 * action buttons, season shelf and episode list on top. attach makes one Detail per activity and
 * calls start, which builds the views, installs a window callback that intercepts keys, and then
 * calls fetch. fetch downloads the series info on a background thread and posts the parsed JSON
 * back through RokuSkin.main, where render fills the texts and season buttons and showEpisodes
 * fills rows for the chosen season. The favourite flag and last chosen season are kept per profile
 * in RokuSkin.store.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native series detail screen laid over SeriesInfoActivity. */
final class ZenbuSeries {
    /**
     * Keyed by activity; a Detail holds its activity, so destroy() removes the entry.
     */
    static final Map<Activity, Detail> details = new WeakHashMap<>();

    /**
     * Only activities with the simple class name SeriesInfoActivity get a screen, and a second
     * attach for the same activity is ignored because the map already holds it, so start runs once
     * per activity instance.
     */
    static void attach(Activity activity) {
        if (!activity.getClass().getSimpleName().equals("SeriesInfoActivity")
                || details.containsKey(activity)) return;
        Detail detail = new Detail(activity);
        // The entry is stored before start runs, so even if start fails partway (its exceptions
        // are only logged) later attach calls for this activity do nothing.
        details.put(activity, detail);
        detail.start();
    }

    /**
     * Removing the entry does not stop a fetch already running; its success callback checks
     * isFinishing and isDestroyed before touching views.
     */
    static void destroy(Activity activity) {
        details.remove(activity);
    }

    /**
     * Per-activity state: the parsed response in data, its info and episodes objects, the chosen
     * season key, and the views built in start.
     */
    static class Detail {
        final Activity activity, a;
        /**
         * Design units are 960x540 and the smaller ratio is used so the layout fits both axes; a
         * 1920x1080 display gives min(2, 2) = 2, while 1280x1080 gives min(1.333, 2) = 1.333.
         */
        final float scale;
        String seriesId;
        String name;
        /**
         * Stays null until the first successful fetch, and play refuses to start until then.
         */
        JSONObject data;
        JSONObject episodeGroups;
        JSONObject info;
        /**
         * Empty until render picks a season, so showEpisodes must not run before render sets it.
         */
        String selectedSeason = "";

        FrameLayout root;
        ScrollView scroll;
        LinearLayout content;
        FrameLayout hero;
        ImageView backdrop;
        TextView title;
        TextView genre;
        TextView meta;
        TextView plot;
        TextView people;
        Button watch;
        Button favorite;
        LinearLayout episodes;
        TextView status;
        boolean closed;
        /**
         * Keys of the episodes object in sorted order; seasonButtons follows the same order, each
         * button tagged with its key.
         */
        final List<String> seasons = new ArrayList<>();
        final List<Button> seasonButtons = new ArrayList<>();

        Detail(Activity activity) {
            this.activity = this.a = activity;
            scale = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 960f,
                    activity.getResources().getDisplayMetrics().heightPixels / 540f);
            // If series_id is missing, URLEncoder.encode in fetch throws and the failure message
            // is shown.
            seriesId = activity.getIntent().getStringExtra("series_id");
            name = activity.getIntent().getStringExtra("name");
            // Fallback title; render replaces it with info.name when the response has one.
            if (name == null) name = "Serie";
        }

        /**
         * size is in design units and is set as raw pixels times scale, so 12 at scale 2 gives 24
         * px regardless of the size RokuSkin.text applied.
         */
        TextView words(String text, int size, int color) {
            TextView item = RokuSkin.text(activity, text, size, color);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
            item.setIncludeFontPadding(false);
            return item;
        }

        /**
         * x, y, width and height are design units; scale is handed to RokuSkin.pos for the
         * conversion.
         */
        void add(FrameLayout parent, View child, float x, float y, float width, float height) {
            parent.addView(child, RokuSkin.pos(x, y, width, height, scale));
        }

        /**
         * Every action button gets a 12-unit label; the callback runs on click.
         */
        Button action(String label, final Runnable callback) {
            Button item = RokuSkin.button(activity, label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.run();
                }
            });
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * scale);
            return item;
        }

        /**
         * The whole build is inside one try so a failure is logged instead of crashing the
         * activity. The order matters: watch, favorite, root and episodes must exist before
         * updateFavorite, installKeys and fetch use them.
         */
        void start() {
            try {
                ViewGroup contentView = activity.findViewById(android.R.id.content);
                // Hides the original layout's first child so the overlay replaces it on screen;
                // those views stay attached.
                if (contentView.getChildCount() > 0) contentView.getChildAt(0).setVisibility(View.GONE);
                root = new FrameLayout(activity);
                root.setBackgroundColor(RokuSkin.BG);
                // -1 is MATCH_PARENT for both width and height.
                contentView.addView(root, new ViewGroup.LayoutParams(-1, -1));

                scroll = new ScrollView(activity);
                scroll.setFillViewport(true);
                scroll.setVerticalScrollBarEnabled(false);
                add(root, scroll, 0, 0, 960, 540);
                content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(content);

                hero = new FrameLayout(activity);
                // The hero starts 285 units tall and is enlarged to 335 further down, so the
                // favourite and back buttons at y 294 (bottom edge 326) fit inside it.
                content.addView(hero, new LinearLayout.LayoutParams(-1, (int) (285 * scale)));
                backdrop = new ImageView(activity);
                backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                add(hero, backdrop, 0, 0, 960, 285);
                View wash = new View(activity);
                // Left-to-right gradient from the background colour to translucent darkens the
                // left side where the texts sit over the backdrop.
                wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] { RokuSkin.BG, 0xD008090A, 0x3308090A }));
                add(hero, wash, 0, 0, 960, 285);
                View bottom = new View(activity);
                bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[] { RokuSkin.BG, 0x00000000 }));
                // Fades the last 80 units of the backdrop (y 205 to 285) into the background
                // colour.
                add(hero, bottom, 0, 205, 960, 80);

                title = words(name, 25, RokuSkin.WHITE);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                add(hero, title, 82, 36, 700, 61);
                genre = words("", 12, RokuSkin.WHITE);
                add(hero, genre, 82, 101, 650, 22);
                meta = words("", 11, RokuSkin.SOFT);
                add(hero, meta, 82, 130, 700, 24);
                plot = words("", 11, RokuSkin.SOFT);
                plot.setMaxLines(3);
                plot.setEllipsize(TextUtils.TruncateAt.END);
                add(hero, plot, 82, 163, 610, 55);
                people = words("", 10, RokuSkin.SOFT);
                people.setMaxLines(1);
                people.setEllipsize(TextUtils.TruncateAt.END);
                add(hero, people, 82, 222, 830, 25);

                // With rows present this clicks the first row of the selected season; with none
                // (still loading, failed, or empty season) it refetches through retry.
                watch = action("Ver episodios", new Runnable() {
                    @Override
                    public void run() {
                        if (episodes != null && episodes.getChildCount() > 0)
                            episodes.getChildAt(0).performClick();
                        else retry();
                    }
                });
                add(hero, watch, 82, 254, 145, 32);
                favorite = action("♡", new Runnable() {
                    @Override
                    public void run() {
                        // Favourites live in a string set per profile under "fav-<profile>", with
                        // "principal" as the default profile.
                        String key = "fav-" + RokuSkin.store(activity).getString("profile", "principal");
                        // The stored set is copied before changing it. add returns false when the
                        // marker is already present, which turns the add into a toggle: absent
                        // markers are added, present ones removed.
                        Set<String> favorites = new HashSet<>(
                                RokuSkin.store(activity).getStringSet(key, new HashSet<String>()));
                        String marker = "series:" + seriesId;
                        if (!favorites.add(marker)) favorites.remove(marker);
                        RokuSkin.store(activity).edit().putStringSet(key, favorites).apply();
                        updateFavorite();
                    }
                });
                add(hero, favorite, 82, 294, 32, 32);
                Button back = action("Volver", new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
                add(hero, back, 124, 294, 72, 32);

                // Enlarges the hero from 285 to 335 units so the second row of buttons is not
                // clipped.
                hero.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (335 * scale)));
                // The status line sits under the hero; render later inserts the season shelf
                // between it and the episode list.
                status = words("Cargando episodios…", 12, RokuSkin.SOFT);
                status.setPadding((int) (82 * scale), (int) (12 * scale), 0, 0);
                content.addView(status);
                episodes = new LinearLayout(activity);
                episodes.setOrientation(LinearLayout.VERTICAL);
                content.addView(episodes);
                updateFavorite();
                // Initial focus on watch; the key handler also falls back to watch when nothing
                // has focus.
                watch.requestFocus();
                MobileSkin.series(this);
                installKeys();
                // Fetch runs last so render finds every view it writes to.
                fetch();
            } catch (Exception error) {
                Log.e("ATV-Series", "Details", error);
            }
        }

        /**
         * Reads the same key the toggle writes; a filled heart means "series:<seriesId>" is in the
         * set.
         */
        void updateFavorite() {
            String profile = RokuSkin.store(activity).getString("profile", "principal");
            Set<String> favorites = RokuSkin.store(activity)
                    .getStringSet("fav-" + profile, new HashSet<String>());
            favorite.setText(favorites.contains("series:" + seriesId) ? "♥" : "♡");
        }

        /**
         * Network work runs on a new named thread; views are touched only inside runnables posted
         * to RokuSkin.main.
         */
        void fetch() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object preferences = RokuSkin.prefs(activity);
                        // Trailing slashes are stripped so a server value ending in "/" does not
                        // produce "//player_api.php".
                        String server = RokuSkin.str(preferences, "getSharedPreferenceServerUrl")
                                .replaceAll("/+$", "");
                        // Username, password and series id are URL-encoded as UTF-8; a response
                        // that is not a JSON object throws and goes to the failure branch.
                        final JSONObject result = new JSONObject(RokuSkin.read(server
                                + "/player_api.php?action=get_series_info&username="
                                + URLEncoder.encode(RokuSkin.str(preferences, "getSharedPreferenceUsername"), "UTF-8")
                                + "&password="
                                + URLEncoder.encode(RokuSkin.str(preferences, "getSharedPreferencePassword"), "UTF-8")
                                + "&series_id=" + URLEncoder.encode(seriesId, "UTF-8")));
                        RokuSkin.main.post(new Runnable() {
                            @Override
                            public void run() {
                                // The result is dropped when the activity is going away.
                                if (activity.isFinishing() || activity.isDestroyed()) return;
                                // data is set before render, so episode clicks are accepted from
                                // this point on.
                                data = result;
                                render();
                            }
                        });
                    } catch (Exception error) {
                        // Any failure (network, parsing, missing preferences) lands here; the
                        // message points to the watch button, which calls retry while no episode
                        // rows exist.
                        RokuSkin.main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing())
                                    status.setText("No se pudieron cargar los episodios. Pulsa Ver episodios para volver a intentarlo.");
                            }
                        });
                    }
                }
            }, "ATV-Series-detail").start();
        }

        void render() {
            try {
                // A missing info object becomes an empty one so every optString below falls back
                // to its default.
                info = data.optJSONObject("info");
                if (info == null) info = new JSONObject();
                name = info.optString("name", name);
                title.setText(name);
                genre.setText(info.optString("genre"));
                // Accepts either key spelling. The year is the first four characters, so
                // "2019-05-03" gives "2019"; a value of four or fewer characters, including empty,
                // is used as it is.
                String date = info.optString("releaseDate", info.optString("releasedate"));
                String year = date.length() > 4 ? date.substring(0, 4) : date;
                meta.setText("★ " + info.optString("rating", "—") + "   " + year);
                plot.setText(info.optString("plot"));
                people.setText("Reparto: " + info.optString("cast", "No disponible")
                        + "   ·   Dirección: " + info.optString("director", "No disponible"));
                JSONArray backdrops = info.optJSONArray("backdrop_path");
                // Uses the first backdrop_path entry; when the array is absent or empty, optString
                // falls back to cover.
                String image = backdrops == null ? info.optString("cover")
                        : backdrops.optString(0, info.optString("cover"));
                // The "backdrops" setting defaults to true; when false the backdrop image stays
                // empty.
                if (RokuSkin.store(activity).getBoolean("backdrops", true))
                    RokuSkin.image(backdrop, image, 1280);

                // Episodes must be an object keyed by season; if it is absent or an array,
                // optJSONObject returns null and the empty message is shown.
                episodeGroups = data.optJSONObject("episodes");
                if (episodeGroups == null) {
                    status.setText("No hay episodios disponibles");
                    return;
                }
                seasons.clear();
                Iterator<String> keys = episodeGroups.keys();
                while (keys.hasNext()) seasons.add(keys.next());
                // Keys that both parse as integers compare numerically, so "2" comes before "10";
                // otherwise they compare as strings.
                Collections.sort(seasons, new Comparator<String>() {
                    @Override
                    public int compare(String first, String second) {
                        try {
                            return Integer.compare(Integer.parseInt(first), Integer.parseInt(second));
                        } catch (Exception ignored) {
                            return first.compareTo(second);
                        }
                    }
                });
                if (seasons.isEmpty()) {
                    status.setText("No hay episodios disponibles");
                    return;
                }
                String profile = RokuSkin.store(activity).getString("profile", "principal");
                // The last chosen season is stored per profile and series under
                // "series-season-<profile>-<seriesId>"; the first sorted season is the default,
                // and a stored key no longer present also falls back to it.
                selectedSeason = RokuSkin.store(activity).getString(
                        "series-season-" + profile + "-" + seriesId, seasons.get(0));
                if (!seasons.contains(selectedSeason)) selectedSeason = seasons.get(0);
                // Builds the count label, e.g. 1 gives "1 temporada" and 3 gives "3 temporadas".
                status.setText(seasons.size() + " temporada" + (seasons.size() == 1 ? "" : "s"));
                HorizontalScrollView shelf = new HorizontalScrollView(activity);
                shelf.setHorizontalScrollBarEnabled(false);
                LinearLayout row = new LinearLayout(activity);
                row.setPadding((int) (82 * scale), 0, (int) (32 * scale), 0);
                shelf.addView(row);
                // A second load (Ver episodios pressed while loading) replaces the earlier shelf.
                if (!seasonButtons.isEmpty()) content.removeView((View) seasonButtons.get(0).getParent().getParent());
                seasonButtons.clear();
                // The shelf goes directly before the episode list, after the status line.
                content.addView(shelf, content.indexOfChild(episodes));
                for (final String season : seasons) {
                    // Clicking stores the season under the same key render reads, then rebuilds
                    // the list.
                    Button item = action("Temporada " + season, new Runnable() {
                        @Override
                        public void run() {
                            selectedSeason = season;
                            RokuSkin.store(activity).edit().putString(
                                    "series-season-" + RokuSkin.store(activity)
                                            .getString("profile", "principal") + "-" + seriesId,
                                    season).apply();
                            showEpisodes();
                        }
                    });
                    // The tag lets showEpisodes match buttons against selectedSeason.
                    item.setTag(season);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (int) (130 * scale), (int) (34 * scale));
                    params.rightMargin = (int) (8 * scale);
                    row.addView(item, params);
                    seasonButtons.add(item);
                }
                showEpisodes();
            } catch (Exception error) {
                Log.w("ATV-Series", "Episode data", error);
                status.setText("No se pudieron mostrar los episodios");
            }
        }

        void showEpisodes() {
            // Old rows are removed first so switching seasons never stacks lists.
            episodes.removeAllViews();
            for (Button season : seasonButtons)
                season.setSelected(selectedSeason.equals(season.getTag()));
            // An unknown season key leaves the list empty and the watch label unchanged.
            JSONArray rows = episodeGroups.optJSONArray(selectedSeason);
            if (rows == null) return;
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject episode = rows.optJSONObject(i);
                // Non-object entries are skipped but i still advances, so fallback numbering
                // follows position: a third entry without episode_num shows "3.".
                if (episode == null) continue;
                FrameLayout row = new FrameLayout(activity);
                row.setFocusable(true);
                RokuSkin.touchFocus(row);
                row.setClickable(true);
                row.setBackground(RokuSkin.focus());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int) (846 * scale), (int) (93 * scale));
                params.leftMargin = (int) (82 * scale);
                params.topMargin = (int) (8 * scale);
                episodes.addView(row, params);
                JSONObject details = episode.optJSONObject("info");
                // Poster corners are rounded by 6 design units.
                ImageView poster = new RokuSkin.RoundedPoster(activity, 6 * scale);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                add(row, poster, 10, 8, 134, 77);
                // With no info object an empty image address is passed.
                RokuSkin.image(poster, details == null ? "" : details.optString("movie_image"), 400);
                TextView episodeTitle = words(episode.optString("episode_num", String.valueOf(i + 1))
                        + ". " + episode.optString("title", "Episodio " + (i + 1)), 12, RokuSkin.WHITE);
                episodeTitle.setMaxLines(1);
                episodeTitle.setEllipsize(TextUtils.TruncateAt.END);
                add(row, episodeTitle, 158, 22, 670, 21);
                TextView episodePlot = words(details == null ? "" : details.optString("plot"),
                        10, RokuSkin.SOFT);
                episodePlot.setMaxLines(2);
                episodePlot.setEllipsize(TextUtils.TruncateAt.END);
                add(row, episodePlot, 158, 48, 670, 31);
                // The content description carries the episode id.
                row.setContentDescription("episode:" + episode.optString("id"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes an empty string when the episode has no id.
                        play(episode.optString("id"));
                    }
                });
            }
            // Uses the season key in the label, e.g. season "2" gives "Ver T2 · E1", matching the
            // first row that watch clicks.
            if (rows.length() > 0) watch.setText("Ver T" + selectedSeason + " · E1");
            MobileSkin.series(this);
        }

        void retry() {
            // Retry loading the series data.
            status.setText("Cargando episodios…");
            fetch();
        }

        /**
         * Requires data from a finished fetch and hands the whole parsed response along with the
         * episode id.
         */
        void play(String episodeId) {
            if (data == null) {
                RokuSkin.toast(activity, "Espera a que terminen de cargar los capítulos");
                return;
            }
            SeriesPlayback.play(activity, seriesId, name, data, episodeId);
        }

        /**
         * Wraps the window callback in a dynamic proxy: back, select and arrow key events are
         * handled here and every other callback method goes to the original.
         */
        void installKeys() {
            final Window.Callback original = activity.getWindow().getCallback();
            activity.getWindow().setCallback((Window.Callback)
                    Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                            new Class<?>[] { Window.Callback.class }, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] values)
                                throws Throwable {
                            if (method.getName().equals("dispatchKeyEvent")
                                    && values[0] instanceof KeyEvent) {
                                KeyEvent event = (KeyEvent) values[0];
                                int code = event.getKeyCode();
                                // Back is consumed on both down and up but finishes only on up, so
                                // one press finishes once.
                                if (code == KeyEvent.KEYCODE_BACK) {
                                    if (event.getAction() == KeyEvent.ACTION_UP) activity.finish();
                                    return Boolean.TRUE;
                                }
                                // Select clicks the focused view on key up; the event is consumed
                                // even when nothing has focus.
                                if (code == KeyEvent.KEYCODE_DPAD_CENTER
                                        || code == KeyEvent.KEYCODE_ENTER) {
                                    if (event.getAction() == KeyEvent.ACTION_UP
                                            && activity.getCurrentFocus() != null)
                                        activity.getCurrentFocus().performClick();
                                    return Boolean.TRUE;
                                }
                                // Relies on the D-pad keycodes being contiguous, UP 19 through
                                // RIGHT 22.
                                if (code >= KeyEvent.KEYCODE_DPAD_UP
                                        && code <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                        View current = activity.getCurrentFocus();
                                        // With nothing focused, the target is the watch button.
                                        View next = current == null ? watch : current.focusSearch(code
                                                == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                                                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                                                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                                                : View.FOCUS_RIGHT);
                                        // Focus only moves to views inside root, so the hidden
                                        // original layout cannot take it; requestRectangleOnScreen
                                        // makes the scroll containers bring the target into view.
                                        if (next != null && RokuSkin.inside(next, root)) {
                                            next.requestFocus();
                                            Rect area = new Rect();
                                            next.getDrawingRect(area);
                                            next.requestRectangleOnScreen(area, false);
                                        }
                                    }
                                    // Arrow key up events are consumed too, so default focus
                                    // handling does not move focus a second time.
                                    return Boolean.TRUE;
                                }
                            }
                            try {
                                // Other methods and events are forwarded; the
                                // InvocationTargetException is unwrapped so the original exception
                                // reaches the caller unchanged.
                                return method.invoke(original, values);
                            } catch (InvocationTargetException error) {
                                throw error.getCause();
                            }
                        }
                    }));
        }
    }
}

package com.garlafen.ibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
import android.widget.TextView;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RokuSkin {
    static boolean nextMovieContinue;
    static long nextMovieDeadline;
    static boolean profileChosen;
    static int BG = 0xFF08090A;
    static int RED = 0xFFC21807;
    static int SOFT = 0xFFB8BDC3;
    static final Handler main = new Handler(Looper.getMainLooper());
    static final WeakHashMap<Activity, Map<String, List<Item>>> catalogs = new WeakHashMap<>();
    static String activePreferenceScope = "";
    static String nextMovieId = "";

    /** ImageView whose drawn image is clipped to rounded corners. */
    static class RoundedPoster extends ImageView {
        final Path clip = new Path();
        final float radius;

        RoundedPoster(Context context, float radius) {
            super(context);
            this.radius = radius;
        }

        @Override protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            if (drawable == null) { super.onDraw(canvas); return; }
            // Round the bounds of the scaled image rather than the whole view.
            RectF bounds = new RectF(0, 0, Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()));
            // Maps the image rectangle into view space. The padding offset is added because the
            // image matrix does not include it.
            getImageMatrix().mapRect(bounds);
            bounds.offset(getPaddingLeft(), getPaddingTop());
            clip.reset();
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            // Save and restore keep the clip from affecting anything drawn after this view.
            int saved = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Custom movie detail layout drawn over the native one; the native views stay hidden and keep
     * supplying the data and the playback button.
     */
    static class MovieScreen {
        final Activity a;
        final float s;
        FrameLayout root;
        View nativeRoot;
        ImageView art;
        Button watch, restart, favorite, returnButton;
        LinearLayout recommendations;
        HorizontalScrollView shelf;
        TextView title, genre, meta, plot, cast, director;
        Object lastArt;
        JSONObject detailInfo;
        boolean providerBackdrop;
        Window.Callback originalCallback;
        String lastId = "";
        final List<View> controls = new ArrayList<>();
        /**
         * Polls every 500 ms so values the native screen fills in later reach this layout. It
         * stops once the activity is finishing or destroyed.
         */
        final Runnable tick = new Runnable() { @Override public void run() {
            if (a.isFinishing() || a.isDestroyed()) return;
            update(); main.postDelayed(this, 500);
        }};

        MovieScreen(Activity activity) {
            this.a = activity;
            // profileChosen is cleared only when featuredKey gives a different scope than the last
            // screen opened.
            String preferenceScope = featuredKey(activity);
            if (!preferenceScope.equals(activePreferenceScope)) {
                profileChosen = false;
                activePreferenceScope = preferenceScope;
            }
            applyTheme(activity);
            float width = activity.getResources().getDisplayMetrics().widthPixels;
            float height = activity.getResources().getDisplayMetrics().heightPixels;
            // Layout is designed on a 960x540 grid. The smaller ratio keeps the aspect ratio:
            // 1920x1080 gives 2.0, and 1280x800 gives about 1.33.
            s = Math.min(width / 960f, height / 540f);
        }

        void add(View view, float x, float y, float width, float height) {
            root.addView(view, pos(x, y, width, height, s));
        }

        TextView words(String value, int design, int color) {
            TextView view = text(a, value, 12, color);
            // Text sizes are design units times s, in pixels, so 32 at s=2.0 is 64 px.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, design * s);
            view.setIncludeFontPadding(false);
            return view;
        }

        TextView line(String value, int design, int color, float x, float y, float width, float height) {
            TextView view = words(value, design, color);
            add(view, x, y, width, height);
            return view;
        }

        Button action(String label, final Runnable click) {
            Button button = button(a, label, new View.OnClickListener() {
                @Override public void onClick(View view) { click.run(); }
            });
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s);
            button.setPadding(8, 0, 8, 0);
            button.setBackground(roundedAction(a));
            controls.add(button);
            return button;
        }

        /**
         * Any failure, such as a missing field or a view that is not a TextView, yields "".
         */
        String nativeText(String field) {
            try { return ((TextView) get(a, field)).getText().toString(); }
            catch (Exception ignored) { return ""; }
        }

        void start() throws Exception {
            // The overlay is added above the activity's first content child. That child is hidden,
            // not removed, so its fields and views stay readable by reflection.
            ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
            nativeRoot = content.getChildAt(0);
            root = new FrameLayout(a);
            root.setBackgroundColor(BG);
            content.addView(root, new ViewGroup.LayoutParams(-1, -1));
            nativeRoot.setVisibility(View.GONE);

            art = new ImageView(a);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            add(art, 48, 0, 912, 540);
            View dark = new View(a);
            dark.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xF0090A0B, 0x99090A0B, 0x00090A0B}));
            add(dark, 48, 0, 912, 540);
            View fade = new View(a);
            fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00090A0B, 0xAA090A0B, BG}));
            add(fade, 48, 260, 912, 280);

            // Side navigation rail; each entry closes this screen and opens a home section.
            FrameLayout rail = new FrameLayout(a);
            rail.setBackgroundColor(BG);
            add(rail, 0, 0, 48, 540);
            rail.addView(asset(a, "logo.png"), pos(5, 15, 38, 44, s));
            final String[] iconNames = {"home", "tv", "movies", "series", "search", "heart", "settings"};
            final String[] labels = {"Inicio", "TV en vivo", "Películas", "Series", "Buscar", "Favoritos", "Ajustes"};
            final String[] routes = {"home", "live", "movie", "series", "search", "favorites", "settings"};
            for (int i = 0; i < iconNames.length; i++) {
                final int index = i;
                Button item = action("", new Runnable() { @Override public void run() {
                    // The home screen is looked up before finishing. Navigation is skipped when
                    // none is found.
                    Screen target = homeFor(a);
                    a.finish();
                    if (target != null) target.navigate(routes[index]);
                }});
                item.setContentDescription(labels[i]);
                item.setBackgroundColor(Color.TRANSPARENT);
                // Items are 40 units apart. Each 14-unit icon sits 10 units down and (48-14)/2 =
                // 17 units in, which centers it in its slot.
                rail.addView(item, pos(0, 67 + i * 40, 48, 35, s));
                rail.addView(asset(a, "icon-" + iconNames[i] + ".png"), pos(17, 77 + i * 40, 14, 14, s));
            }

            title = line(a.getIntent().getStringExtra("name"), 32, 0xFFF4F5F7, 65, 32, 620, 95);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            genre = line("", 12, 0xFFF4F5F7, 65, 134, 720, 20);
            meta = line("", 12, 0xFFF4F5F7, 65, 158, 760, 22);
            plot = line("", 13, 0xFFF4F5F7, 65, 186, 550, 66);
            plot.setMaxLines(3);
            plot.setEllipsize(TextUtils.TruncateAt.END);

            watch = action("▶  Ver ahora", new Runnable() { @Override public void run() { play(true); }});
            add(watch, 65, 292, 152, 33);
            restart = action("Desde el principio", new Runnable() { @Override public void run() { play(false); }});
            add(restart, 65, 332, 140, 30);
            favorite = action("♡", new Runnable() { @Override public void run() {
                try {
                    String id = "movie:" + get(a, "stream_id");
                    String ownerProfile = store(a).getString("profile", "principal");
                    Set<String> favorites = new HashSet<>(store(a).getStringSet("fav-" + ownerProfile, new HashSet<>()));
                    // Set.add returns false when the id is already present, which turns the call
                    // into a toggle. The stored set is copied first because a set returned by
                    // SharedPreferences must not be modified.
                    if (!favorites.add(id)) favorites.remove(id);
                    store(a).edit().putStringSet("fav-" + ownerProfile, favorites).apply();
                    update();
                } catch (Exception ignored) {}
            }});
            favorite.setContentDescription("Favorito");
            add(favorite, 65, 372, 30, 30);
            returnButton = action("Volver", new Runnable() { @Override public void run() { a.finish(); }});
            add(returnButton, 105, 372, 76, 30);

            cast = line("", 10, SOFT, 65, 257, 565, 27);
            director = line("", 10, SOFT, 642, 257, 290, 27);
            cast.setMaxLines(1);
            director.setMaxLines(1);
            cast.setEllipsize(TextUtils.TruncateAt.END);
            director.setEllipsize(TextUtils.TruncateAt.END);

            line("●  También te puede interesar", 13, 0xFFF4F5F7, 65, 411, 850, 23);
            shelf = new HorizontalScrollView(a);
            shelf.setHorizontalScrollBarEnabled(false);
            recommendations = new LinearLayout(a);
            shelf.addView(recommendations);
            add(shelf, 61, 438, 892, 102);

            // Wrap the window callback so key events reach this screen before the native activity.
            originalCallback = a.getWindow().getCallback();
            final Window.Callback previous = originalCallback;
            a.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class},
                    new InvocationHandler() { @Override public Object invoke(Object proxy, Method method, Object[] arguments)
                            throws Throwable {
                        // Only dispatchKeyEvent is intercepted. If key() handles the event, true
                        // is returned and the native activity never sees it. The null check covers
                        // callback methods invoked with no arguments.
                        if (method.getName().equals("dispatchKeyEvent") && arguments != null
                                && arguments[0] instanceof KeyEvent && key((KeyEvent) arguments[0]))
                            return Boolean.TRUE;
                        // Every other callback, and every key that key() declines, goes to the
                        // previous callback. The InvocationTargetException is unwrapped so callers
                        // see the exception the original callback threw, not the reflection
                        // wrapper.
                        try { return method.invoke(previous, arguments); }
                        catch (InvocationTargetException error) { throw error.getCause(); }
                    }}));
            MobileSkin.movie(this);
            watch.requestFocus();
            // Fills the screen once right away, then hands refreshing over to the tick.
            update();
            main.post(tick);
        }

        void update() {
            try {
                String id = String.valueOf(get(a, "stream_id"));
                Object movie = get(a, "currentMovie");
                // The extra is removed before posting so later ticks cannot start playback a
                // second time. The delayed run still checks that the activity is not finishing.
                if (movie != null && a.getIntent().getBooleanExtra("atv_autoplay", false)) {
                    a.getIntent().removeExtra("atv_autoplay");
                    main.postDelayed(new Runnable() { @Override public void run() {
                        if (!a.isFinishing()) play(true);
                    }}, 450);
                }
                // lastId limits artwork, recommendations and the detail request to once per movie
                // instead of once per tick.
                if (movie != null && !id.equals(lastId)) {
                    lastId = id;
                    Item item = new Item(movie, "movie");
                    image(art, item.art, 1280);
                    buildRecommendations(item);
                    fetchDetails(id);
                }
                String current = nativeText("txt_name");
                if (!current.isEmpty()) title.setText(current);
                genre.setText(detail("genre", nativeText("txt_genre")));
                Object info = get(a, "movieInfoResponse");
                info = info == null ? null : call(info, "getInfo");
                String rating = nativeText("txt_rating");
                String year = nativeText("txt_year");
                String duration = nativeText("txt_duration");
                if (info != null) {
                    String infoRating = str(info, "getRating");
                    // A "0.0" rating is treated as no rating.
                    if (!infoRating.isEmpty() && !infoRating.equals("0.0")) rating = infoRating;
                }
                rating = detail("rating", rating);
                year = detail("releasedate", year);
                // A release date like "2019-05-03" is cut to "2019".
                if (year.length() > 4) year = year.substring(0, 4);
                if (year.isEmpty()) {
                    // The loop keeps the last year in the title, so "Blade Runner 2049 (2017)"
                    // gives "2017".
                    Matcher years = Pattern.compile("(19[0-9]{2}|20[0-9]{2})").matcher(title.getText());
                    while (years.find()) year = years.group(1);
                }
                duration = detail("duration", duration);
                String country = detail("country", info == null ? "" : str(info, "getCountry"));
                StringBuilder metadata = new StringBuilder();
                String[] parts = {rating.isEmpty() ? "" : "★ " + rating, year, duration, country};
                // Empty parts are skipped, so separators only appear between present values.
                for (String part : parts) if (!part.isEmpty()) {
                    if (metadata.length() > 0) metadata.append("   ·   ");
                    metadata.append(part);
                }
                meta.setText(metadata.toString());
                String description = nativeText("txt_description");
                if (description.isEmpty() && info != null) {
                    description = str(info, "getPlot");
                    if (description.isEmpty()) description = str(info, "getDescription");
                }
                // Priority order: provider "plot", then provider "description", then native or
                // info text.
                description = detail("plot", detail("description", description));
                plot.setText(description.isEmpty() ? "Sin sinopsis disponible" : description);
                String actors = info == null ? nativeText("str_cast") : str(info, "getCast");
                if (actors.isEmpty() && info != null) try { Object value = get(info, "actors"); if (value != null) actors = value.toString(); } catch (Exception ignored) {}
                try {
                    if (actors.isEmpty()) {
                        Object models = get(a, "castModels");
                        if (models instanceof Iterable) {
                            StringBuilder names = new StringBuilder();
                            for (Object actor : (Iterable<?>) models) {
                                String name = str(actor, "getName");
                                if (!name.isEmpty()) { if (names.length() > 0) names.append(", "); names.append(name); }
                                // Checked after appending, so the list can run a little past 180
                                // characters before stopping.
                                if (names.length() > 180) break;
                            }
                            actors = names.toString();
                        }
                    }
                } catch (Exception ignored) {}
                actors = detail("cast", detail("actors", actors));
                cast.setText(actors.isEmpty() ? "Reparto  No disponible" : "Reparto  " + actors);
                String directorText = detail("director", info == null ? "" : str(info, "getDirector"));
                director.setText(directorText.isEmpty() ? "Dirección  No disponible" : "Dirección  " + directorText);
                // Favorites are kept per profile, with "principal" as the default owner, matching
                // the toggle above.
                favorite.setText(store(a).getStringSet("fav-" + store(a).getString("profile", "principal"),
                        new HashSet<>()).contains("movie:" + get(a, "stream_id")) ? "♥" : "♡");
                long position = savedPosition();
                // Resuming needs both a saved position above zero and the resumePlayback setting,
                // which defaults to true.
                boolean remembered = position > 0 && store(a).getBoolean("resumePlayback", true);
                watch.setText(remembered ? "▶  Continuar viendo" : "▶  Ver ahora");
                restart.setVisibility(remembered ? View.VISIBLE : View.GONE);
                ImageView nativeArt = (ImageView) get(a, "movie_bg");
                Drawable drawable = nativeArt.getDrawable();
                boolean enabled = store(a).getBoolean("backdrops", true);
                art.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                if (!providerBackdrop && drawable != null && drawable != lastArt) {
                    lastArt = drawable;
                    art.setImageDrawable(drawable);
                }
                // Focus that lands outside the overlay, for example on hidden native views, is
                // pulled back to the watch button. This only happens while the window has focus.
                if (a.hasWindowFocus() && !inside(a.getCurrentFocus(), root)) watch.requestFocus();
            } catch (Exception error) { Log.w("ATV-Movie", "Movie metadata", error); }
        }


        String detail(String key, String fallback) {
            if (detailInfo == null) return fallback;
            String value = detailInfo.optString(key, "").trim();
            // Provider details win over native text. A missing, blank or literal "null" value
            // falls back, and so does everything while detailInfo is still null before the request
            // completes.
            return value.isEmpty() || value.equals("null") ? fallback : value;
        }

        void fetchDetails(final String id) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    Object prefs = prefs(a);
                    String base = str(prefs, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
                    // Credentials and id are URL-encoded so characters like '&' or '=' cannot
                    // split the query string.
                    JSONObject root = new JSONObject(read(base + "/player_api.php?action=get_vod_info&username="
                            + URLEncoder.encode(str(prefs, "getSharedPreferenceUsername"), "UTF-8") + "&password="
                            + URLEncoder.encode(str(prefs, "getSharedPreferencePassword"), "UTF-8") + "&vod_id="
                            + URLEncoder.encode(id, "UTF-8")));
                    final JSONObject info = root.optJSONObject("info");
                    if (info == null) return;
                    Object value = info.opt("backdrop_path");
                    // backdrop_path may be an array, in which case its first entry is used (an
                    // empty array gives ""). It may also be a plain string. Otherwise the
                    // "backdrop" key is used.
                    String backdrop = value instanceof JSONArray ? ((JSONArray) value).optString(0) : value instanceof String ? (String) value : info.optString("backdrop", "");
                    // A relative path such as "/x.jpg" becomes a full w1280 image URL. Full
                    // http(s) URLs pass through unchanged.
                    if (backdrop.startsWith("/")) backdrop = "https://image.tmdb.org/t/p/w1280" + backdrop;
                    final String poster = backdrop;
                    main.post(new Runnable() { @Override public void run() {
                        // Runs on the main thread because it touches views. The result is dropped
                        // if the activity closed or the shown movie changed while the request was
                        // in flight.
                        if (a.isFinishing() || a.isDestroyed() || !id.equals(lastId)) return;
                        detailInfo = info;
                        if (poster.startsWith("http://") || poster.startsWith("https://")) {
                            // Once set, the native backdrop at the drawable check in update() no
                            // longer replaces the provider image.
                            providerBackdrop = true;
                            image(art, poster, 1280);
                        }
                        update();
                    }});
                } catch (Exception error) { Log.w("ATV-Movie", "Provider details unavailable"); }
            }}, "ATV-Film-details").start();
        }

        long savedPosition() {
            try {
                Object movie = get(a, "currentMovie");
                return storedMoviePosition(a, str(movie, "getStream_id"), movie);
            } catch (Exception ignored) { return 0; }
        }

        void play(boolean resume) {
            boolean useResume = resume && store(a).getBoolean("resumePlayback", true);
            try {
                // Records which movie and mode the next playback is for, valid for 30 s of elapsed
                // realtime. These are set before the native play button is clicked.
                nextMovieId = String.valueOf(get(a, "stream_id"));
                nextMovieContinue = useResume;
                nextMovieDeadline = SystemClock.elapsedRealtime() + 30000;
                ((View) get(a, "btn_play")).performClick();
            }
            catch (Exception error) {
                // A zero deadline marks the recorded hand-off as expired when the click could not
                // be made.
                nextMovieDeadline = 0;
                toast(a, "No se pudo abrir la película");
            }
        }

        void buildRecommendations(Item current) {
            List<Item> source = null;
            // Uses the first non-empty "movie:" list from any open catalog. It is copied before
            // iterating.
            for (Map<String, List<Item>> group : catalogs.values()) {
                List<Item> movies = group.get("movie:");
                if (movies != null && !movies.isEmpty()) { source = new ArrayList<>(movies); break; }
            }
            if (source == null) return;
            recommendations.removeAllViews();
            int added = 0;
            for (final Item item : source) {
                // Only other movies from the same category are shown, capped at 16 cards.
                if (item.id.equals(current.id) || !item.category.equals(current.category)) continue;
                LinearLayout card = new LinearLayout(a);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding((int) (4 * s), (int) (2 * s), (int) (4 * s), 0);
                card.setFocusable(true);
                touchFocus(card);
                card.setClickable(true);
                card.setContentDescription("recommendation:" + item.id);
                final FrameLayout poster = new FrameLayout(a);
                // The 2 px padding lets the focus color show as a border around the poster.
                poster.setPadding(2, 2, 2, 2);
                card.addView(poster, new LinearLayout.LayoutParams((int) (75 * s), (int) (113 * s)));
                ImageView image = new RoundedPoster(a, 7 * s);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
                image(image, item.art, 300);
                card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override public void onFocusChange(View view, boolean focused) {
                        poster.setBackground(shape(0, focused ? RED : Color.TRANSPARENT, 0));
                    }
                });
                TextView label = words(item.name, 10, 0xFFF4F5F7);
                label.setMaxLines(1);
                label.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(label, new LinearLayout.LayoutParams((int) (75 * s), (int) (20 * s)));
                card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                    // Opens a fresh instance of this activity for the chosen movie, carrying the
                    // same extras this screen reads.
                    Intent intent = new Intent(a, a.getClass());
                    intent.putExtra("stream_id", item.id);
                    intent.putExtra("name", item.name);
                    intent.putExtra("category_id", item.category);
                    intent.putExtra("category_name", item.categoryName);
                    a.startActivity(intent);
                }});
                recommendations.addView(card, new LinearLayout.LayoutParams((int) (83 * s), (int) (138 * s)));
                if (++added >= 16) break;
            }
            MobileExperience.movieRecommendations(this);
        }
    }

}

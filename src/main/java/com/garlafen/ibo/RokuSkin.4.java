package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import org.json.JSONObject;

public final class RokuSkin {
    /**
     * It is volatile so a write on one thread is seen by every thread that computes subtitle time.
     */
    static volatile long movieSubtitleOffsetMs;

    static int BG = 0xff08090a;
    static final Handler main = new Handler(Looper.getMainLooper());
    static String activePreferenceScope = "";
    static String nextMovieId = "";

    public static long subtitleTimeMs(long playerPositionMs) {
        // The subtitle offset is subtracted from the player position and the result is clamped at
        // zero. With position 2000 ms and offset 3000 ms the subtitle time is 0. A negative offset
        // moves the subtitle clock ahead: 2000 ms with -500 gives 2500.
        return Math.max(0L, playerPositionMs - movieSubtitleOffsetMs);
    }

    public static long subtitleTimeUs(long playerPositionUs) {
        // This applies the same rule in microseconds. The offset is stored in milliseconds, so it
        // is scaled by 1000 first: 5,000,000 µs with a 1500 ms offset gives 3,500,000.
        return Math.max(0L, playerPositionUs - (movieSubtitleOffsetMs * 1000L));
    }
    static boolean profileChosen;
    static boolean profilesOnReturn;
    static long screenSequence;
    static boolean nextMovieContinue;
    static long nextMovieDeadline;
    static final WeakHashMap<Activity, Login> logins = new WeakHashMap<>();

    public static void configurePlayerBuilder(Activity a, Object builder) {
        try {
            int[] values;
            String mode = store(a).getString("bufferMode", "normal");
            // The four values are passed in order as min buffer, max buffer, buffer for playback
            // and buffer after rebuffer, in ms. Any mode other than "fast" or "long" gets the
            // normal set.
            if (mode.equals("fast")) values = new int[]{5000, 15000, 500, 1000};
            else if (mode.equals("long")) values = new int[]{30000, 90000, 3000, 5000};
            else values = new int[]{15000, 50000, 1500, 3000};

            // ExoPlayer types are resolved by name at runtime. Any failure lands in the catch
            // below, and the steps that already ran stay applied.
            Object loadBuilder = Class.forName("com.google.android.exoplayer2.DefaultLoadControl$Builder")
                .getConstructor().newInstance();
            invoke(loadBuilder, "setBufferDurationsMs",
                new Class[]{int.class, int.class, int.class, int.class},
                values[0], values[1], values[2], values[3]);
            Class<?> loadControl = Class.forName("com.google.android.exoplayer2.LoadControl"); invoke(builder, "setLoadControl", new Class[]{loadControl}, call(loadBuilder, "build"));

            String language = store(a).getString("audioLanguage", "");
            // An empty stored language leaves the selector's default audio choice untouched.
            if (!language.isEmpty()) {
                Object selector = get(a, "trackSelector");
                Object parameters = call(selector, "buildUponParameters"); invoke(parameters, "setPreferredAudioLanguage", new Class[]{String.class}, language); Class<?> trackParameters = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters"); invoke(selector, "setParameters", new Class[]{trackParameters}, call(parameters, "build"));
            }
            Log.i("ATV-PlaybackPreferences", "buffer="+mode+" audio="+(language.isEmpty() ? "default" : language));
        } catch (Exception error) { Log.w("ATV-PlaybackPreferences", "Native player configuration", error); }
    }

    public static boolean movieResumeChoice(Activity a, String stream) {
        try {
            Object movie = get(a, "currentMovie");
            // The resume choice is used at most once. It applies only before the deadline and only
            // to the movie id it was recorded for. Otherwise this returns false and the caller
            // starts playback its own way.
            if (SystemClock.elapsedRealtime() > nextMovieDeadline || !nextMovieId.equals(str(movie, "getStream_id"))) return false;
            // The deadline and id are cleared before playback starts, so a second call cannot
            // reuse the same choice.
            boolean resume = nextMovieContinue; nextMovieDeadline = 0L; nextMovieId = "";
            long from = resume ? storedMoviePosition(a, str(movie, "getStream_id"), movie) : 0L;
            // playVideo is private on the activity and is reached by reflection. It must keep the
            // (String, long) signature.
            Method play = a.getClass().getDeclaredMethod("playVideo", String.class, long.class);
            play.setAccessible(true);
            play.invoke(a, stream, from);
            privateCall(a, "listTimer");
            Log.i("ATV-MoviePlayer", "Explicit start resume=" + resume + " position=" + from);
            return true;
        } catch (Exception exception) { Log.e("ATV-MoviePlayer", "Explicit start", exception); return false; }
    }

    public static boolean resumeSeriesDirect(Activity a) { return SeriesPlayback.resumeDirect(a); }

    public static boolean ownsLogin(Activity a) {
        Login login = logins.get(a);
        return login != null && !login.nativeCheckAllowed;
    }

    public static void splash(Activity a) { StartupScreens.begin(a); }

    public static void login(Activity a) {
        try {
            install(a);
            prepareLoginIdentity(a);
            Login old = logins.get(a);
            // The replaced Login's serial is bumped, so anything that compares against its old
            // serial can see that it was superseded.
            if (old != null) old.serial += 1;
            Login login = new Login(a);
            // The map has weak keys, so an entry goes away once its activity is no longer
            // referenced.
            logins.put(a, login);
            login.show(); StartupScreens.loginReady(a);
        } catch (Exception exception) { Log.e("ATV-Skin", "Login skin unavailable", exception); }
    }

    static void prepareLoginIdentity(Activity a) {
        try {
            Object current = get(a, "deviceId");
            String deviceId = current == null ? "" : String.valueOf(current);
            // Lookup order: existing field, then ANDROID_ID, then the stored id, then a new random
            // id. The new id keeps 16 of the 32 hex characters of a UUID without hyphens and is
            // persisted so later runs reuse it.
            if (deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null || deviceId.isEmpty())
                    deviceId = store(a).getString("atv20m-device", "");
                if (deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString().replace("-", "")
                        .substring(0, 16);
                    store(a).edit().putString("atv20m-device", deviceId).apply();
                }
                set(a, "deviceId", deviceId);
            }
            // Formats the identifier as colon-separated pairs, like a MAC address.
            set(a, "mac", deviceId.toUpperCase(Locale.ROOT)
                .replaceAll("(..)(?!$)", "$1:"));
        } catch (Exception exception) {
            Log.w("ATV-Startup", "Device identity preparation", exception);
        }
    }

    static boolean androidActivationConfigured(Activity a) {
        try {
            // A missing asset, invalid JSON or a file over 256 KiB all count as not configured.
            JSONObject config = new JSONObject(readStream(a.getAssets()
                .open("roku/android-integration.json"), 256 * 1024));
            return config.optBoolean("enabled", false)
                && !config.optString("activationEndpoint", "").isEmpty();
        } catch (Exception exception) { return false; }
    }

    static JSONObject postLink(Activity a, JSONObject body) throws Exception {
        JSONObject config = new JSONObject(readStream(a.getAssets()
            .open("roku/android-integration.json"), 256 * 1024));
        String endpoint = config.optString("activationEndpoint", "");
        if (!config.optBoolean("enabled", false) || endpoint.isEmpty())
            throw new IOException("Android activation is not configured");
        URL url = new URL(endpoint);
        // Only https endpoints are accepted, and the check runs before any connection opens.
        if (!"https".equals(url.getProtocol()))
            throw new IOException("HTTPS is required for activation");
        // This changes the caller's body object by adding the platform field.
        body.put("platform", "android");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (connection.getResponseCode() != 200) throw new IOException();
            return new JSONObject(readStream(connection.getInputStream(), 256 * 1024));
        } finally { connection.disconnect(); }
    }

    /**
     * A plain GET whose body is capped at 1 MiB.
     */
    static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(12000);
            if (connection.getResponseCode() != 200) throw new IOException();
            return readStream(connection.getInputStream(), 1024 * 1024);
        } finally { connection.disconnect(); }
    }

    // Reads the whole stream as UTF-8, failing once it grows beyond the limit.
    static String readStream(InputStream input, int limit) throws Exception {
        // The input stream is closed in every case, including when the size limit is exceeded.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before writing, so the buffer never exceeds the limit. Exactly
                // limit bytes pass, and one more byte fails.
                if (output.size() + read > limit) throw new IOException();
                output.write(buffer, 0, read);
            }
            // All bytes are decoded at once, so multibyte characters split across reads decode
            // correctly.
            return output.toString("UTF-8");
        } finally { input.close(); }
    }

    static StateListDrawable menuFocus(float s) { return AtvLiveChrome.menuPill(s); }


    static void trimPosters(File cache) { AtvCacheMaintenance.schedule(cache); }

    static class Screen {
        FrameLayout body;
        boolean catalogAwaitingData;
        GridLayout catalogGrid;
        int catalogLoaded;
        ScrollView catalogScroll;
        View categoryFocus;
        boolean favorites;
        boolean firstCatalogSelection;
        ImageView heroArt;
        TextView heroCast;
        TextView heroDirector;
        int heroIndex;
        TextView heroPlot;
        TextView heroRating;
        TextView heroTitle;
        TextView heroYear;
        ScrollView homeScroll;
        Button homeWatch;
        View lastContentFocus;
        FrameLayout layer;
        View nativeRoot;
        FrameLayout nav;
        boolean navExpanded;
        ImageView navLogo;
        int page;
        boolean preparingFeatured;
        ReportSearch searchScreen;
        int selectedNav;
        /**
         * Each Screen takes the next value of the shared counter, so a screen built later has a
         * larger resumedOrder.
         */
        long resumedOrder = RokuSkin.screenSequence += 1L;
        final List<LinearLayout> homeRows = new ArrayList<>();
        final List<HorizontalScrollView> homeShelves = new ArrayList<>();
        List<Item> featured = new ArrayList<>();
        // Advances the home hero to the next featured item every six seconds.
        Runnable carouselTick = new Runnable() {
            @Override
            public void run() {
                // The tick reschedules itself only while the route is home and the activity is
                // alive. Leaving home ends the chain.
                if (route.equals("home") && !a.isFinishing()) {
                    // With a single item the slide stays put, but the tick keeps rescheduling.
                    if (featured.size() > 1) {
                        heroIndex = (heroIndex + 1) % featured.size();
                        showHero();
                    }
                    RokuSkin.main.postDelayed(this, 6000L);
                }
            }
        };
        boolean homeMenuOnEntry = true;
        String restoreFocus = "";
        List<Item> catalogVisible = new ArrayList<>();
        Button[] navButtons = new Button[8];
        ImageView[] navIcons = new ImageView[8];
        String searchSavedTerm = "";
        String route = "home";
        String category = "";
        String query = "";
        List<Item> content = new ArrayList<>();
        Activity a;
        float s;
        String profile;

        Screen(Activity a) {
            this.a = a;
            String scope = RokuSkin.featuredKey(this.a);
            // A change of preference scope forces the profile picker to show again.
            if (!scope.equals(RokuSkin.activePreferenceScope)) {
                RokuSkin.profileChosen = false;
                RokuSkin.activePreferenceScope = scope;
            }
            RokuSkin.applyTheme(this.a);
            // Layout is designed for a 960x540 canvas and scaled to the display.
            this.s = Math.min(this.a.getResources().getDisplayMetrics().widthPixels / 960.0F,
                    this.a.getResources().getDisplayMetrics().heightPixels / 540.0F);
            profile = RokuSkin.store(this.a).getString("profile", "principal");
            featured = RokuSkin.savedFeatured(this.a);
        }

        void stopCarousel() {
            RokuSkin.main.removeCallbacks(carouselTick);
        }

        void resumeCarousel() {
            AtvNavigationMotion.enterTv(this);
            // Any pending tick is removed before posting, so repeated calls never run two tick
            // chains.
            stopCarousel();
            if (!MultiSkin.isIbo(a) && !MultiSkin.isFourK(a) && route.equals("home")) {
                showHero();
                RokuSkin.main.postDelayed(carouselTick, 6000L);
            }
        }

        void showHero() {
            if (heroArt == null || featured.isEmpty() || !route.equals("home")) return;
            // The index can be past the end after the featured list is replaced by a shorter one.
            heroIndex %= featured.size();
            // Skip items the current profile may not see.
            int checked;
            // The loop is bounded by the list size, so it ends even when nothing is allowed.
            // checked equal to the size means every item was rejected.
            for (checked = 0; checked < featured.size() && !RokuSkin.allowedItem(a, featured.get(heroIndex)); checked++) {
                heroIndex = (heroIndex + 1) % featured.size();
            }
            if (checked == featured.size()) {
                heroTitle.setText("Sin contenido disponible para este perfil");
                heroArt.setImageDrawable(null);
                return;
            }
            Item item = featured.get(heroIndex);
            // Order of preference: cached backdrop bitmap, then cached poster bitmap, then an
            // asynchronous load of the poster at 1280.
            Bitmap bitmap = RokuSkin.heroBitmap(a, item.backdrop);
            if (bitmap == null) bitmap = RokuSkin.heroBitmap(a, item.art);
            if (bitmap != null) heroArt.setImageBitmap(bitmap);
            else RokuSkin.image(heroArt, item.art, 1280);
            heroArt.setVisibility(RokuSkin.store(a).getBoolean("backdrops", true) ? View.VISIBLE : View.INVISIBLE);
            // This strips a trailing year in parentheses: "Dune (2021)" becomes "Dune".
            heroTitle.setText(item.name.replaceAll("\\s*\\([0-9]{4}\\)\\s*$", ""));
            heroRating.setText(item.rating.isEmpty() ? "" : "\u2605 " + RokuSkin.ratingLabel(item.rating));
            // The year may hold a full date, so only the first four characters are kept.
            heroYear.setText(item.year.length() > 4 ? item.year.substring(0, 4) : item.year);
            CharSequence plot = "";
            if (item.plot.isEmpty()) {
                // The placeholder appears only once details have loaded. Before that the plot
                // stays blank.
                if (item.infoLoaded) plot = "Sin sinopsis disponible";
            } else {
                plot = Html.fromHtml(item.plot);
            }
            heroPlot.setText(plot);
            heroDirector.setText("Direcci\u00f3n: " + (item.director.isEmpty() ? "No disponible" : item.director));
            heroCast.setText("Reparto: " + (!item.cast.isEmpty() ? item.cast : "No disponible"));
            Log.i("ATV-Carousel", "slide=" + (heroIndex + 1) + " count=" + featured.size() + " artwork=" + (bitmap != null));
        }

        void prepareFeatured(List<Item> list) {
            // An empty list, or a preparation already under way, returns without doing anything.
            if (preparingFeatured || list.isEmpty()) return;
            preparingFeatured = true;
            List<Item> allowed = new ArrayList<>();
            for (Item item : list) {
                if (RokuSkin.allowedItem(a, item)) allowed.add(item);
            }
            // Newest first: by numeric id, falling back to year.
            Collections.sort(allowed, new Comparator<Item>() {
                @Override
                public int compare(Item first, Item second) {
                    try {
                        // If either id is not numeric, that pair is ordered by year string
                        // instead.
                        return Long.compare(Long.parseLong(second.id), Long.parseLong(first.id));
                    } catch (Exception e) {
                        return second.year.compareTo(first.year);
                    }
                }
            });
            final List<Item> selected = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Item item : allowed) {
                // Items without art are skipped, and so are repeated ids, because add returns
                // false for a duplicate.
                if (item.art.isEmpty() || !seen.add(item.id)) continue;
                // Carry over details already loaded for the same item.
                for (Item previous : featured) {
                    if (!previous.id.equals(item.id)) continue;
                    item.backdrop = previous.backdrop;
                    item.plot = previous.plot;
                    item.director = previous.director;
                    item.cast = previous.cast;
                    item.infoLoaded = previous.infoLoaded;
                    if (!previous.year.isEmpty()) item.year = previous.year;
                    if (!previous.rating.isEmpty()) item.rating = previous.rating;
                    break;
                }
                selected.add(item);
                // At most ten items are featured.
                if (selected.size() == 10) break;
            }
            // Artwork and details are fetched off the main thread. Every view update is posted
            // back to the main handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Item item : selected) {
                        if (!item.infoLoaded || item.backdrop.isEmpty()
                                || RokuSkin.heroBitmap(a, item.backdrop) == null) {
                            RokuSkin.movieBackdrop(a, item);
                        }
                        if (RokuSkin.fetchHero(a, item.backdrop) == null) {
                            RokuSkin.fetchHero(a, item.art);
                        }
                        // A snapshot is saved and shown after each item, so the hero fills in step
                        // by step while later items may still lack artwork.
                        final List<Item> ready = new ArrayList<>(selected);
                        RokuSkin.saveFeatured(a, ready);
                        RokuSkin.main.post(new Runnable() {
                            @Override
                            public void run() {
                                // The update is dropped if the activity is finishing or destroyed.
                                if (!a.isFinishing() && !a.isDestroyed()) {
                                    featured = ready;
                                    showHero();
                                }
                            }
                        });
                    }
                    // The carousel restarts only after every item has been processed.
                    RokuSkin.main.post(new Runnable() {
                        @Override
                        public void run() {
                            resumeCarousel();
                        }
                    });
                }
            }, "ATV-Featured").start();
        }

        void start() {
            RokuSkin.items(a, "movie", "");
            RokuSkin.items(a, "series", "");
            RokuSkin.items(a, "live", "");
            try {
                ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
                nativeRoot = content.getChildAt(0);
                // The native view is hidden and covered by this layer. On any failure it is made
                // visible again so the screen is not left empty.
                nativeRoot.setVisibility(View.GONE);
                layer = new FrameLayout(a);
                layer.setBackgroundColor(RokuSkin.BG);
                content.addView(layer, new ViewGroup.LayoutParams(-1, -1));
                // The profile picker comes first unless a profile was already chosen in this
                // scope.
                if (!RokuSkin.profileChosen) {
                    RokuSkin.profilesOnReturn = false;
                    profiles();
                } else {
                    home();
                }
            } catch (Exception e) {
                if (nativeRoot != null) nativeRoot.setVisibility(View.VISIBLE);
            }
        }

        void add(FrameLayout parent, View view, float x, float y, float width, float height) {
            parent.addView(view, RokuSkin.pos(x, y, width, height, s));
        }

        TextView label(String text, int size, int color) {
            TextView view = RokuSkin.text(a, text, size, color);
            // Unit 0 is pixels. The size is scaled by s and by the user's textScale, default 0.9:
            // size 16 with s=2 gives 28.8 px.
            view.setTextSize(0, size * this.s * RokuSkin.store(a).getFloat("textScale", 0.9F));
            return view;
        }

        Button btn(String text, final Runnable action) {
            Button button = RokuSkin.button(a, text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action.run();
                }
            });
            button.setTextSize(0, this.s * 16.0F);
            return button;
        }

        void base(String current, boolean navExpanded) {
            Atv4kSkin.begin(this);
            MultiSkin.overlay(this);
            stopCarousel();
            // The focused view is remembered by its content description, because the views
            // themselves are rebuilt below.
            View focused = a.getCurrentFocus();
            if (focused != null && focused.getContentDescription() != null) {
                restoreFocus = focused.getContentDescription().toString();
            }
            // lastContentFocus is cleared because the views it could point to have just been
            // removed.
            layer.removeAllViews();
            lastContentFocus = null;
            body = new FrameLayout(a);
            add(layer, body, 0.0F, 0.0F, 960.0F, 540.0F);
            this.nav = new FrameLayout(a);
            this.navExpanded = navExpanded;
            this.nav.setBackgroundColor(RokuSkin.BG);
            add(layer, this.nav, 0.0F, 0.0F, navExpanded ? 150.0F : 56.0F, 540.0F);
            navLogo = RokuSkin.asset(a, "logo.png");
            add(this.nav, navLogo, 16.0F, 20.0F, 24.0F, 24.0F);
            String[] titles = {"Inicio", "TV en vivo", "Pel\u00edculas", "Series", "Multipantalla", "Buscar", "Favoritos",
                    "Ajustes"};
            String[] routes = {"home", "live", "movie", "series", "multiscreen", "search", "favorites", "settings"};
            String[] icons = {"home", "tv", "movies", "series", "tv", "search", "heart", "settings"};
            // titles, routes and icons are parallel arrays of eight, matching the sizes of
            // navButtons and navIcons.
            for (int i = 0; i < 8; i++) {
                final String key = routes[i];
                boolean selected = key.equals(current);
                if (selected) selectedNav = i;
                Button button = btn(navExpanded ? titles[i] : "", new Runnable() {
                    @Override
                    public void run() {
                        navigate(key);
                    }
                });
                AtvSettingsDetails.zoom(button);
                navButtons[i] = button;
                button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            expandNav(true);
                            for (int index = 0; index < navButtons.length; index++) {
                                if (navButtons[index] == view) navIndicator(index);
                            }
                        }
                    }
                });
                button.setTextSize(0, this.s * 12.0F);
                button.setPadding((int) (this.s * 45.0F), 0, 0, 0);
                button.setBackground(RokuSkin.menuFocus(this.s));
                button.setTextColor(selected ? 0xfff4f5f7 : 0xffa1a5ad);
                button.setContentDescription(titles[i]);
                // Gravity.LEFT | Gravity.CENTER_VERTICAL
                button.setGravity(19);
                button.setSelected(selected);
                // Rows are 41 units apart: a 33-unit button plus an 8-unit gap, starting at
                // navTop.
                int offset = i * 41;
                add(this.nav, button, 0.0F, navTop() + offset, navExpanded ? 148.0F : 55.0F, 33.0F);
                ImageView icon = RokuSkin.asset(a, "icon-" + icons[i] + ".png");
                navIcons[i] = icon;
                icon.setFocusable(false);
                icon.setClickable(false);
                // An offset of 10 centres the 13-unit icon in the 33-unit row, since (33-13)/2=10.
                // Icons are not focusable, so D-pad focus lands only on the buttons.
                add(this.nav, icon, 24.0F, navTop() + 10 + offset, 13.0F, 13.0F);
            }
            Atv4kSkin.navigation(this);
            MultiSkin.settingsLayout(this);
            AtvSidebarProfile.screen(this);
            // With lightMode on, the nav appears at full opacity. With it off, the nav fades in
            // from half opacity over 160 ms.
            if (RokuSkin.store(a).getBoolean("lightMode", true)) {
                this.nav.setAlpha(1.0F);
            } else {
                this.nav.setAlpha(0.5F);
                this.nav.animate().alpha(1.0F).setDuration(160L).start();
            }
            AtvNavigationMotion.enterTv(this);
        }

        int navTop() {
            return 67;
        }

        boolean inNav(View view) {
            return nav != null && RokuSkin.inside(view, nav);
        }

        void navIndicator(int index) {
            for (int i = 0; i < navButtons.length; i++) {
                if (navButtons[i] != null) navButtons[i].setTextColor(0xfff4f5f7);
            }
        }
    }
}

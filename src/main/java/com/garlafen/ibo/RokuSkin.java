package com.garlafen.ibo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RokuSkin {
    static final int WHITE = 0xFFF4F5F7;
    static int BG = 0xFF08090A;
    static int PANEL = 0xFF111315;
    static int RED = 0xFFC21807;
    static int SOFT = 0xFFB8BDC3;
    static int THEME_SELECTED = 0xFF111315;
    static final String[] THEME_IDS = {"red","purple","blue","green","yellow","cyan","gray","orange","pink","coral","teal","emerald"};
    static final String[] THEME_NAMES = {"Rojo","Morado","Azul","Verde neón","Amarillo","Cian","Gris","Naranja","Rosa","Coral","Turquesa","Esmeralda"};
    static final int[] THEME_ACCENTS = {-4057081,-5882881,-13333761,-3211520,-733660,-14304303,-6641743,-1340650,-1684056,-1216419,-13984347,-15353480};
    static final int[] THEME_SURFACES = {-15658219,-14675672,-15721432,-14931952,-14146800,-15719640,-14867928,-14148336,-14151647,-14150128,-15719384,-15718370};
    static final int[] THEME_SOFT = {-4670013,-2775553,-6042113,-1835111,-3942,-5835777,-2300179,-11364,-18974,-14407,-5837843,-6097717};
    static boolean installed;
    static long screenSequence;
    static boolean nextMovieContinue; static long nextMovieDeadline; static String nextMovieId = ""; static volatile long movieSubtitleOffsetMs;
    static boolean profileChosen; static boolean profilesOnReturn; static final Set<Activity> startedScreens = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>()); static Typeface font;
    static final Handler main = new Handler(Looper.getMainLooper());
    static final ExecutorService images = Executors.newFixedThreadPool(4);
    /**
     * Bounded by bitmap bytes, not entry count: 20 * 1024 * 1024 = 20971520 bytes.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    static final WeakHashMap<Activity, Screen> screens = new WeakHashMap<Activity, Screen>();
    static final ThreadLocal<Object> workerRealm = new ThreadLocal<Object>();
    static final WeakHashMap<Activity, Map<String, Long>> catalogTimes = new WeakHashMap<Activity, Map<String, Long>>();
    static final WeakHashMap<Activity, Map<String, List<Item>>> catalogs = new WeakHashMap<Activity, Map<String, List<Item>>>();
    static final WeakHashMap<Activity, Set<String>> pendingCatalogs = new WeakHashMap<Activity, Set<String>>();
    static final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<String, Method>();
    static String activePreferenceScope = "";
    static final Map<Activity, SharedPreferences> preferenceScopes = Collections.synchronizedMap(new WeakHashMap<Activity, SharedPreferences>());
    static final Map<String, List<WeakReference<ImageView>>> imageRequests = new HashMap<String, List<WeakReference<ImageView>>>();
    static final Map<String, Map<String, List<Item>>> retainedCatalogs = new LinkedHashMap<String, Map<String, List<Item>>>();
    static final ConcurrentHashMap<String, LinkedHashMap<String, String>> providerCategoryMaps = new ConcurrentHashMap<String, LinkedHashMap<String, String>>();
    static final Set<String> categoryAudits = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    static final WeakHashMap<Activity, Long> exitBackTimes = new WeakHashMap<Activity, Long>();
    static final WeakHashMap<Activity, LiveScreen> liveScreens = new WeakHashMap<Activity, LiveScreen>();
    static final WeakHashMap<Activity, MovieScreen> movieScreens = new WeakHashMap<Activity, MovieScreen>();
    static final WeakHashMap<Activity, MoviePlayerScreen> moviePlayers = new WeakHashMap<Activity, MoviePlayerScreen>();
    static final WeakHashMap<Activity, Login> logins = new WeakHashMap<Activity, Login>();

    static String ratingLabel(String rating) {
        // Locale.ROOT keeps a dot as the decimal separator, e.g. "7.46" gives "7.5". Text that
        // does not parse is returned unchanged.
        try { return String.format(Locale.ROOT, "%.1f", Double.parseDouble(rating)); } catch (Exception ignored) { return rating; }
    }

    // Most recently resumed home screen that is still alive in the same task.
    static Screen homeFor(Activity activity) {
        // Returns null when no live home screen shares the task of the given activity.
        Screen best = null;
        for (Screen candidate : screens.values()) {
            if (!candidate.a.isFinishing() && !candidate.a.isDestroyed() && candidate.a.getTaskId() == activity.getTaskId()
                    && (best == null || candidate.resumedOrder > best.resumedOrder)) best = candidate;
        }
        return best;
    }

    static void reportDefaults(final Activity a) {
        // Only missing keys are written, so values the user already chose are kept.
        SharedPreferences p = store(a); SharedPreferences.Editor e = p.edit();
        if (!p.contains("interfaceColor")) e.putString("interfaceColor", "red");
        if (!p.contains("defaultSort")) e.putString("defaultSort", "recent");
        if (!p.contains("liveFormat")) e.putString("liveFormat", "hls");
        if (!p.contains("seekSeconds")) e.putInt("seekSeconds", 10);
        if (!p.contains("backdrops")) e.putBoolean("backdrops", true);
        if (!p.contains("clock24")) e.putBoolean("clock24", false);
        if (!p.contains("guideHours")) e.putInt("guideHours", 1);
        if (!p.contains("textScale")) e.putFloat("textScale", .90f);
        if (!p.contains("lightMode")) e.putBoolean("lightMode", true);
        if (!p.contains("cacheSeconds")) e.putInt("cacheSeconds", 43200);
        if (!p.contains("startLive")) e.putBoolean("startLive", false);
        e.apply();
    }

    static void applyTheme(final Activity a) {
        reportDefaults(a);
        String id = store(a).getString("interfaceColor", "red"); int index = 0;
        // An unknown or missing id keeps index 0. The id, accent, surface and soft arrays are
        // parallel and must stay the same length.
        for (int i = 0; i < THEME_IDS.length; i++) if (THEME_IDS[i].equals(id)) index = i;
        RED = THEME_ACCENTS[index]; THEME_SELECTED = THEME_SURFACES[index]; SOFT = THEME_SOFT[index];
    }

    // Maps the stock accent, surface and soft colors onto the active theme.
    static int themeColor(int color) {
        // Colors not listed pass through unchanged.
        if (color == -7074816 || color == -4057081 || color == -38325) return RED;
        if (color == -14544622 || color == -13428972 || color == -13298928 || color == -14871275) return THEME_SELECTED;
        if (color == -6644315 || color == -6183507) return SOFT;
        return color;
    }

    static String clockPattern(Activity a) { return store(a).getBoolean("clock24", false) ? "HH:mm" : "h:mm a"; }

    /**
     * The stored value is clamped to 5..120 seconds before conversion, e.g. 3 gives 5000 ms and
     * 200 gives 120000 ms.
     */
    static long seekStep(Activity a) { return Math.max(5, Math.min(120, store(a).getInt("seekSeconds", 10))) * 1000L; }
    static boolean allowedItem(Activity a, Item item) {
        SharedPreferences p = store(a); String user = p.getString("profile", "principal");
        // Hidden categories are stored per profile as "kind:category" entries.
        if (p.getStringSet("hidden-" + user, new java.util.HashSet<String>()).contains(item.kind + ":" + item.category)) return false;
        // The adult filter applies to child profiles or when hideAdult is set, and matches the
        // words anywhere in the lowercased category name.
        if ((p.getBoolean("child-" + user, false) || p.getBoolean("hideAdult", false)) && item.categoryName.toLowerCase(java.util.Locale.ROOT).matches(".*(adult|xxx|porn|18\\+).*")) return false;
        return true;
    }

    static Object invoke(Object object, String name, Class<?>[] parameters, Object... values) throws Exception {
        return object.getClass().getMethod(name, parameters).invoke(object, values);
    }

    static Object call(Object object, String name) throws Exception {
        String key = object.getClass().getName() + ':' + name;
        Method method = methods.get(key);
        // Methods are cached by class name and method name. getMethod finds public methods only,
        // and a race at most repeats the lookup.
        if (method == null) { method = object.getClass().getMethod(name); methods.put(key, method); }
        return method.invoke(object);
    }

    static String str(Object object, String name) {
        // Both a null result and any failure come back as an empty string.
        try { Object value = call(object, name); return value == null ? "" : value.toString(); } catch (Exception ignored) { return ""; }
    }

    static void privateCall(Object object, String name) throws Exception {
        // getDeclaredMethod and getDeclaredField search the object's own class only, not its
        // superclasses.
        Method method = object.getClass().getDeclaredMethod(name); method.setAccessible(true); method.invoke(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name); field.setAccessible(true); field.set(object, value);
    }

    static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(object);
    }

    static Object prefs(Activity activity) throws Exception {
        return Class.forName("com.flextv.livestore.helper.PreferenceHelper").getConstructor(Context.class).newInstance(activity);
    }

    // Preferences are scoped per server and user; the first scope to open takes over the legacy shared file.
    static SharedPreferences store(Activity activity) {
        SharedPreferences cached = preferenceScopes.get(activity);
        if (cached != null) return cached;
        String server = "", user = "";
        try { Object helper = prefs(activity); server = str(helper, "getSharedPreferenceServerUrl"); user = str(helper, "getSharedPreferenceUsername"); } catch (Exception ignored) {}
        // An empty server or user means no account yet, so every such activity shares
        // "atv_roku_prelogin".
        if (server.isEmpty() || user.isEmpty()) return activity.getSharedPreferences("atv_roku_prelogin", Context.MODE_PRIVATE);
        String owner = hash(server + ':' + user);
        SharedPreferences p = activity.getSharedPreferences("atv_roku_visual_" + owner, Context.MODE_PRIVATE);
        // Runs once per account scope. The first account to get here stamps its owner hash into
        // the legacy file; later accounts with a different hash skip the copy but are still marked
        // migrated, so legacy values go to one account only.
        if (!p.getBoolean("account_scope_migrated", false)) {
            SharedPreferences legacy = activity.getSharedPreferences("atv_roku_visual", Context.MODE_PRIVATE);
            String legacyOwner = legacy.getString("migration_owner", "");
            SharedPreferences.Editor e = p.edit();
            if (legacyOwner.isEmpty() || legacyOwner.equals(owner)) {
                for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
                    String key = entry.getKey(); Object value = entry.getValue();
                    // The owner marker belongs to the legacy file and must not be copied into an
                    // account scope.
                    if (key.equals("migration_owner")) continue;
                    if (value instanceof String) e.putString(key, (String) value);
                    else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer) e.putInt(key, (Integer) value);
                    else if (value instanceof Long) e.putLong(key, (Long) value);
                    else if (value instanceof Float) e.putFloat(key, (Float) value);
                    else if (value instanceof java.util.Set) e.putStringSet(key, new java.util.HashSet<String>((java.util.Set<String>) value));
                }
                legacy.edit().putString("migration_owner", owner).apply();
            }
            e.putBoolean("account_scope_migrated", true).apply();
        }
        preferenceScopes.put(activity, p); return p;
    }

    static void toast(Activity activity, String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    static int id(Activity activity, String name) { return activity.getResources().getIdentifier(name, "id", activity.getPackageName()); }

    static Typeface type(Activity activity) {
        // The typeface is built once per process and shared. If the asset cannot be loaded,
        // DEFAULT is cached and returned.
        if (font == null) {
            try { font = Typeface.createFromAsset(activity.getAssets(), "roku/MertaSans-SemiBold.ttf"); }
            catch (Exception ignored) { font = Typeface.DEFAULT; return font; }
            // From API 29 a fallback chain is built: Merta first, then the Thai font, then system
            // sans-serif. If that fails, the single-file typeface from above stays.
            if (Build.VERSION.SDK_INT >= 29) try {
                Font merta = new Font.Builder(activity.getAssets(), "roku/MertaSans-SemiBold.ttf").build();
                Font thai = new Font.Builder(activity.getAssets(), "roku/NotoSansThai-SemiBold.ttf").build();
                font = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(merta).build()).addCustomFallback(new FontFamily.Builder(thai).build()).setSystemFallback("sans-serif").build();
            } catch (Exception ignored) {}
        }
        return font;
    }

    public static void install(final Activity context) {
        applyTheme(context);
        PortraitMobile.orientSupported(context);
        MobilePanels.coverLiveEntry(context);
        if (installed) return;
        installed = true;
        diagnostic(context);
        // The lifecycle callbacks are registered once per process; theme, orientation and
        // live-entry setup above still run on every install call.
        context.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(final Activity activity, Bundle state) {
                PortraitMobile.orientSupported(activity);
                StartupScreens.attach(activity);
                main.post(new Runnable() { public void run() { polish(activity); } });
            }
            public void onActivityStarted(Activity activity) {
                // Coming back from background: the first activity to start again reopens the
                // profile chooser when the last stop asked for it.
                if (startedScreens.isEmpty() && profilesOnReturn) StartupScreens.begin(activity);
                startedScreens.add(activity);
                StartupScreens.attach(activity);
            }
            public void onActivityResumed(final Activity a) {
                PortraitMobile.orientSupported(a);
                AtvUpdater.resumed(a);
                exitBackTimes.remove(a);
                ReportLiveTransport.paused(a, false);
                String name = a.getClass().getSimpleName();
                // Detail, player, live and settings screens resumed after a background return send
                // the user back to HomeActivity. The flag is cleared first, so the redirect
                // happens only once.
                if (profilesOnReturn && (name.equals("MovieInfoActivity") || name.equals("SeriesInfoActivity") || name.equals("MoviePlayerActivity") || name.equals("SeriesPlayerActivity") || MobileSkin.adaptedPlayer(a) ||
                        name.equals("LiveActivity") || name.equals("SettingActivity"))) {
                    profilesOnReturn = false;
                    main.post(new Runnable() { public void run() {
                        if (a.isFinishing()) return;
                        Intent intent = new Intent();
                        intent.setClassName(a, "com.flextv.livestore.activities.HomeActivity");
                        // CLEAR_TOP with SINGLE_TOP reuses the existing home activity and drops
                        // the screens above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        a.startActivity(intent);
                    } });
                    return;
                }
                if (!name.startsWith("Home") || !name.endsWith("Activity")) return;
                main.post(new Runnable() { public void run() {
                    if (a.isFinishing()) return;
                    Screen screen = screens.get(a);
                    // The first resume builds and starts the home Screen. Later resumes show
                    // profiles if none is chosen, otherwise restart the carousel.
                    if (screen == null) { screen = new Screen(a); screens.put(a, screen); screen.start(); }
                    else if (!profileChosen) { profilesOnReturn = false; screen.profiles(); StartupScreens.homeReady(a); }
                    else screen.resumeCarousel();
                    // The increasing sequence lets homeFor pick the most recently resumed home
                    // screen.
                    screen.resumedOrder = ++screenSequence;
                } });
            }
            public void onActivityPaused(Activity a) {
                ReportLiveTransport.paused(a, true);
                Screen screen = screens.get(a);
                if (screen != null) screen.stopCarousel();
            }
            public void onActivityStopped(Activity activity) {
                MultiScreen.background(activity);
                startedScreens.remove(activity);
                // Only when the last started activity stops for a real background move, not a
                // rotation, is the profile choice reset for the next opening.
                if (startedScreens.isEmpty() && !activity.isChangingConfigurations() && profileChosen) {
                    profileChosen = false; profilesOnReturn = true;
                    Log.i("ATV-Profiles", "Background: select profile on next opening");
                }
            }
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            public void onActivityDestroyed(Activity a) {
                PlaybackRotation.forgetFloating(a);
                DeviceChoice.destroy(a);
                MobileSkin.destroy(a);
                Atv4kSkin.destroy(a);
                StartupScreens.destroy(a);
                MultiScreen.destroy(a);
                TopPicks.destroy(a);
                HomeWarmup.destroy(a);
                ZenbuSettings.destroy(a);
                ZenbuSeries.destroy(a);
                ReportLiveTransport.destroy(a);
                preferenceScopes.remove(a);
                MoviePlayerScreen playerScreen = moviePlayers.remove(a);
                if (playerScreen != null) {
                    main.removeCallbacks(playerScreen.tick); playerScreen.savePosition(); playerScreen.detachListener();
                    // The subtitle offset is shared, so it is reset only after the last player
                    // screen is gone.
                    if (moviePlayers.isEmpty()) movieSubtitleOffsetMs = 0L;
                }
                MovieScreen movieScreen = movieScreens.remove(a); if (movieScreen != null) main.removeCallbacks(movieScreen.tick);
                Screen old = screens.remove(a); if (old != null) { old.stopCarousel(); if (old.searchScreen != null) old.searchScreen.dispose(); }
                // Entries are removed here even though the maps hold weak keys, so state is
                // dropped at destroy time and not whenever the activity is collected.
                catalogs.remove(a); catalogTimes.remove(a); pendingCatalogs.remove(a); Login login = logins.remove(a); if (login != null) ++login.serial;
            }
        });
    }

    static void polish(final Activity activity) {
        if (MultiSkin.nativeActivity(activity)) return;
        ZenbuSeries.attach(activity);
        if (activity.getClass().getSimpleName().equals("SettingActivity")) {
            final String action = activity.getIntent().getStringExtra("atv_settings_action");
            // The action extra is removed before it runs, so a recreated SettingActivity with the
            // same intent does not repeat it.
            activity.getIntent().removeExtra("atv_settings_action");
            // The private settings method is called by name 250 ms after polish, and a missing
            // method only logs a warning.
            if (action != null && !action.isEmpty()) main.postDelayed(new Runnable() { public void run() {
                try { privateCall(activity, action); } catch (Exception ignored) { Log.w("ATV-Skin", "Settings section unavailable"); }
            } }, 250);
        }
        if ((activity.getClass().getSimpleName().equals("MoviePlayerActivity") || activity.getClass().getSimpleName().equals("SeriesPlayerActivity") ||
                MobileSkin.adaptedPlayer(activity)) && !moviePlayers.containsKey(activity)) {
            try { MoviePlayerScreen screen = new MoviePlayerScreen(activity); moviePlayers.put(activity, screen); screen.start(); }
            catch (Exception exception) { Log.e("ATV-MoviePlayer", "Player design", exception); }
        }
        if (activity.getClass().getSimpleName().equals("MovieInfoActivity") && !movieScreens.containsKey(activity)) {
            try { MovieScreen screen = new MovieScreen(activity); movieScreens.put(activity, screen); screen.start(); }
            catch (Exception exception) { Log.e("ATV-Movie", "Movie design", exception); }
        }
        if (activity.getClass().getSimpleName().equals("LiveActivity")) liveCreated(activity);
        View root = activity.findViewById(android.R.id.content); if (root != null) fontTree(activity, root);
    }

    static void fontTree(Activity activity, View view) {
        if (view instanceof TextView) ((TextView) view).setTypeface(type(activity));
        // Recurses through the whole tree, so each TextView gets the shared typeface.
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) fontTree(activity, group.getChildAt(i)); }
    }

    static StateListDrawable focus() {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching state set, so the empty default set has to
        // stay last.
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(-14544622, RED, 10));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(RED, RED, 10));
        drawable.addState(new int[]{android.R.attr.state_selected}, shape(-14544622, RED, 10));
        drawable.addState(new int[]{}, shape(PANEL, -15658219, 10));
        return drawable;
    }

    static GradientDrawable shape(int color, int stroke, float radius) {
        color = themeColor(color);
        stroke = themeColor(stroke);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // A stroke color of 0 means no border; otherwise the border is 2 px wide.
        if (stroke != 0) drawable.setStroke(2, stroke);
        return drawable;
    }

    static StateListDrawable roundedAction(Activity activity) {
        // Scale is taken against a 960x540 reference, e.g. 1920x1080 gives s = 2 and a radius of
        // 2000 px, which rounds the ends into a pill.
        float sx = activity.getResources().getDisplayMetrics().widthPixels / 960f;
        float sy = activity.getResources().getDisplayMetrics().heightPixels / 540f;
        float s = Math.min(sx, sy);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(RED, RED, 1000 * s));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(RED, RED, 1000 * s));
        drawable.addState(new int[]{android.R.attr.state_selected}, shape(-1440733397, RED, 1000 * s));
        drawable.addState(new int[]{}, shape(-1440733397, -11447206, 1000 * s));
        return drawable;
    }

    static TextView text(Activity context, String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(type(context));
        return view;
    }

    static void touchFocus(final View view) {
        view.setFocusableInTouchMode(true);
        // Returning false lets the normal click and touch handling go on after focus is requested
        // on ACTION_DOWN.
        view.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { if(event.getActionMasked()==MotionEvent.ACTION_DOWN) view.requestFocus(); return false; } });
    }

}

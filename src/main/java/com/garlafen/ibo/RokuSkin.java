/*
 * Replaces the host app's screens with its own layouts on a 960x540 design grid scaled to the
 * display: home, catalogs, profiles and settings; the movie detail page; the movie and series
 * player controls; the live channel page and its guide; and the device activation login. install
 * registers lifecycle callbacks once. They create one screen object per activity, keep it in a
 * weak map keyed by that Activity and release its handlers when the activity is destroyed. Host
 * state is read and driven through the reflection helpers get, set, call, invoke and privateCall.
 * Catalog rows are loaded on worker threads by items and loadItems into per-activity caches and
 * drawn by Screen, and artwork passes through a shared LRU cache, a disk cache and a download
 * queue. Preferences are kept per server and user by store, and applyTheme rewrites the static
 * accent colours before each screen draws, so key events reach these screens through the public
 * entry points or a wrapped Window.Callback.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reskins the host streaming screens on a 960x540 design grid scaled to the display.
 */
public final class RokuSkin {
    /**
     * WHITE is the only colour fixed at compile time; text and icons use it on every theme.
     */
    static final int WHITE = 0xFFF4F5F7;
    /**
     * BG and PANEL are never reassigned by applyTheme; RED, SOFT and THEME_SELECTED below are
     * overwritten from the theme arrays, so views created before a theme change keep the colours
     * they were built with until they are rebuilt.
     */
    static int BG = 0xFF08090A;
    static int PANEL = 0xFF111315;
    static int RED = 0xFFC21807;
    static int SOFT = 0xFFB8BDC3;
    /**
     * Focused or selected surface colour; shape() maps the stock dark reds used across the layouts
     * onto this value through themeColor.
     */
    static int THEME_SELECTED = 0xFF111315;
    /**
     * THEME_IDS, THEME_NAMES, THEME_ACCENTS, THEME_SURFACES and THEME_SOFT are parallel arrays
     * read with one shared index, so each has twelve entries and a new theme must be appended to
     * all five at the same position or applyTheme will mix colours from different themes.
     */
    static final String[] THEME_IDS = {"red","purple","blue","green","yellow","cyan","gray","orange","pink","coral","teal","emerald"};
    static final String[] THEME_NAMES = {"Rojo","Morado","Azul","Verde neón","Amarillo","Cian","Gris","Naranja","Rosa","Coral","Turquesa","Esmeralda"};
    static final int[] THEME_ACCENTS = {0xFFC21807,0xFFA63BFF,0xFF348AFF,0xFFCEFF00,0xFFF4CE24,0xFF25BBD1,0xFF9AA7B1,0xFFEB8B16,0xFFE64DA8,0xFFED705D,0xFF2A9DA5,0xFF15B978};
    static final int[] THEME_SURFACES = {0xFF111315,0xFF201128,0xFF101C28,0xFF1C2810,0xFF282310,0xFF102328,0xFF1D2228,0xFF281D10,0xFF281021,0xFF281610,0xFF102428,0xFF10281E};
    static final int[] THEME_SOFT = {0xFFB8BDC3,0xFFD5A5FF,0xFFA3CDFF,0xFFE3FF99,0xFFFFF09A,0xFFA6F3FF,0xFFDCE6ED,0xFFFFD39C,0xFFFFB5E2,0xFFFFC7B9,0xFFA6EBED,0xFFA2F4CB};
    /**
     * Set on the first install call so the lifecycle callbacks and the exit diagnostic are
     * registered only once per process, even though install runs again for every login and home
     * screen.
     */
    static boolean installed;
    /**
     * Shared counter that Screen construction and each home resume increment; homeFor treats the
     * largest resumedOrder as the most recently shown home screen.
     */
    static long screenSequence;
    /**
     * Hand-off from MovieScreen.play to movieStartPosition and movieResumeChoice: play records the
     * stream id, whether to continue and a deadline 30 s ahead, and a consumer honours it only
     * when the id matches and the deadline has not passed, then clears it. The subtitle offset is
     * volatile so a value written on one thread is seen by the subtitleTime readers on another.
     */
    static boolean nextMovieContinue; static long nextMovieDeadline; static String nextMovieId = ""; static volatile long movieSubtitleOffsetMs;
    /**
     * profileChosen means a profile was picked in this session; profilesOnReturn asks for the
     * picker on the next opening. startedScreens is an identity set of started activities, so it
     * becomes empty exactly when the last visible activity stops; font caches the typeface built
     * by type().
     */
    static boolean profileChosen; static boolean profilesOnReturn; static final Set<Activity> startedScreens = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>()); static Typeface font;
    /**
     * Main-thread handler used for every post back to the UI and for all repeating ticks, so
     * removeCallbacks on it is how screens stop their loops.
     */
    static final Handler main = new Handler(Looper.getMainLooper());
    static final ExecutorService images = Executors.newFixedThreadPool(4);
    /**
     * In-memory bitmap cache limited to 20 MB counted in bytes through sizeOf. For example a
     * 300x450 ARGB_8888 poster counts 300*450*4 = 540,000 bytes. Poster keys look like
     * "<url>:<size>" with an optional ":original:logo" suffix, and home backdrops use
     * "hero:<url>".
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    /**
     * Keyed by Activity; a screen holds its activity, so the entry is removed when the activity is
     * destroyed.
     */
    static final WeakHashMap<Activity, Screen> screens = new WeakHashMap<Activity, Screen>();
    /**
     * Per-thread override for realm(): a catalog worker sets its own RealmController here so
     * loadItems does not use the instance returned by the host's static with() from a background
     * thread.
     */
    static final ThreadLocal<Object> workerRealm = new ThreadLocal<Object>();
    /**
     * Per activity, the elapsedRealtime at which each "kind:query" catalog finished loading;
     * items() compares it with the cacheSeconds preference to decide whether to reload.
     */
    static final WeakHashMap<Activity, Map<String, Long>> catalogTimes = new WeakHashMap<Activity, Map<String, Long>>();
    /**
     * Per activity, the loaded catalog lists keyed by "kind:query", for example "movie:" for the
     * unfiltered movie list; the lists hold every item and are filtered by profile only when read.
     */
    static final WeakHashMap<Activity, Map<String, List<Item>>> catalogs = new WeakHashMap<Activity, Map<String, List<Item>>>();
    /**
     * Per activity, the "kind:query" keys with a worker thread in flight, so repeated items()
     * calls during a load do not start duplicate threads.
     */
    static final WeakHashMap<Activity, Set<String>> pendingCatalogs = new WeakHashMap<Activity, Set<String>>();
    /**
     * Reflection cache for call(), keyed by runtime class name and method name, so repeated
     * getters on the same row class resolve the Method once.
     */
    static final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<String, Method>();
    /**
     * featuredKey of the account that last built a screen; a screen built for a different account
     * resets profileChosen so the profile picker is shown again.
     */
    static String activePreferenceScope = "";
    /**
     * Cache of the SharedPreferences chosen by store() for each activity. It is synchronized
     * because store() is also called from worker threads such as the category audit.
     */
    static final Map<Activity, SharedPreferences> preferenceScopes = Collections.synchronizedMap(new WeakHashMap<Activity, SharedPreferences>());
    /**
     * Views waiting on one image key: the first request starts the download and later ones only
     * join the list; the worker's result is handed out and the entry removed on the main thread.
     */
    static final Map<String, List<WeakReference<ImageView>>> imageRequests = new HashMap<String, List<WeakReference<ImageView>>>();
    /**
     * Unfiltered catalogs kept across activities, keyed by featuredKey; insertion order lets the
     * oldest provider be evicted once more than two are held, so a new home screen can draw at
     * once.
     */
    static final Map<String, Map<String, List<Item>>> retainedCatalogs = new LinkedHashMap<String, Map<String, List<Item>>>();
    /**
     * Category id to name maps fetched from the provider by auditCategories, keyed by categoryKey;
     * declaredCategories puts these first and in provider order.
     */
    static final ConcurrentHashMap<String, LinkedHashMap<String, String>> providerCategoryMaps = new ConcurrentHashMap<String, LinkedHashMap<String, String>>();
    /**
     * Keys of "provider:kind" already audited in this process, so each provider's category list is
     * requested at most once per run.
     */
    static final Set<String> categoryAudits = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Time of the first Back press per activity for the double-Back exit; cleared on resume and on
     * any other key press so a stale first press cannot count.
     */
    static final WeakHashMap<Activity, Long> exitBackTimes = new WeakHashMap<Activity, Long>();
    /**
     * Per-activity live, movie detail, movie player and login screen objects; weak keys let a
     * destroyed activity be collected, and onActivityDestroyed also removes its entries and stops
     * their ticks.
     */
    static final WeakHashMap<Activity, LiveScreen> liveScreens = new WeakHashMap<Activity, LiveScreen>();
    static final WeakHashMap<Activity, MovieScreen> movieScreens = new WeakHashMap<Activity, MovieScreen>();
    static final WeakHashMap<Activity, MoviePlayerScreen> moviePlayers = new WeakHashMap<Activity, MoviePlayerScreen>();
    static final WeakHashMap<Activity, Login> logins = new WeakHashMap<Activity, Login>();

    static String ratingLabel(String rating) {
        // Formats a numeric rating with one decimal using a dot on any locale, so "7.456" becomes
        // "7.5" and "8" becomes "8.0"; text that is not a number, such as "N/A", is returned
        // unchanged.
        try { return String.format(Locale.ROOT, "%.1f", Double.parseDouble(rating)); } catch (Exception ignored) { return rating; }
    }

    // Most recently resumed home screen that is still alive in the same task.
    static Screen homeFor(Activity activity) {
        // Walks all live home screens and keeps only those in the caller's task that are neither
        // finishing nor destroyed, choosing the largest resumedOrder; returns null when none
        // qualifies, which callers check before navigating.
        Screen best = null;
        for (Screen candidate : screens.values()) {
            if (!candidate.a.isFinishing() && !candidate.a.isDestroyed() && candidate.a.getTaskId() == activity.getTaskId()
                    && (best == null || candidate.resumedOrder > best.resumedOrder)) best = candidate;
        }
        return best;
    }

    static void writeMissingDefaults(final Activity a) {
        // Writes only the keys that are absent, so values a user changed survive every call.
        // apply() updates the in-memory preferences immediately, so the reads that follow in
        // applyTheme already see these defaults even before the disk write finishes.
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
        writeMissingDefaults(a);
        // The stored id is searched in THEME_IDS; an unknown or removed id leaves index 0, so the
        // red theme is used rather than an exception.
        String id = store(a).getString("interfaceColor", "red"); int index = 0;
        for (int i = 0; i < THEME_IDS.length; i++) if (THEME_IDS[i].equals(id)) index = i;
        // Overwrites the shared static colours used by every screen; only views created or
        // restyled after this call pick up the change, which is why screens call applyTheme before
        // they build.
        RED = THEME_ACCENTS[index]; THEME_SELECTED = THEME_SURFACES[index]; SOFT = THEME_SOFT[index];
    }

    // Maps the stock accent, surface and soft colors onto the active theme.
    static int themeColor(int color) {
        // shape() passes every colour through here, so the fixed red, dark surface and grey values
        // written in layout code follow the active theme; any other colour, including 0 for no
        // stroke, is returned unchanged.
        if (color == 0xFF940C00 || color == 0xFFC21807 || color == 0xFFFF6A4B) return RED;
        if (color == 0xFF221112 || color == 0xFF331714 || color == 0xFF351310 || color == 0xFF1D1515) return THEME_SELECTED;
        if (color == 0xFF9A9DA5 || color == 0xFFA1A5AD) return SOFT;
        return color;
    }

    /**
     * Pattern for clock labels: "HH:mm" gives 21:05 when clock24 is on, otherwise "h:mm a" gives
     * 9:05 PM.
     */
    static String clockPattern(Activity a) { return store(a).getBoolean("clock24", false) ? "HH:mm" : "h:mm a"; }

    /**
     * Seek step in milliseconds, clamped to 5..120 seconds: a stored 3 becomes 5000 ms, 10 becomes
     * 10000 ms and 200 becomes 120000 ms.
     */
    static long seekStep(Activity a) { return Math.max(5, Math.min(120, store(a).getInt("seekSeconds", 10))) * 1000L; }
    static boolean allowedItem(Activity a, Item item) {
        // Rules are per profile: the "hidden-<profile>" set holds "kind:category" entries written
        // by the library settings, so "movie:12" hides every movie in category 12 for that profile
        // only.
        SharedPreferences p = store(a); String user = p.getString("profile", "principal");
        if (p.getStringSet("hidden-" + user, new HashSet<String>()).contains(item.kind + ":" + item.category)) return false;
        // A child profile or the global hideAdult switch also drops items whose category name
        // contains one of the adult keywords, matched case-insensitively through the lower-cased
        // name.
        if ((p.getBoolean("child-" + user, false) || p.getBoolean("hideAdult", false)) && item.categoryName.toLowerCase(Locale.ROOT).matches(".*(adult|xxx|porn|18\\+).*")) return false;
        return true;
    }

    /**
     * Resolves a public method, including inherited ones, by exact parameter types, so primitive
     * arguments must be declared as int.class or boolean.class; it is not cached like call(), and
     * exceptions from the target arrive wrapped in InvocationTargetException.
     */
    static Object invoke(Object object, String name, Class<?>[] parameters, Object... values) throws Exception {
        // A public method of a class that is not public (ExoPlayerImpl behind ExoPlayer) is opened
        // first, as Android lets it be called.
        Method method = object.getClass().getMethod(name, parameters); method.setAccessible(true); return method.invoke(object, values);
    }

    static Object call(Object object, String name) throws Exception {
        // Only no-argument public getters go through here; the first lookup for a class and name
        // is stored in methods and reused for every later row of the same class.
        String key = object.getClass().getName() + ':' + name;
        Method method = methods.get(key);
        if (method == null) { method = object.getClass().getMethod(name); method.setAccessible(true); methods.put(key, method); }
        return method.invoke(object);
    }

    static String str(Object object, String name) {
        // Converts any failure or null result to "", so callers can compare and concatenate
        // without null checks; a missing getter on an unexpected row type simply reads as empty.
        try { Object value = call(object, name); return value == null ? "" : value.toString(); } catch (Exception ignored) { return ""; }
    }

    static void privateCall(Object object, String name) throws Exception {
        // getDeclaredMethod finds only methods declared on the runtime class itself, including
        // private ones, and not those inherited from a superclass; failures propagate to the
        // caller.
        Method method = object.getClass().getDeclaredMethod(name); method.setAccessible(true); method.invoke(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        // Like get below, this works only on fields declared directly on the object's runtime
        // class; inherited fields raise NoSuchFieldException, which callers catch.
        Field field = object.getClass().getDeclaredField(name); field.setAccessible(true); field.set(object, value);
    }

    static Object get(Object object, String name) throws Exception {
        // Reads a field by name regardless of its access modifier; primitive values come back
        // boxed, so callers cast to Integer or Boolean.
        Field field = object.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(object);
    }

    static Object prefs(Activity activity) throws Exception {
        // Builds a new host preference helper for every call; a missing class or constructor
        // throws, and each caller decides whether that is fatal.
        return Class.forName("com.flextv.livestore.helper.PreferenceHelper").getConstructor(Context.class).newInstance(activity);
    }

    // Preferences are scoped per server and user; the first scope to open takes over the legacy shared file.
    static SharedPreferences store(Activity activity) {
        // Returns the cached choice first, so migration below runs at most once per activity.
        SharedPreferences cached = preferenceScopes.get(activity);
        if (cached != null) return cached;
        String server = "", user = "";
        try { Object helper = prefs(activity); server = str(helper, "getSharedPreferenceServerUrl"); user = str(helper, "getSharedPreferenceUsername"); } catch (Exception ignored) {}
        // Before a login is stored, server or user is empty and all reads and writes go to one
        // shared pre-login file; this result is deliberately not cached, so the account file is
        // picked as soon as credentials exist.
        if (server.isEmpty() || user.isEmpty()) return activity.getSharedPreferences("atv_roku_prelogin", Context.MODE_PRIVATE);
        // The file name ends in the SHA-256 of "server:user", so two accounts on the same device
        // get separate files while the same account on the same server always reopens its own.
        String owner = hash(server + ':' + user);
        SharedPreferences p = activity.getSharedPreferences("atv_roku_visual_" + owner, Context.MODE_PRIVATE);
        // Migration runs once per account file. Legacy values are copied only when the legacy file
        // is unclaimed or already claimed by this owner, so a second account on the device starts
        // from empty settings instead of inheriting the first one's.
        if (!p.getBoolean("account_scope_migrated", false)) {
            SharedPreferences legacy = activity.getSharedPreferences("atv_roku_visual", Context.MODE_PRIVATE);
            String legacyOwner = legacy.getString("migration_owner", "");
            SharedPreferences.Editor e = p.edit();
            if (legacyOwner.isEmpty() || legacyOwner.equals(owner)) {
                for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
                    String key = entry.getKey(); Object value = entry.getValue();
                    // The claim marker itself is not copied, which keeps it meaningful only inside
                    // the legacy file.
                    if (key.equals("migration_owner")) continue;
                    if (value instanceof String) e.putString(key, (String) value);
                    else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer) e.putInt(key, (Integer) value);
                    else if (value instanceof Long) e.putLong(key, (Long) value);
                    else if (value instanceof Float) e.putFloat(key, (Float) value);
                    else if (value instanceof Set) e.putStringSet(key, new HashSet<String>((Set<String>) value));
                }
                // Claims the legacy file for this owner; any later account sees a different owner
                // and skips the copy.
                legacy.edit().putString("migration_owner", owner).apply();
            }
            // Set in both branches, so an account that was refused the legacy values does not
            // retry on every start.
            e.putBoolean("account_scope_migrated", true).apply();
        }
        // Cached per activity; onActivityDestroyed removes the entry.
        preferenceScopes.put(activity, p); return p;
    }

    static void toast(Activity activity, String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    /**
     * Looks up a host view id by resource name; returns 0 when the name does not exist, which
     * findViewById treats as no match.
     */
    static int id(Activity activity, String name) { return activity.getResources().getIdentifier(name, "id", activity.getPackageName()); }

    static Typeface type(Activity activity) {
        // Built lazily once per process and then shared by every view.
        if (font == null) {
            try { font = Typeface.createFromAsset(activity.getAssets(), "roku/MertaSans-SemiBold.ttf"); }
            catch (Exception ignored) { font = Typeface.DEFAULT; return font; }
            // On API 29 and later the typeface is rebuilt with a Thai font as custom fallback and
            // the system sans-serif after it, so glyphs missing from the main font still render;
            // if that build fails the plain asset typeface from above stays.
            if (Build.VERSION.SDK_INT >= 29) try {
                Font merta = new Font.Builder(activity.getAssets(), "roku/MertaSans-SemiBold.ttf").build();
                Font thai = new Font.Builder(activity.getAssets(), "roku/NotoSansThai-SemiBold.ttf").build();
                font = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(merta).build()).addCustomFallback(new FontFamily.Builder(thai).build()).setSystemFallback("sans-serif").build();
            } catch (Exception ignored) {}
        }
        return font;
    }

    public static void install(final Activity context) {
        // These three steps run on every call, so each new login or home activity re-reads the
        // theme even though the callbacks below are registered only once.
        applyTheme(context);
        PortraitMobile.orientSupported(context);
        MobilePanels.coverLiveEntry(context);
        if (installed) return;
        installed = true;
        // Runs once per process, right after the first install, to log the main-thread stack of a
        // previous not-responding exit.
        diagnostic(context);
        context.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(final Activity activity, Bundle state) {
                PortraitMobile.orientSupported(activity);
                StartupScreens.attach(activity);
                // Posted so polish runs after the activity's onCreate has set its content view;
                // running it inline would find no content to restyle.
                main.post(new Runnable() { public void run() { polish(activity); } });
            }
            public void onActivityStarted(Activity activity) {
                // An empty set means the app is coming back from the background; when the last
                // stop asked for the picker, the startup screens start before the activity
                // registers.
                if (startedScreens.isEmpty() && profilesOnReturn) StartupScreens.begin(activity);
                startedScreens.add(activity);
                StartupScreens.attach(activity);
            }
            // Resumes clear any pending double-Back so a Back pressed before leaving does not
            // count after returning.
            public void onActivityResumed(final Activity a) {
                PortraitMobile.orientSupported(a);
                AtvUpdater.resumed(a);
                exitBackTimes.remove(a);
                ReportLiveTransport.paused(a, false);
                String name = a.getClass().getSimpleName();
                // After a return from the background, landing on a detail, player, live or
                // settings screen redirects to the home activity instead; CLEAR_TOP and SINGLE_TOP
                // bring back the existing home instance, whose resume then shows the profile
                // picker because profileChosen is false.
                if (profilesOnReturn && (name.equals("MovieInfoActivity") || name.equals("SeriesInfoActivity") || name.equals("MoviePlayerActivity") || name.equals("SeriesPlayerActivity") || MobileSkin.adaptedPlayer(a) ||
                        name.equals("LiveActivity") || name.equals("SettingActivity"))) {
                    // Cleared before the redirect so the home resume that follows does not
                    // redirect again.
                    profilesOnReturn = false;
                    main.post(new Runnable() { public void run() {
                        if (a.isFinishing()) return;
                        Intent intent = new Intent();
                        intent.setClassName(a, "com.flextv.livestore.activities.HomeActivity");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        a.startActivity(intent);
                    } });
                    return;
                }
                // Only activities whose simple name starts with "Home" and ends with "Activity"
                // get the home skin below.
                if (!name.startsWith("Home") || !name.endsWith("Activity")) return;
                main.post(new Runnable() { public void run() {
                    if (a.isFinishing()) return;
                    Screen screen = screens.get(a);
                    // First resume builds and starts the Screen; a later resume without a chosen
                    // profile shows the picker, and otherwise only the hero carousel restarts, so
                    // a return from a detail page keeps the current section.
                    if (screen == null) { screen = new Screen(a); screens.put(a, screen); screen.start(); }
                    else if (!profileChosen) { profilesOnReturn = false; screen.profiles(); StartupScreens.homeReady(a); }
                    else screen.resumeCarousel();
                    // Marks this screen as the most recent for homeFor.
                    screen.resumedOrder = ++screenSequence;
                } });
            }
            public void onActivityPaused(Activity a) {
                ReportLiveTransport.paused(a, true);
                Screen screen = screens.get(a);
                // Stops the six-second carousel so it does not advance or load artwork while the
                // home screen is hidden.
                if (screen != null) screen.stopCarousel();
            }
            public void onActivityStopped(Activity activity) {
                MultiScreen.background(activity);
                startedScreens.remove(activity);
                // Fires only when the last visible activity stops and not during a rotation; the
                // next opening will ask for a profile again.
                if (startedScreens.isEmpty() && !activity.isChangingConfigurations() && profileChosen) {
                    profileChosen = false; profilesOnReturn = true;
                    Log.i("ATV-Profiles", "Background: select profile on next opening");
                }
            }
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            // Each helper drops its per-activity state first; then this skin's own screens are
            // released.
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
                    // Order matters: the tick is removed so it cannot write again, the last
                    // position is saved, and then the frame listener is detached from the player.
                    main.removeCallbacks(playerScreen.tick); playerScreen.savePosition(); playerScreen.detachListener();
                    // The subtitle offset is shared by all players, so it is reset only when no
                    // other player screen remains.
                    if (moviePlayers.isEmpty()) movieSubtitleOffsetMs = 0L;
                }
                MovieScreen movieScreen = movieScreens.remove(a); if (movieScreen != null) main.removeCallbacks(movieScreen.tick);
                // Stops the carousel chain and releases the search page so no posted callback
                // touches a destroyed activity.
                Screen old = screens.remove(a); if (old != null) { old.stopCarousel(); if (old.searchScreen != null) old.searchScreen.dispose(); }
                // Incrementing the login serial makes any response still in flight on the
                // activation threads fail its token check and return.
                catalogs.remove(a); catalogTimes.remove(a); pendingCatalogs.remove(a); Login login = logins.remove(a); if (login != null) ++login.serial;
            }
        });
    }

    static void polish(final Activity activity) {
        // Activities that report native via MultiSkin are left as they are.
        if (MultiSkin.nativeActivity(activity)) return;
        ZenbuSeries.attach(activity);
        if (activity.getClass().getSimpleName().equals("SettingActivity")) {
            // The extra names a private method of the host settings activity. It is read and
            // removed at once so a recreated activity does not run it again, then called 250 ms
            // later once that activity has set itself up.
            final String action = activity.getIntent().getStringExtra("atv_settings_action");
            activity.getIntent().removeExtra("atv_settings_action");
            if (action != null && !action.isEmpty()) main.postDelayed(new Runnable() { public void run() {
                try { privateCall(activity, action); } catch (Exception ignored) { Log.w("ATV-Skin", "Settings section unavailable"); }
            } }, 250);
        }
        // Player screens are created once per activity; the containsKey check keeps a repeated
        // polish from stacking two overlays.
        if ((activity.getClass().getSimpleName().equals("MoviePlayerActivity") || activity.getClass().getSimpleName().equals("SeriesPlayerActivity") ||
                MobileSkin.adaptedPlayer(activity)) && !moviePlayers.containsKey(activity)) {
            try { MoviePlayerScreen screen = new MoviePlayerScreen(activity); moviePlayers.put(activity, screen); screen.start(); }
            catch (Exception exception) { Log.e("ATV-MoviePlayer", "Player design", exception); }
        }
        // The movie detail skin is created once per activity, like the player above; a failure is
        // logged and the native layout stays visible.
        if (activity.getClass().getSimpleName().equals("MovieInfoActivity") && !movieScreens.containsKey(activity)) {
            try { MovieScreen screen = new MovieScreen(activity); movieScreens.put(activity, screen); screen.start(); }
            catch (Exception exception) { Log.e("ATV-Movie", "Movie design", exception); }
        }
        if (activity.getClass().getSimpleName().equals("LiveActivity")) liveCreated(activity);
        // Applies the skin typeface to every TextView already present in the activity's content.
        View root = activity.findViewById(android.R.id.content); if (root != null) fontTree(activity, root);
    }

    static void fontTree(Activity activity, View view) {
        // Walks the whole view tree depth first; views added later are not affected, which is why
        // ticks call fontTree again on recycled lists.
        if (view instanceof TextView) ((TextView) view).setTypeface(type(activity));
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) fontTree(activity, group.getChildAt(i)); }
    }

    static StateListDrawable focus() {
        // StateListDrawable uses the first entry whose states match, so focused wins over pressed
        // and selected, and the empty default entry must stay last.
        StateListDrawable drawable = new StateListDrawable();
        // 0xFF221112 is a stock surface colour; shape() turns it into THEME_SELECTED for the
        // active theme.
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(0xFF221112, RED, 10));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(RED, RED, 10));
        drawable.addState(new int[]{android.R.attr.state_selected}, shape(0xFF221112, RED, 10));
        drawable.addState(new int[]{}, shape(PANEL, 0xFF111315, 10));
        return drawable;
    }

    static GradientDrawable shape(int color, int stroke, float radius) {
        // Both colours are theme-mapped first; a stroke of 0 stays 0 and means no outline, and the
        // outline is 2 raw pixels wide whatever the scale.
        color = themeColor(color);
        stroke = themeColor(stroke);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(2, stroke);
        return drawable;
    }

    static StateListDrawable roundedAction(Activity activity) {
        // Design scale: the smaller of width/960 and height/540, so the 960x540 layout fits both
        // dimensions; a 1920x1080 screen gives 2.0.
        float sx = activity.getResources().getDisplayMetrics().widthPixels / 960f;
        float sy = activity.getResources().getDisplayMetrics().heightPixels / 540f;
        float s = Math.min(sx, sy);
        StateListDrawable drawable = new StateListDrawable();
        // A radius of 1000 design units is far larger than half of any button height, so every
        // state draws as a pill with fully round ends.
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(RED, RED, 1000 * s));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(RED, RED, 1000 * s));
        drawable.addState(new int[]{android.R.attr.state_selected}, shape(0xAA20272B, RED, 1000 * s));
        drawable.addState(new int[]{}, shape(0xAA20272B, 0xFF51545A, 1000 * s));
        return drawable;
    }

    static TextView text(Activity context, String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // The size is in scaled pixels here; skin screens override it with exact pixel sizes
        // derived from the design scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(type(context));
        return view;
    }

    static void touchFocus(final View view) {
        view.setFocusableInTouchMode(true);
        // Touching a view focuses it first so the focus colours show; returning false lets the
        // normal click still run.
        view.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { if(event.getActionMasked()==MotionEvent.ACTION_DOWN) view.requestFocus(); return false; } });
    }

    static Button button(Activity activity, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(15.0F);
        button.setElevation(0.0F);
        // Removing the state animator and elevation keeps buttons flat, so focus is shown only by
        // the background states.
        button.setStateListAnimator(null);
        button.setTextColor(WHITE);
        button.setTypeface(type(activity));
        button.setAllCaps(false);
        button.setBackground(roundedAction(activity));
        // Padding is in raw pixels, not design units; screens that need scaled spacing set their
        // own.
        button.setPadding(14, 9, 14, 9);
        button.setOnClickListener(listener);
        button.setFocusable(true);
        return button;
    }

    static FrameLayout.LayoutParams pos(float left, float top, float width, float height, float scale) {
        // Converts design units to pixels by truncation: left 85, width 116 at scale 1.5 give a
        // margin of 127 px and a width of 174 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale));
        params.leftMargin = (int) (left * scale);
        params.topMargin = (int) (top * scale);
        return params;
    }

    static ImageView asset(Activity activity, String name) {
        ImageView view = new ImageView(activity);
        try {
            InputStream stream = activity.getAssets().open("roku/" + name);
            // A missing or unreadable asset leaves the ImageView empty instead of failing the
            // screen that asked for it.
            view.setImageDrawable(Drawable.createFromStream(stream, null));
            stream.close();
        } catch (Exception ignored) {
        }
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    static void image(ImageView view, String url, int size) {
        // Only http or https addresses are loaded; anything else leaves the current drawable, such
        // as a placeholder, in place.
        if (url == null || !url.matches("https?://.*")) return;
        // The tag records the address this view should show; results for an address the view no
        // longer shows are dropped when delivered.
        view.setTag(url);
        // Size and the logo suffix are part of the key, so the same address requested as a 300 px
        // poster and as a logo are cached and stored on disk separately.
        final String key = url + ":" + size + (view instanceof LiveLogoView ? ":original:logo" : "");
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            PosterArt.loaded(view, cached);
            return;
        }
        // Defer the download until the view is actually visible on screen.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            boolean started;
            @Override public boolean onPreDraw() {
                // The flag guards against further calls if the listener could not be removed
                // because the observer was no longer alive.
                if (started) return true;
                Rect bounds = new Rect();
                // getGlobalVisibleRect is true only when some part of the view is visible on
                // screen; a view in a hidden parent stays pending.
                if (view.isShown() && view.getGlobalVisibleRect(bounds)) {
                    started = true;
                    if (view.getViewTreeObserver().isAlive()) view.getViewTreeObserver().removeOnPreDrawListener(this);
                    requestImage(view, url, size, key);
                }
                return true;
            }
        });
    }

    static void requestImage(final ImageView view, final String url, final int size, final String key) {
        // Checked again here because the bitmap may have been cached by another view between the
        // pre-draw wait and now.
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            PosterArt.loaded(view, cached);
            return;
        }
        // A download for this key is already running: this view joins the waiting list and the
        // queue is asked to move that key forward.
        List<WeakReference<ImageView>> waiting = imageRequests.get(key);
        if (waiting != null) {
            waiting.add(new WeakReference<>(view));
            AtvPosterQueue.promote(key);
            return;
        }
        // The first request for a key creates the waiting list and submits the only worker for it.
        waiting = new ArrayList<>();
        waiting.add(new WeakReference<>(view));
        imageRequests.put(key, waiting);
        // The worker holds the application context, not the activity, so a slow download does not
        // keep a closed screen alive.
        final Context context = view.getContext().getApplicationContext();
        AtvPosterQueue.submit(context, key, new Runnable() { @Override public void run() {
            long started = SystemClock.elapsedRealtime();
            String source = "disk";
            Bitmap bitmap = null;
            try {
                // Disk cache under the app cache directory; each file is named by the SHA-256 of
                // the key, so any key maps to a valid file name.
                File dir = new File(context.getCacheDir(), "atv-posters-v1");
                dir.mkdirs();
                File file = new File(dir, hash(key) + ".jpg");
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap == null) {
                    source = "network";
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(5000);
                    byte[] original;
                    try {
                        // Anything but HTTP 200 throws, which the outer catch turns into a null
                        // bitmap and a failed result for the waiting views.
                        if (connection.getResponseCode() != 200) throw new IOException();
                        InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1;) {
                            // The body is capped at 8,388,608 bytes (8 MiB); a larger response is
                            // abandoned before it is held in memory.
                            if (output.size() + read > 8_388_608) throw new IOException();
                            output.write(buffer, 0, read);
                        }
                        input.close();
                        original = output.toByteArray();
                    } finally {
                        connection.disconnect();
                    }
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // First pass reads only the dimensions, so oversized images are rejected
                    // without allocating pixels.
                    BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
                    // Missing or absurd dimensions above 10,000 px treat the data as unusable.
                    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 10_000 || bounds.outHeight > 10_000) {
                        throw new IOException();
                    }
                    // Downsample by powers of two until the width fits the requested size.
                    bounds.inSampleSize = 1;
                    while (bounds.outWidth / bounds.inSampleSize > size) bounds.inSampleSize *= 2;
                    // With the sample size from the loop above, a 2000 px wide image requested at
                    // 300 tries 1 (2000), 2 (1000) and 4 (500), stops at 8 (250) and is decoded
                    // 250 px wide.
                    bounds.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
                    if (bitmap != null) {
                        // Written to a .tmp file and renamed into place, so a reader never decodes
                        // a half-written cache file.
                        File part = new File(dir, hash(key) + ".tmp");
                        FileOutputStream output = new FileOutputStream(part);
                        try {
                            // Logo keys end in ":logo" and are stored as PNG to keep transparency;
                            // posters are stored as JPEG at quality 88.
                            bitmap.compress(key.endsWith(":logo") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 88, output);
                        } finally {
                            output.close();
                        }
                        part.renameTo(file);
                        trimPosters(dir);
                    }
                } else file.setLastModified(System.currentTimeMillis());
                // Disk and network results both go into the memory cache before the main thread is
                // told.
                if (bitmap != null) cache.put(key, bitmap);
            } catch (Exception ignored) {
            }
            final Bitmap ready = bitmap;
            final String origin = source;
            main.post(new Runnable() { @Override public void run() {
                // Removing the entry on the main thread means a new request for the same key after
                // this point starts a fresh load.
                List<WeakReference<ImageView>> targets = imageRequests.remove(key);
                if (targets != null) for (WeakReference<ImageView> reference : targets) {
                    ImageView target = reference.get();
                    // Views collected since the request, or rebound to another address, are
                    // skipped.
                    if (target == null || !url.equals(target.getTag())) continue;
                    if (ready != null) {
                        AtvNavigationMotion.showArtwork(target, ready);
                        PosterArt.loaded(target, ready);
                    } else {
                        PosterArt.failed(target);
                    }
                }
                // One log line per completed request, with the source and the time from start to
                // delivery.
                Log.i("ATV-Images", "source=" + origin + " ok=" + (ready != null)
                        + " ms=" + (SystemClock.elapsedRealtime() - started));
            }});
        }});
    }

    static Object realm() throws Exception {
        // A worker thread that set workerRealm gets its own controller; every other caller gets
        // the host's static one.
        Object worker = workerRealm.get();
        if (worker != null) return worker;
        return Class.forName("com.flextv.livestore.helper.RealmController").getMethod("with").invoke(null);
    }

    static List<Item> items(final Activity activity, final String kind, final String query) {
        // The key combines kind and query, so "movie:" is the unfiltered movie list and
        // "series:star" a search result.
        String catalogKey = kind + ":" + query;
        Map<String, List<Item>> byProvider = catalogs.get(activity);
        // A new activity for an account already loaded starts from the retained copy, so home can
        // draw immediately while a reload may run.
        if (byProvider == null) {
            Map<String, List<Item>> retained = retainedCatalogs.get(featuredKey(activity));
            if (retained != null) {
                // The retained map is copied, so the two activities share lists but not the map
                // that is later written per key.
                byProvider = new HashMap<>(retained);
                catalogs.put(activity, byProvider);
            }
        }
        Map<String, Long> ages = catalogTimes.get(activity);
        Long fetchedAt = ages == null ? null : ages.get(catalogKey);
        // Reload in the background when the catalog is missing or older than the configured cache time.
        if (byProvider == null || !byProvider.containsKey(catalogKey) || fetchedAt == null
                || SystemClock.elapsedRealtime() - fetchedAt >= store(activity).getInt("cacheSeconds", 43200) * 1000L) {
            Set<String> pending = pendingCatalogs.get(activity);
            if (pending == null) {
                pending = new HashSet<>();
                pendingCatalogs.put(activity, pending);
            }
            // add() is false while a load for the key is running, so repeated calls start one
            // thread only.
            if (pending.add(catalogKey)) new Thread(new Runnable() { @Override public void run() {
                List<Item> loaded = new ArrayList<>();
                Object worker = null;
                try {
                    // A fresh RealmController for this thread is stored in workerRealm so realm()
                    // inside loadItems uses it; the finally block clears it and closes its realm
                    // even when loading fails.
                    worker = Class.forName("com.flextv.livestore.helper.RealmController").getConstructor().newInstance();
                    workerRealm.set(worker);
                    loaded = loadItems(activity, kind, query);
                } catch (Exception failure) {
                    Log.w("ATV-Skin", "Catalog worker unavailable");
                } finally {
                    workerRealm.remove();
                    if (worker != null) try { call(worker.getClass().getField("realm").get(worker), "close"); }
                        catch (Exception ignored) { }
                }
                final List<Item> result = loaded;
                // Results are stored on the main thread, which is the only thread that touches
                // catalogs, catalogTimes and pendingCatalogs.
                main.post(new Runnable() { @Override public void run() {
                    // A finished activity gets nothing, and its pending key stays behind in a map
                    // that onActivityDestroyed clears.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Map<String, List<Item>> cache = catalogs.get(activity);
                    if (cache == null) {
                        cache = new HashMap<>();
                        catalogs.put(activity, cache);
                    }
                    cache.put(catalogKey, result);
                    // Only unfiltered catalogs are retained across activities; search results stay
                    // with their activity.
                    if (query.isEmpty()) {
                        // Keep unfiltered catalogs for at most two providers across activities.
                        String provider = featuredKey(activity);
                        Map<String, List<Item>> retained = retainedCatalogs.get(provider);
                        if (retained == null) {
                            retained = new HashMap<>();
                            retainedCatalogs.put(provider, retained);
                            // The first key of the insertion-ordered map is the oldest provider,
                            // so with a third provider the first one loaded is dropped.
                            if (retainedCatalogs.size() > 2) retainedCatalogs.remove(retainedCatalogs.keySet().iterator().next());
                        }
                        retained.put(catalogKey, result);
                    }
                    Map<String, Long> fetchTimes = catalogTimes.get(activity);
                    if (fetchTimes == null) {
                        fetchTimes = new HashMap<>();
                        catalogTimes.put(activity, fetchTimes);
                    }
                    // Records the load time against elapsedRealtime, the clock the freshness check
                    // uses, so clock changes do not affect expiry.
                    fetchTimes.put(catalogKey, SystemClock.elapsedRealtime());
                    Set<String> loading = pendingCatalogs.get(activity);
                    if (loading != null) loading.remove(catalogKey);
                    Screen screen = screens.get(activity);
                    if (screen == null) return;
                    // A new unfiltered movie list refreshes the home hero candidates.
                    if (kind.equals("movie") && query.isEmpty() && !MultiSkin.isFourK(activity)) {
                        screen.prepareFeatured(result);
                    }
                    // Redraws whichever section is showing; a catalog is redrawn only if it still
                    // shows the same kind and query as this load.
                    if (screen.route.equals("search") && screen.searchScreen != null) {
                        screen.searchScreen.schedule();
                    } else if (screen.route.equals("home")) {
                        screen.home();
                    } else if (screen.route.equals(kind) && screen.query.equals(query)) {
                        // When the catalog was drawn empty while waiting, focus() will move to the
                        // first card once the data is drawn.
                        if (screen.catalogAwaitingData) screen.firstCatalogSelection = true;
                        screen.catalog(kind, query);
                    }
                }});
            }}, "ATV-Catalog").start();
        }
        List<Item> result = new ArrayList<>();
        // The profile filter is applied at read time, so switching profile or parental settings
        // changes the result without reloading.
        if (byProvider != null && byProvider.containsKey(catalogKey)) for (Item item : byProvider.get(catalogKey)) {
            if (allowedItem(activity, item)) result.add(item);
        }
        return result;
    }

    static List<Item> loadItems(Activity activity, String kind, String query) {
        List<Item> result = new ArrayList<>();
        try {
            // Series use a one-argument host query; movies and live channels take a second
            // boolean, passed as true, so the parameter arrays must match those exact signatures.
            Object rows = kind.equals("series")
                    ? invoke(realm(), "getSeriesByKey", new Class[] { String.class }, query)
                    : invoke(realm(), kind.equals("movie") ? "getMoviesByKey" : "getLiveChannelsByKey",
                    new Class[] { String.class, boolean.class }, query, true);
            // Host-side hidden categories may come as plain id strings or as model objects, so
            // both forms are reduced to ids below.
            Object hiddenValue = call(prefs(activity), kind.equals("movie")
                    ? "getSharedPreferenceInvisibleVodCategories"
                    : kind.equals("series")
                    ? "getSharedPreferenceInvisibleSeriesCategories"
                    : "getSharedPreferenceInvisibleLiveCategories");
            Set<String> hidden = new HashSet<>();
            if (hiddenValue instanceof Iterable) for (Object value : (Iterable<?>) hiddenValue) {
                hidden.add(value instanceof String ? (String) value : str(value, "getId"));
            }
            // The id-to-name map fills category names the rows do not carry; if the host call
            // fails, the items still load with their own names.
            Map<String, String> names = new HashMap<>();
            try {
                Object categoryValue = call(prefs(activity), kind.equals("movie")
                        ? "getSharedPreferenceVodCategory"
                        : kind.equals("series")
                        ? "getSharedPreferenceSeriesCategoryModel"
                        : "getSharedLiveCategoryModels");
                if (categoryValue instanceof Iterable) for (Object category : (Iterable<?>) categoryValue) {
                    names.put(str(category, "getId"), str(category, "getName"));
                }
            } catch (Exception ignored) { }
            if (rows instanceof Iterable) for (Object row : (Iterable<?>) rows) {
                Item item = new Item(row, kind);
                if (names.containsKey(item.category)) item.categoryName = names.get(item.category);
                // Rows with a blank id or name cannot be opened or shown, and rows in host-hidden
                // categories are dropped here, before any profile rule.
                if (item.id.trim().isEmpty() || item.name.trim().isEmpty()
                        || hidden.contains(item.category)) continue;
                result.add(item);
            }
            // The provider comparison runs once per provider and kind; it only logs and records
            // and does not change the result returned here.
            auditCategories(activity, kind, result);
        } catch (Exception ex) {
            Log.w("ATV-Skin", "Catalog unavailable", ex);
        }
        return result;
    }

    static String categoryKey(Activity activity, String kind) {
        // Provider-scoped key such as "featured-<hash>:movie", shared by the audit cache and the
        // provider category maps.
        return featuredKey(activity) + ":" + kind;
    }

    static Set<String> hiddenCategories(Activity activity, String kind) {
        Set<String> hidden = new HashSet<>();
        try {
            // Unlike loadItems, an unknown kind falls through to the series list here.
            Object hiddenValue = call(prefs(activity), kind.equals("movie")
                    ? "getSharedPreferenceInvisibleVodCategories"
                    : kind.equals("live")
                    ? "getSharedPreferenceInvisibleLiveCategories"
                    : "getSharedPreferenceInvisibleSeriesCategories");
            if (hiddenValue instanceof Iterable) for (Object value : (Iterable<?>) hiddenValue) {
                hidden.add(value instanceof String ? (String) value : str(value, "getId"));
            }
        } catch (Exception ignored) { }
        return hidden;
    }

    static LinkedHashMap<String, String> declaredCategories(Activity activity, String kind) {
        LinkedHashMap<String, String> declared = new LinkedHashMap<>();
        // Provider categories from the audit come first in the provider's own order.
        LinkedHashMap<String, String> provider = providerCategoryMaps.get(categoryKey(activity, kind));
        if (provider != null) declared.putAll(provider);
        try {
            Object categoryValue = call(prefs(activity), kind.equals("movie")
                    ? "getSharedPreferenceVodCategory"
                    : kind.equals("live")
                    ? "getSharedLiveCategoryModels"
                    : "getSharedPreferenceSeriesCategoryModel");
            if (categoryValue instanceof Iterable) for (Object category : (Iterable<?>) categoryValue) {
                String id = str(category, "getId");
                String name = str(category, "getName");
                // Skip pseudo categories such as "all", favorites and resume lists.
                if (!id.isEmpty() && !id.equals("all") && !id.equals("-1") && !name.equalsIgnoreCase("Todos")
                        && !name.equalsIgnoreCase("All") && !name.equalsIgnoreCase("Favorite")
                        && !name.equalsIgnoreCase("Resume to Watch") && !declared.containsKey(id)) {
                    declared.put(id, name);
                }
            }
        } catch (Exception ignored) { }
        // Hidden ids and adult-looking names are removed from the final map whatever their source.
        Set<String> hidden = hiddenCategories(activity, kind);
        Iterator<Map.Entry<String, String>> iterator = declared.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (hidden.contains(entry.getKey())
                    || entry.getValue().toLowerCase(Locale.ROOT).matches(".*(adult|xxx|porn|18\\+).*")) {
                iterator.remove();
            }
        }
        // Apply the profile's saved category order; unlisted categories follow in their original order.
        try {
            JSONArray order = new JSONArray(store(activity)
                    .getString("category-order-" + store(activity).getString("profile", "principal") + "-" + kind, "[]"));
            // Saved ids come first in saved order and the rest follow in map order: saved
            // ["7","3"] with declared ids 3, 5 and 7 gives 7, 3, 5. Saved ids no longer declared
            // are ignored, and unreadable JSON returns the unordered map.
            LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
            for (int i = 0; i < order.length(); i++) {
                String id = order.optString(i);
                if (declared.containsKey(id)) ordered.put(id, declared.get(id));
            }
            for (Map.Entry<String, String> entry : declared.entrySet()) {
                if (!ordered.containsKey(entry.getKey())) ordered.put(entry.getKey(), entry.getValue());
            }
            return ordered;
        } catch (Exception ex) {
            return declared;
        }
    }

    static void auditCategories(final Activity activity, final String kind, final List<Item> items) {
        // Only movie and series catalogs are compared with the provider.
        if (!kind.equals("movie") && !kind.equals("series")) return;
        final String key = categoryKey(activity, kind);
        // add() is false once the key was audited, so each provider and kind is checked at most
        // once per process.
        if (!categoryAudits.add(key)) return;
        final LinkedHashMap<String, String> local = declaredCategories(activity, kind);
        final Map<String, Integer> counts = new HashMap<>();
        // Counts loaded titles per category id so the audit can report how many local titles each
        // provider category has.
        for (Item item : items) {
            Integer previous = counts.get(item.category);
            counts.put(item.category, previous == null ? 1 : 1 + previous);
        }
        // Compare the provider's category list with the locally stored one.
        new Thread(new Runnable() { @Override public void run() {
            try {
                Object preferences = prefs(activity);
                // Trailing slashes are removed so the API path is not joined with a double slash.
                String server = str(preferences, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
                String address = server + "/player_api.php?action="
                        + (kind.equals("movie") ? "get_vod_categories" : "get_series_categories")
                        + "&username=" + URLEncoder.encode(str(preferences, "getSharedPreferenceUsername"), "UTF-8")
                        + "&password=" + URLEncoder.encode(str(preferences, "getSharedPreferencePassword"), "UTF-8");
                // The category list is read over HTTP with the stored credentials; any failure
                // ends the audit with one warning.
                JSONArray categories = new JSONArray(read(address));
                LinkedHashMap<String, String> serverMap = new LinkedHashMap<>();
                JSONArray audit = new JSONArray();
                Set<String> hidden = hiddenCategories(activity, kind);
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    if (category == null) continue;
                    String id = category.optString("category_id");
                    String name = category.optString("category_name");
                    if (id.isEmpty()) continue;
                    serverMap.put(id, name);
                    // Provider categories with no loaded titles are reported with a count of 0.
                    int localCount = counts.containsKey(id) ? counts.get(id) : 0;
                    audit.put(new JSONObject().put("id", id).put("name", name).put("local_count", localCount)
                            .put("in_saved_categories", local.containsKey(id))
                            .put("hidden", hidden.contains(id)));
                    Log.i("ATV-Categories", kind + " id=" + id + " name=" + name + " local=" + localCount
                            + " saved=" + local.containsKey(id) + " hidden=" + hidden.contains(id));
                }
                // From now on declaredCategories lists provider categories first and in provider
                // order.
                providerCategoryMaps.put(key, serverMap);
                // The audit result is saved as JSON under "category-audit-<kind>" in the account's
                // preferences.
                store(activity).edit().putString("category-audit-" + kind, audit.toString()).apply();
                Log.i("ATV-Categories",
                        kind + " server=" + serverMap.size() + " saved=" + local.size() + " titles=" + items.size());
                // Redraws the catalog on the main thread only if that kind is still on screen.
                main.post(new Runnable() { @Override public void run() {
                    Screen screen = screens.get(activity);
                    if (screen != null && screen.route.equals(kind)) screen.drawCatalog(kind);
                }});
            } catch (Exception ex) {
                Log.w("ATV-Categories", kind + " provider comparison unavailable");
            }
        }}, "ATV-Category-audit").start();
    }

    // Featured items are stored per server/user combination.
    static String featuredKey(Activity activity) {
        try {
            // Hashes "server:user:userId" into "featured-<hash>". The same value scopes the saved
            // hero list, the retained catalogs and the active-account check in the screen
            // constructors; any failure gives "featured-none".
            return "featured-" + hash(str(prefs(activity), "getSharedPreferenceServerUrl") + ":" + str(prefs(activity), "getSharedPreferenceUsername") + ":" + str(prefs(activity), "getSharedPreferenceUserId"));
        } catch (Exception e) { return "featured-none"; }
    }

    static List<Item> savedFeatured(Activity activity) {
        List<Item> list = new ArrayList<>();
        try {
            // Saved entries are rebuilt as movie items; a malformed list keeps the entries read
            // before the error.
            JSONArray saved = new JSONArray(store(activity).getString(featuredKey(activity), "[]"));
            for (int index = 0; index < saved.length(); index++) {
                // kind is fixed to "movie" because only movies are featured in the hero.
                JSONObject entry = saved.getJSONObject(index); Item item = new Item(); item.kind = "movie";
                item.id = entry.optString("id"); item.name = entry.optString("name"); item.art = entry.optString("art"); item.backdrop = entry.optString("backdrop");
                item.plot = entry.optString("plot"); item.director = entry.optString("director"); item.cast = entry.optString("cast"); item.infoLoaded = entry.optBoolean("infoLoaded", false);
                item.year = entry.optString("year"); item.rating = entry.optString("rating"); item.category = entry.optString("category"); item.categoryName = entry.optString("categoryName");
                list.add(item);
            }
        } catch (Exception ignored) {}
        return list;
    }

    static void saveFeatured(Activity activity, List<Item> list) {
        JSONArray saved = new JSONArray();
        try {
            // Writes the same fields savedFeatured reads back, so a field added to one must be
            // added to the other.
            for (Item item : list) saved.put(new JSONObject().put("id", item.id).put("name", item.name).put("art", item.art).put("backdrop", item.backdrop).put("plot", item.plot).put("director", item.director)
                    .put("cast", item.cast).put("infoLoaded", item.infoLoaded).put("year", item.year).put("rating", item.rating).put("category", item.category).put("categoryName", item.categoryName));
            store(activity).edit().putString(featuredKey(activity), saved.toString()).apply();
        } catch (Exception ignored) {}
    }

    static File heroFile(Activity activity, String url) {
        // Backdrops live under the files directory rather than the cache directory, so they remain
        // after the system clears caches.
        File folder = new File(activity.getFilesDir(), "featured-art"); folder.mkdirs();
        return new File(folder, hash(url) + ".jpg");
    }

    static Bitmap heroBitmap(Activity activity, String url) {
        // Looks in memory and then on disk; it does not download, so the UI thread can call it.
        if (url == null || url.isEmpty()) return null;
        Bitmap bitmap = cache.get("hero:" + url);
        // A disk hit is put into the memory cache under "hero:<url>".
        if (bitmap == null) { bitmap = BitmapFactory.decodeFile(heroFile(activity, url).getPath()); if (bitmap != null) cache.put("hero:" + url, bitmap); }
        return bitmap;
    }

    // Downloads a backdrop (max 8 MB), downsamples it to at most 1280 px wide and keeps a JPEG copy on disk.
    static Bitmap fetchHero(Activity activity, String url) {
        // Cached copies win, so repeated featured passes do not download the same backdrop again.
        Bitmap cached = heroBitmap(activity, url); if (cached != null) return cached;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(6000);
            byte[] data;
            try {
                if (connection.getResponseCode() != 200) return null;
                InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) { input.close(); data = output.toByteArray(); break; }
                    // Gives up once the body would pass 8 MiB, before holding more data.
                    if (output.size() + read > 8 * 1024 * 1024) return null;
                    output.write(buffer, 0, read);
                }
            } finally { connection.disconnect(); }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 10000 || options.outHeight > 10000) return null;
            // A 3840 px wide image tries 1 (3840) and 2 (1920) and settles on 4, decoding to 960
            // px; an image already 1280 px wide or less keeps sample size 1.
            options.inSampleSize = 1; while (options.outWidth / options.inSampleSize > 1280) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // The JPEG copy is written before the memory cache is filled, so heroBitmap finds it
            // on disk after a restart.
            if (bitmap != null) { FileOutputStream file = new FileOutputStream(heroFile(activity, url)); bitmap.compress(Bitmap.CompressFormat.JPEG, 88, file); file.close(); cache.put("hero:" + url, bitmap); }
            return bitmap;
        } catch (Exception ignored) { return null; }
    }

    static void movieBackdrop(Activity activity, Item item) {
        // Makes a network request, so callers run it off the main thread, as the featured worker
        // does.
        try {
            Object preferences = prefs(activity); String server = str(preferences, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
            JSONObject info = new JSONObject(read(server + "/player_api.php?action=get_vod_info&username=" + URLEncoder.encode(str(preferences, "getSharedPreferenceUsername"), "UTF-8")
                    + "&password=" + URLEncoder.encode(str(preferences, "getSharedPreferencePassword"), "UTF-8") + "&vod_id=" + URLEncoder.encode(item.id, "UTF-8"))).optJSONObject("info");
            if (info == null) return;
            // Text fields are replaced even when the provider sends empty values, and infoLoaded
            // marks the item so the hero can say no synopsis is available instead of staying
            // blank.
            item.plot = info.optString("plot", info.optString("description")); item.director = info.optString("director"); item.cast = info.optString("cast", info.optString("actors")); item.infoLoaded = true;
            Object backdrop = info.opt("backdrop_path");
            // The backdrop may come as an array, of which the first entry is used, or as a single
            // string.
            if (backdrop instanceof JSONArray) item.backdrop = ((JSONArray) backdrop).optString(0); else if (backdrop instanceof String) item.backdrop = (String) backdrop;
            // A path starting with "/" is relative and is turned into a full image address.
            if (item.backdrop.startsWith("/")) item.backdrop = "https://image.tmdb.org/t/p/w1280" + item.backdrop;
            // Only the first four characters of the release date are kept as the year.
            String released = info.optString("releasedate", info.optString("releaseDate")); if (released.length() >= 4) item.year = released.substring(0, 4);
            String rating = info.optString("rating"); if (!rating.isEmpty()) item.rating = rating;
        } catch (Exception ignored) {}
    }

    static String hash(String value) {
        try {
            // Lower-case hex of the SHA-256 digest, 64 characters; each byte is masked so negative
            // bytes print as two hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); StringBuilder builder = new StringBuilder();
            for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return builder.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static boolean exitOnDoubleBack(Activity activity) {
        // Elapsed real time is used so a clock change between presses has no effect.
        long now = SystemClock.elapsedRealtime(); Long last = exitBackTimes.get(activity);
        // A second Back within 2000 ms ends every activity of the task and removes it from
        // recents.
        if (last != null && now - last <= 2000L) {
            exitBackTimes.remove(activity); Log.i("ATV-Exit", "Double Back: closing own task");
            activity.finishAffinity(); activity.finishAndRemoveTask(); return true;
        }
        // The first press only records the time and shows a hint; true is returned in both cases
        // so the host never handles the Back itself.
        exitBackTimes.put(activity, now); toast(activity, "Pulsa Atr\u00e1s otra vez para salir"); Log.i("ATV-Exit", "First Back: waiting confirmation");
        return true;
    }

    public static boolean back(Activity activity) {
        // During the startup screens Back can only exit the app.
        if (StartupScreens.running) return exitOnDoubleBack(activity);
        Screen screen = screens.get(activity);
        if (screen == null) return false;
        // From home or the profile picker Back asks to exit; elsewhere the screen's own back
        // navigation gets the first chance.
        if (screen.route.equals("profiles") || screen.route.equals("home")) return exitOnDoubleBack(activity);
        return screen.backNavigation() || exitOnDoubleBack(activity);
    }
    public static boolean active(Activity activity) { return screens.containsKey(activity); }
    public static boolean key(Activity activity, KeyEvent event) {
        // All keys are swallowed while the startup screens run.
        if (StartupScreens.running) return true;
        if (AtvSidebarProfile.handleKey(activity, event)) return true;
        // Any key other than Back cancels a pending double-Back exit.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) exitBackTimes.remove(activity);
        if (MultiSkin.nativeHome(activity)) return false;
        Screen screen = screens.get(activity); if (screen == null) return false;
        // Only the four directions are taken over; OK, Back and media keys go to the host.
        int code = event.getKeyCode(); if (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Both the down and the up event are consumed so the host never moves its own focus, but
        // only the down event moves the skin's focus.
        if (event.getAction() == KeyEvent.ACTION_DOWN) screen.move(code); return true;
    }

    // Logs the main thread stack of the most recent ANR among the last process exits.
    static void diagnostic(final Activity activity) {
        // Exit reasons exist from API 30; older devices skip the diagnostic.
        if (Build.VERSION.SDK_INT < 30) return;
        new Thread(new Runnable() { public void run() {
            try {
                ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // Reads at most three recent exit records and stops after the first not-responding
                // exit that has a trace.
                List<ApplicationExitInfo> reasons = manager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 3);
                for (ApplicationExitInfo reason : reasons) {
                    if (reason.getReason() != ApplicationExitInfo.REASON_ANR) continue;
                    InputStream stream = reason.getTraceInputStream();
                    if (stream == null) continue;
                    String trace = readStream(stream, 8 * 1024 * 1024);
                    int start = trace.indexOf("\"main\""); if (start >= 0) {
                        // The section runs from the "main" thread header to the next line starting
                        // a quoted thread name, capped at 8000 characters; a header at 5000 with
                        // the next thread at 9000 logs characters 5000 to 9000.
                        int next = trace.indexOf("\n\"", start + 6); int end = Math.min(next > start ? next : trace.length(), start + 8000);
                        for (String line : trace.substring(start, end).split("\n")) Log.w("ATV-Diagnostic", line);
                    } return;
                }
            } catch (Exception ignored) {}
        }}, "ATV-Previous-ANR").start();
    }

    public static void styleTrackDialog(Activity activity, Dialog dialog) {
        if (dialog == null) return;
        try {
            Window window = dialog.getWindow(); if (window == null) return;
            // Same design scale as the screens, so the dialog is 420 design units wide: 840 px on
            // a 1920x1080 display.
            float scale = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 960f, activity.getResources().getDisplayMetrics().heightPixels / 540f);
            window.setBackgroundDrawable(shape(0xF0090A0B, 0xFF111315, 12 * scale));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes(); params.dimAmount = 0.30f; params.width = (int) (420 * scale); window.setAttributes(params);
            // Restyles every view in the dialog, including list rows, to match the skin.
            styleTrackTree(activity, window.getDecorView());
        } catch (Exception ignored) {}
    }

    static void styleTrackTree(Activity activity, View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view; text.setTextColor(WHITE); text.setTypeface(type(activity));
            // Only interactive text rows get the focus and checked backgrounds; plain labels keep
            // a transparent background.
            if (view.isClickable() || view.isFocusable()) {
                StateListDrawable states = new StateListDrawable(); states.addState(new int[]{android.R.attr.state_focused}, shape(0xFF221112, RED, 8));
                states.addState(new int[]{android.R.attr.state_checked}, shape(0xFF221112, RED, 8));
                states.addState(new int[0], shape(Color.TRANSPARENT, 0, 8)); view.setBackground(states);
            }
        }
        // Check marks and radio or check buttons take the theme accent.
        if (view instanceof CheckedTextView) ((CheckedTextView) view).setCheckMarkTintList(ColorStateList.valueOf(RED));
        if (view instanceof CompoundButton) ((CompoundButton) view).setButtonTintList(ColorStateList.valueOf(RED));
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int index = 0; index < group.getChildCount(); index++) styleTrackTree(activity, group.getChildAt(index)); }
    }

    static boolean inside(View target, View parent) {
        // Walks the parent chain from target; a view counts as inside itself, and a null target
        // returns false.
        for (View node = target; node != null; node = node.getParent() instanceof View ? (View) node.getParent() : null) if (node == parent) return true;
        return false;
    }

    // Hides the profile's hidden live categories and applies its saved order, keeping fixed entries first.
    static void applyLiveLibrary(Activity activity) {
        // Reorders the host activity's own category list in place so the host adapter and the skin
        // show the same order.
        try {
            String profile = store(activity).getString("profile", "principal");
            Set<String> hidden = store(activity).getStringSet("hidden-" + profile, new HashSet<>());
            Map<String, Integer> orderIndex = new HashMap<>();
            JSONArray saved = new JSONArray(store(activity).getString("category-order-" + profile + "-live", "[]"));
            for (int item = 0; item < saved.length(); item++) orderIndex.put(saved.optString(item), item);
            // The host list may be empty before its data arrives; nothing is changed then.
            List<Object> categories = (List<Object>) get(activity, "categoryModels"); if (categories == null || categories.isEmpty()) return;
            // The currently selected category is remembered by id, since its index changes after
            // filtering and sorting.
            int selected = (int) get(activity, "pre_category_pos"); String selectedId = selected >= 0 && selected < categories.size() ? str(categories.get(selected), "getId") : "";
            List<Object> filtered = new ArrayList<>();
            // Hidden entries use the same "live:<id>" form as the profile library settings.
            for (Object category : categories) if (!hidden.contains("live:" + str(category, "getId"))) filtered.add(category);
            Collections.sort(filtered, new Comparator<Object>() { @Override public int compare(Object left, Object right) {
                String leftId = str(left, "getId"), rightId = str(right, "getId"); boolean leftFixed = leftId.isEmpty() || leftId.equals("all") || leftId.startsWith("-"),
                rightFixed = rightId.isEmpty() || rightId.equals("all") || rightId.startsWith("-");
                // Fixed entries (empty id, "all" or ids starting with "-") sort first; then saved
                // positions, with unlisted ids last. Collections.sort is stable, so ties keep
                // their host order: saved ["9"] with ids all, 4, 9 gives all, 9, 4.
                if (leftFixed != rightFixed) return leftFixed ? -1 : 1; return Integer.compare(orderIndex.containsKey(leftId) ? orderIndex.get(leftId) : Integer.MAX_VALUE, orderIndex.containsKey(rightId) ? orderIndex.get(rightId) : Integer.MAX_VALUE);
            }});
            categories.clear(); categories.addAll(filtered); selected = 0;
            // If the selected category was hidden, index 0 is used; the index and the list are
            // then written back into the host activity and its adapter, which is told to refresh.
            for (int item = 0; item < categories.size(); item++) if (selectedId.equals(str(categories.get(item), "getId"))) selected = item;
            set(activity, "category_pos", selected); set(activity, "pre_category_pos", selected); Object adapter = get(activity, "categoryAdapter"); if (adapter != null) { set(adapter, "categoryModels", categories); set(adapter, "selected_position", selected); call(adapter, "notifyDataSetChanged"); }
        } catch (Exception e) { Log.w("ATV-Library", "Live category preferences", e); }
    }

    public static void liveCreated(Activity activity) {
        MobilePanels.coverLiveEntry(activity);
        AtvAdultChannels.prepare(activity);
        PortraitMobile.orient(activity);
        // When isIbo reports true, the live skin is not built and only the preparations above
        // apply.
        if (MultiSkin.isIbo(activity)) return;
        main.post(new Runnable() { public void run() {
            // Posted so the host has finished creating its views; the containsKey check keeps a
            // second call from building another layout.
            if (!activity.isFinishing() && !liveScreens.containsKey(activity)) try { LiveScreen screen = new LiveScreen(activity); liveScreens.put(activity, screen); screen.start(); } catch (Exception exception) { Log.e("ATV-Live", "Live layout", exception); }
            MobilePanels.liveReady(activity);
        }});
    }

    public static boolean liveKey(Activity activity, KeyEvent event) {
        if (AtvSidebarProfile.handleKey(activity, event)) return true;
        // Returns false when no live skin exists so the host handles the key.
        LiveScreen screen = liveScreens.get(activity); return screen != null && screen.key(event);
    }

    public static void categoryVisualChanged(Context context) {
        if (!(context instanceof Activity)) return; LiveScreen screen = liveScreens.get((Activity) context);
        // Restyles the category and channel rows after the host changes their look.
        if (screen != null && !screen.a.isFinishing()) screen.styleRows();
    }

    public static void liveChannelFocused(Activity activity, Object adapter, Integer position) {
        LiveScreen screen = liveScreens.get(activity); if (screen != null) screen.channelFocused(adapter, position);
    }

    public static void liveCategoryConfirmed(final Activity activity) {
        if (AtvLiveChrome.waitForAdultCategory(activity)) return;
        main.post(new Runnable() { public void run() {
            // With a timeline guide open, a confirmed category refreshes it; otherwise the
            // category column closes and focus returns to the channels.
            LiveScreen screen = liveScreens.get(activity); if (screen != null && !screen.full()) { if (screen.timelineGuide != null) screen.timelineGuide.categoryChanged(); else screen.toggleGroups(false, true); }
        }});
    }

    public static void prepareLiveChannelRow(View row) {
        if (Atv4kSkin.prepareChannelRow(row)) return;
        if (MultiSkin.isIboView(row)) return;
        // Rows are resized to 30 design units with 1-unit margins, and logos to 44x27, matching
        // the preview channel list.
        float scale = Math.min(row.getResources().getDisplayMetrics().widthPixels / 960f, row.getResources().getDisplayMetrics().heightPixels / 540f);
        ViewGroup.LayoutParams rowParams = row.getLayoutParams(); if (rowParams != null) {
            rowParams.height = (int) (30 * scale); if (rowParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) rowParams; margins.topMargin = margins.bottomMargin = (int) (1 * scale);
            } row.setLayoutParams(rowParams);
        } row.setPadding(row.getPaddingLeft(), 0, row.getPaddingRight(), 0);
        String[] ids = {"image_channel", "image_logo"}; for (String id : ids) {
            // Both logo view ids are tried because either may exist in a row.
            View image = row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName())); if (image == null) continue;
            ViewGroup.LayoutParams imageParams = image.getLayoutParams(); imageParams.width = (int) (44 * scale); imageParams.height = (int) (27 * scale); image.setLayoutParams(imageParams);
            if (image instanceof ImageView) ((ImageView) image).setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public static void liveFull(Activity activity) {
        LiveScreen screen = liveScreens.get(activity); if (screen != null) screen.layoutPlayer();
    }

    public static int homeLayout(Activity activity, int original) {
        if (!MultiSkin.isIbo(activity)) return original;
        // getIdentifier returns 0 when the custom layout is missing, and then the host's layout id
        // is kept.
        int custom = activity.getResources().getIdentifier("activity_ibo_atv_home", "layout", activity.getPackageName());
        return custom != 0 ? custom : original;
    }

    public static void homeCreated(Activity activity) {
        PortraitMobile.orient(activity); install(activity);
        // Builds the home skin once per activity; the startup screens are told home is ready.
        if (!activity.isFinishing() && !screens.containsKey(activity)) { Screen screen = new Screen(activity); screens.put(activity, screen); screen.start(); StartupScreens.homeReady(activity); }
    }

    static String positionKey(Activity activity, String id) {
        // Saved positions are per profile and stream id, for example "position-principal-1234".
        return "position-" + store(activity).getString("profile", "principal") + "-" + id;
    }

    // Saved position for the current profile; the main profile falls back to the player's own stored time.
    static long storedMoviePosition(Activity activity, String id, Object movie) {
        String key = positionKey(activity, id); SharedPreferences preferences = store(activity);
        // A position saved by the skin wins, including a saved 0 meaning start over; negative
        // values read as 0.
        if (preferences.contains(key)) return Math.max(0L, preferences.getLong(key, 0L));
        // Only the main profile falls back to the time the host stored for the movie; other
        // profiles start at 0 without a saved position.
        if (!preferences.getString("profile", "principal").equals("principal")) return 0L;
        try { return Math.max(0L, (Long) call(movie, "getTime")); } catch (Exception ignored) { return 0L; }
    }

    public static long movieStartPosition(Activity activity, long original) {
        try {
            Object movie = get(activity, "currentMovie"); String id = str(movie, "getStream_id");
            // Without a matching, unexpired hand-off from the detail page, the host's own position
            // is used unchanged.
            if (SystemClock.elapsedRealtime() > nextMovieDeadline || !nextMovieId.equals(id)) return original;
            // Continue means the stored position; otherwise playback starts at 0.
            long position = nextMovieContinue ? storedMoviePosition(activity, id, movie) : 0L;
            // The hand-off is cleared so it applies to one start only.
            nextMovieDeadline = 0L; nextMovieId = "";
            return position;
        } catch (Exception ignored) { return original; }
    }

    public static long subtitleTimeMs(long playerPositionMs) {
        // Subtitle time is the player position minus the user's offset, clamped at 0: 10,000 ms
        // with an offset of 1,500 gives 8,500, and 1,000 gives 0.
        return Math.max(0L, playerPositionMs - movieSubtitleOffsetMs);
    }

    public static long subtitleTimeUs(long playerPositionUs) {
        // Same rule in microseconds, so the millisecond offset is multiplied by 1000.
        return Math.max(0L, playerPositionUs - (movieSubtitleOffsetMs * 1000L));
    }

    public static void configurePlayerBuilder(Activity a, Object builder) {
        try {
            int[] values;
            String mode = store(a).getString("bufferMode", "normal");
            // The four values are passed to setBufferDurationsMs in the order minimum buffer,
            // maximum buffer, buffer before playback starts, buffer after a rebuffer: fast is 5 s,
            // 15 s, 0.5 s and 1 s.
            if (mode.equals("fast")) values = new int[]{5000, 15000, 500, 1000};
            else if (mode.equals("long")) values = new int[]{30000, 90000, 3000, 5000};
            else values = new int[]{15000, 50000, 1500, 3000};

            Object loadBuilder = Class.forName("com.google.android.exoplayer2.DefaultLoadControl$Builder")
                .getConstructor().newInstance();
            invoke(loadBuilder, "setBufferDurationsMs",
                new Class[]{int.class, int.class, int.class, int.class},
                values[0], values[1], values[2], values[3]);
            // setLoadControl is looked up with the LoadControl interface type, because invoke
            // matches exact parameter types.
            Class<?> loadControl = Class.forName("com.google.android.exoplayer2.LoadControl"); invoke(builder, "setLoadControl", new Class[]{loadControl}, call(loadBuilder, "build"));

            String language = store(a).getString("audioLanguage", "");
            if (!language.isEmpty()) {
                // The preferred audio language is applied through the host's own track selector
                // field by building new parameters from the current ones.
                Object selector = get(a, "trackSelector");
                Object parameters = call(selector, "buildUponParameters"); invoke(parameters, "setPreferredAudioLanguage", new Class[]{String.class}, language); Class<?> trackParameters = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters"); invoke(selector, "setParameters", new Class[]{trackParameters}, call(parameters, "build"));
            }
            Log.i("ATV-PlaybackPreferences", "buffer="+mode+" audio="+(language.isEmpty() ? "default" : language));
        } catch (Exception error) { Log.w("ATV-PlaybackPreferences", "Native player configuration", error); }
    }

    public static boolean movieResumeChoice(Activity a, String stream) {
        try {
            Object movie = get(a, "currentMovie");
            // Same hand-off check as movieStartPosition; without a match false tells the caller to
            // do its normal start.
            if (SystemClock.elapsedRealtime() > nextMovieDeadline || !nextMovieId.equals(str(movie, "getStream_id"))) return false;
            boolean resume = nextMovieContinue; nextMovieDeadline = 0L; nextMovieId = "";
            long from = resume ? storedMoviePosition(a, str(movie, "getStream_id"), movie) : 0L;
            // Starts playback through the host's private playVideo with the chosen position and
            // restarts its list timer, so the host does not pick its own start time.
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
        // The skin owns the login until a native credential check has been allowed.
        return login != null && !login.nativeCheckAllowed;
    }

    public static void splash(Activity a) { StartupScreens.begin(a); }

    public static void login(Activity a) {
        try {
            install(a);
            prepareLoginIdentity(a);
            Login old = logins.get(a);
            // Bumping the old screen's serial makes its pending activation callbacks stop.
            if (old != null) old.serial += 1;
            Login login = new Login(a);
            logins.put(a, login);
            // The startup screens are told the login layout is ready.
            login.show(); StartupScreens.loginReady(a);
        } catch (Exception exception) { Log.e("ATV-Skin", "Login skin unavailable", exception); }
    }

    static void prepareLoginIdentity(Activity a) {
        try {
            Object current = get(a, "deviceId");
            String deviceId = current == null ? "" : String.valueOf(current);
            // An empty device id is taken from ANDROID_ID, then from an id saved earlier, and
            // finally from a new random 16-hex value that is saved for next time. The id is then
            // formatted like a hardware address: "abcdef12" becomes "AB:CD:EF:12".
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
            // The activation setup is read from a bundled asset of at most 256 KB; an unreadable
            // asset means not configured.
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
        // Only HTTPS endpoints are used for activation requests.
        if (!"https".equals(url.getProtocol()))
            throw new IOException("HTTPS is required for activation");
        // Every activation request carries platform "android".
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
            // Anything but HTTP 200 throws; the response body is read with a 256 KB limit.
            if (connection.getResponseCode() != 200) throw new IOException();
            return new JSONObject(readStream(connection.getInputStream(), 256 * 1024));
        } finally { connection.disconnect(); }
    }

    static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(12000);
            if (connection.getResponseCode() != 200) throw new IOException();
            // Response bodies are capped at 1 MB.
            return readStream(connection.getInputStream(), 1024 * 1024);
        } finally { connection.disconnect(); }
    }

    // Reads the whole stream as UTF-8, failing once it grows beyond the limit.
    static String readStream(InputStream input, int limit) throws Exception {
        // The input is closed in the finally block on success, overflow or read error alike.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write, so the buffer never holds more than limit
                // bytes.
                if (output.size() + read > limit) throw new IOException();
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally { input.close(); }
    }

    static StateListDrawable menuFocus(float s) { return AtvLiveChrome.menuPill(s); }


    static void trimPosters(File cache) { AtvCacheMaintenance.schedule(cache); }

    /**
     * Home, catalog, search, settings and profile UI drawn in one FrameLayout over the hidden host
     * root. route names the section shown, and each section rebuilds the layer through base(),
     * keeping only state such as the featured list and focus hints.
     */
    static class Screen {
        FrameLayout body;
        /**
         * True when a catalog was drawn empty while its data was still loading; items() then asks
         * for the first card to be focused once the data arrives.
         */
        boolean catalogAwaitingData;
        GridLayout catalogGrid;
        /**
         * Number of cards already added to catalogGrid; appendCatalog adds the next 21.
         */
        int catalogLoaded;
        ScrollView catalogScroll;
        /**
         * The category pill to return to when Up or Back leaves the grid.
         */
        View categoryFocus;
        boolean favorites;
        /**
         * One-shot request for focus() to pick the first grid card, cleared as soon as it is used.
         */
        boolean firstCatalogSelection;
        ImageView heroArt;
        TextView heroCast;
        TextView heroDirector;
        /**
         * Index into featured of the hero shown; it wraps around with the list size.
         */
        int heroIndex;
        TextView heroPlot;
        TextView heroRating;
        TextView heroTitle;
        TextView heroYear;
        ScrollView homeScroll;
        Button homeWatch;
        /**
         * Last focused content view, so Right from the menu returns to it if it is still attached.
         */
        View lastContentFocus;
        FrameLayout layer;
        View nativeRoot;
        FrameLayout nav;
        boolean navExpanded;
        ImageView navLogo;
        int page;
        /**
         * Set while a featured pass runs, so a second catalog load cannot start another one.
         */
        boolean preparingFeatured;
        SearchPage searchScreen;
        int selectedNav;
        /**
         * Taken from the shared sequence at construction, so a newer screen outranks older ones in
         * homeFor before it is resumed.
         */
        long resumedOrder = RokuSkin.screenSequence += 1L;
        /**
         * homeRows and homeShelves are parallel: entry i of homeRows is the LinearLayout inside
         * the scroll view at entry i of homeShelves, which the d-pad code uses for row movement
         * and scrolling.
         */
        final List<LinearLayout> homeRows = new ArrayList<>();
        final List<HorizontalScrollView> homeShelves = new ArrayList<>();
        List<Item> featured = new ArrayList<>();
        // Advances the home hero to the next featured item every six seconds.
        Runnable carouselTick = new Runnable() {
            // Runs on the main handler every 6000 ms.
            @Override
            public void run() {
                // The next tick is posted only while home is showing and the activity is alive, so
                // leaving home ends the chain.
                if (route.equals("home") && !a.isFinishing()) {
                    if (featured.size() > 1) {
                        heroIndex = (heroIndex + 1) % featured.size();
                        showHero();
                    }
                    RokuSkin.main.postDelayed(this, 6000L);
                }
            }
        };
        /**
         * While true, home opens with the menu focused; moving into content clears it.
         */
        boolean homeMenuOnEntry = true;
        /**
         * Content description of the view focused before the last rebuild; focus() looks for it
         * again.
         */
        String restoreFocus = "";
        /**
         * The filtered, ordered catalog list that appendCatalog pages through.
         */
        List<Item> catalogVisible = new ArrayList<>();
        /**
         * Eight menu entries in the order of the titles and routes in base().
         */
        Button[] navButtons = new Button[8];
        ImageView[] navIcons = new ImageView[8];
        String searchSavedTerm = "";
        /**
         * Section name: home, movie, series, search, settings, settings-detail, profiles, or
         * favorites shown through a catalog route.
         */
        String route = "home";
        String category = "";
        String query = "";
        List<Item> content = new ArrayList<>();
        Activity a, activity;
        float s;
        String profile;

        Screen(Activity a) {
            // a and activity hold the same activity.
            this.a = this.activity = a;
            String scope = RokuSkin.featuredKey(this.a);
            // A screen built for another account drops the chosen profile so the picker appears
            // for the new account.
            if (!scope.equals(RokuSkin.activePreferenceScope)) {
                RokuSkin.profileChosen = false;
                RokuSkin.activePreferenceScope = scope;
            }
            RokuSkin.applyTheme(this.a);
            // Layout is designed for a 960x540 canvas and scaled to the display.
            this.s = Math.min(this.a.getResources().getDisplayMetrics().widthPixels / 960.0F,
                    this.a.getResources().getDisplayMetrics().heightPixels / 540.0F);
            // s was computed above as the smaller of width/960 and height/540: a 1280x800 screen
            // gives min(1.333, 1.481) = 1.333, so design units map to 1.333 px with extra space
            // below.
            profile = RokuSkin.store(this.a).getString("profile", "principal");
            // The last saved hero list lets the carousel draw before any catalog loads.
            featured = RokuSkin.savedFeatured(this.a);
        }

        void stopCarousel() {
            RokuSkin.main.removeCallbacks(carouselTick);
        }

        void resumeCarousel() {
            // Stopping first leaves exactly one pending tick, however often this is called.
            AtvNavigationMotion.enterTv(this);
            stopCarousel();
            // Some skins, per MultiSkin, draw no hero, so the carousel is not started for them.
            if (!MultiSkin.isIbo(a) && !MultiSkin.isFourK(a) && route.equals("home")) {
                showHero();
                RokuSkin.main.postDelayed(carouselTick, 6000L);
            }
        }

        void showHero() {
            if (heroArt == null || featured.isEmpty() || !route.equals("home")) return;
            // Brings the index back in range after featured was replaced by a shorter list.
            heroIndex %= featured.size();
            // Skip items the current profile may not see.
            int checked;
            // Tries each item at most once, starting at the current index.
            for (checked = 0; checked < featured.size() && !RokuSkin.allowedItem(a, featured.get(heroIndex)); checked++) {
                heroIndex = (heroIndex + 1) % featured.size();
            }
            // Every item is blocked for this profile: a message replaces the hero and the artwork
            // is cleared.
            if (checked == featured.size()) {
                heroTitle.setText("Sin contenido disponible para este perfil");
                heroArt.setImageDrawable(null);
                return;
            }
            Item item = featured.get(heroIndex);
            // A stored backdrop is preferred, then stored poster art; if neither is on disk, the
            // poster is downloaded into the hero view.
            Bitmap bitmap = RokuSkin.heroBitmap(a, item.backdrop);
            if (bitmap == null) bitmap = RokuSkin.heroBitmap(a, item.art);
            if (bitmap != null) heroArt.setImageBitmap(bitmap);
            else RokuSkin.image(heroArt, item.art, 1280);
            // The backdrops preference hides the art but keeps its space, so the texts do not
            // move.
            heroArt.setVisibility(RokuSkin.store(a).getBoolean("backdrops", true) ? View.VISIBLE : View.INVISIBLE);
            // A trailing year in brackets is removed from the title: "Dune (2021)" becomes "Dune".
            heroTitle.setText(item.name.replaceAll("\\s*\\([0-9]{4}\\)\\s*$", ""));
            // Shows "★ 7.5" for a rating of 7.456; an empty rating shows nothing.
            heroRating.setText(item.rating.isEmpty() ? "" : "\u2605 " + RokuSkin.ratingLabel(item.rating));
            heroYear.setText(item.year.length() > 4 ? item.year.substring(0, 4) : item.year);
            CharSequence plot = "";
            // An empty plot says no synopsis only after details were fetched; before that the line
            // stays blank while loading.
            if (item.plot.isEmpty()) {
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
            // Ignores empty lists and calls made while a pass is already running.
            if (preparingFeatured || list.isEmpty()) return;
            preparingFeatured = true;
            List<Item> allowed = new ArrayList<>();
            for (Item item : list) {
                if (RokuSkin.allowedItem(a, item)) allowed.add(item);
            }
            // Newest first: by numeric id, falling back to year.
            Collections.sort(allowed, new Comparator<Item>() {
                // Items with numeric ids sort by descending id; when either id is not numeric, the
                // release year text is compared instead.
                @Override
                public int compare(Item first, Item second) {
                    try {
                        return Long.compare(Long.parseLong(second.id), Long.parseLong(first.id));
                    } catch (Exception e) {
                        return second.year.compareTo(first.year);
                    }
                }
            });
            final List<Item> selected = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Item item : allowed) {
                // Items without poster art or with an id already taken are skipped.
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
                // At most ten items go into the carousel.
                if (selected.size() == 10) break;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Item item : selected) {
                        // Details are fetched when never loaded, when no backdrop is known, or
                        // when the backdrop is not on disk.
                        if (!item.infoLoaded || item.backdrop.isEmpty()
                                || RokuSkin.heroBitmap(a, item.backdrop) == null) {
                            RokuSkin.movieBackdrop(a, item);
                        }
                        // The backdrop is downloaded; when that fails, the poster art is used
                        // instead.
                        if (RokuSkin.fetchHero(a, item.backdrop) == null) {
                            RokuSkin.fetchHero(a, item.art);
                        }
                        // After each item, the whole list is saved and shown, so the carousel
                        // improves item by item while the pass runs.
                        final List<Item> ready = new ArrayList<>(selected);
                        RokuSkin.saveFeatured(a, ready);
                        RokuSkin.main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!a.isFinishing() && !a.isDestroyed()) {
                                    featured = ready;
                                    showHero();
                                }
                            }
                        });
                    }
                    // The carousel restarts only after every item has been processed, and a later
                    // call may prepare the list again.
                    RokuSkin.main.post(new Runnable() {
                        // Clears the guard on the main thread, where prepareFeatured is called,
                        // and restarts the carousel.
                        @Override
                        public void run() {
                            preparingFeatured = false;
                            resumeCarousel();
                        }
                    });
                }
            }, "ATV-Featured").start();
        }

        void start() {
            // Starts loading all three unfiltered catalogs so home shelves, recommendations and
            // the catalogs are ready sooner.
            RokuSkin.items(a, "movie", "");
            RokuSkin.items(a, "series", "");
            RokuSkin.items(a, "live", "");
            try {
                ViewGroup content = a.findViewById(android.R.id.content);
                nativeRoot = content.getChildAt(0);
                // The host layout stays in the tree but hidden; the skin layer covers the content
                // area.
                nativeRoot.setVisibility(View.GONE);
                layer = new FrameLayout(a);
                layer.setBackgroundColor(RokuSkin.BG);
                content.addView(layer, new ViewGroup.LayoutParams(-1, -1));
                // Without a chosen profile the picker is shown first, and profilesOnReturn is
                // cleared since the picker is already on screen.
                if (!RokuSkin.profileChosen) {
                    RokuSkin.profilesOnReturn = false;
                    profiles();
                } else {
                    home();
                }
            } catch (Exception e) {
                // If building fails, the host layout is shown again so the app stays usable.
                if (nativeRoot != null) nativeRoot.setVisibility(View.VISIBLE);
            }
        }

        void add(FrameLayout parent, View view, float x, float y, float width, float height) {
            // All coordinates are design units converted through pos with this screen's scale.
            parent.addView(view, RokuSkin.pos(x, y, width, height, s));
        }

        TextView label(String text, int size, int color) {
            TextView view = RokuSkin.text(a, text, size, color);
            // The size is scaled by s and by the user's textScale, default 0.9:
            // size 16 with s=2 gives 28.8 px.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * this.s * RokuSkin.store(a).getFloat("textScale", 0.9F));
            // The size, scaled as described above, is set in pixels so it does not grow further
            // with the system font size.
            return view;
        }

        Button btn(String text, final Runnable action) {
            Button button = RokuSkin.button(a, text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action.run();
                }
            });
            // Buttons use 16 design units regardless of the textScale preference.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.s * 16.0F);
            return button;
        }

        void base(String current, boolean navExpanded) {
            // These hooks run before the layer is cleared so they can adjust the screen for other
            // layouts.
            Atv4kSkin.begin(this);
            MultiSkin.overlay(this);
            stopCarousel();
            // The focused view's content description is kept so focus() can put focus back on the
            // same item after the rebuild.
            View focused = a.getCurrentFocus();
            if (focused != null && focused.getContentDescription() != null) {
                restoreFocus = focused.getContentDescription().toString();
            }
            // Everything in the layer is rebuilt; views from the previous section must not be
            // referenced after this.
            layer.removeAllViews();
            lastContentFocus = null;
            body = new FrameLayout(a);
            add(layer, body, 0.0F, 0.0F, 960.0F, 540.0F);
            this.nav = new FrameLayout(a);
            this.navExpanded = navExpanded;
            this.nav.setBackgroundColor(RokuSkin.BG);
            // The menu is 150 design units wide expanded and 56 collapsed.
            add(layer, this.nav, 0.0F, 0.0F, navExpanded ? 150.0F : 56.0F, 540.0F);
            navLogo = RokuSkin.asset(a, "logo.png");
            add(this.nav, navLogo, 16.0F, 20.0F, 24.0F, 24.0F);
            String[] titles = {"Inicio", "TV en vivo", "Pel\u00edculas", "Series", "Multipantalla", "Buscar", "Favoritos",
                    "Ajustes"};
            String[] routes = {"home", "live", "movie", "series", "multiscreen", "search", "favorites", "settings"};
            String[] icons = {"home", "tv", "movies", "series", "tv", "search", "heart", "settings"};
            // The three arrays above are indexed together; a new entry needs a title, a route and
            // an icon at the same position.
            for (int i = 0; i < 8; i++) {
                final String key = routes[i];
                boolean selected = key.equals(current);
                // Remembers which entry belongs to the current section, so a collapsed menu can
                // highlight it again.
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
                            // Focusing any menu entry expands the menu and highlights that entry.
                            expandNav(true);
                            for (int index = 0; index < navButtons.length; index++) {
                                if (navButtons[index] == view) navIndicator(index);
                            }
                        }
                    }
                });
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.s * 12.0F);
                button.setPadding((int) (this.s * 45.0F), 0, 0, 0);
                button.setBackground(RokuSkin.menuFocus(this.s));
                button.setTextColor(selected ? WHITE : 0xffa1a5ad);
                button.setContentDescription(titles[i]);
                button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                button.setSelected(selected);
                // Entries are 33 units high on a 41-unit pitch starting at navTop: entry 3 sits at
                // 67 + 123 = 190.
                int offset = i * 41;
                add(this.nav, button, 0.0F, navTop() + offset, navExpanded ? 148.0F : 55.0F, 33.0F);
                ImageView icon = RokuSkin.asset(a, "icon-" + icons[i] + ".png");
                navIcons[i] = icon;
                icon.setFocusable(false);
                icon.setClickable(false);
                add(this.nav, icon, 24.0F, navTop() + 10 + offset, 13.0F, 13.0F);
            }
            Atv4kSkin.navigation(this);
            MultiSkin.settingsLayout(this);
            AtvSidebarProfile.screen(this);
            // With lightMode off, the menu fades in from half opacity over 160 ms.
            if (RokuSkin.store(a).getBoolean("lightMode", true)) {
                this.nav.setAlpha(1.0F);
            } else {
                this.nav.setAlpha(0.5F);
                this.nav.animate().alpha(1.0F).setDuration(160L).start();
            }
            AtvNavigationMotion.enterTv(this);
        }

        int navTop() {
            // Top of the first menu entry in design units; the icons sit 10 units lower.
            return 67;
        }

        boolean inNav(View view) {
            // True for the menu itself and any view inside it; false before base() has built a
            // menu.
            return nav != null && RokuSkin.inside(view, nav);
        }

        void navIndicator(int index) {
            for (int i = 0; i < navButtons.length; i++) {
                // Only the given entry is white; the others use the stock grey.
                if (navButtons[i] != null) navButtons[i].setTextColor(i == index ? WHITE : 0xffa1a5ad);
            }
        }

		void expandNav(boolean expanded) {
			// The mobile skin keeps its own menu, and a settings-only layout rebuilds itself
			// instead of expanding.
			if (MobileSkin.enabled(a)) return;
			if (nav == null) return;
			if (MultiSkin.settingsOnly(this)) { MultiSkin.settingsLayout(this); return; }
			navExpanded = expanded;
			// Content is shifted or scaled first so it fits beside the new menu width.
			layoutContentForMenu(expanded);
			if (!expanded) navIndicator(selectedNav);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nav.getLayoutParams();
			// The layout parameters are rebuilt at the new width; the buttons below lose their
			// text when collapsed and keep only their icons.
			params.width = (int) ((expanded ? 150 : 56) * s);
			nav.setLayoutParams(params);
			navLogo.setLayoutParams(pos(16, 20, 24, 24, s));
			for (int i = 0; i < navButtons.length; i++) if (navButtons[i] != null) {
				navButtons[i].setText(expanded ? navButtons[i].getContentDescription() : "");
				navButtons[i].setLayoutParams(pos(0, navTop() + i * 41, expanded ? 148 : 55, 33, s));
				navIcons[i].setLayoutParams(pos(24, navTop() + 10 + i * 41, 13, 13, s));
			}
			Atv4kSkin.navigation(this);
			AtvSidebarProfile.screen(this);
		}
		void layoutContentForMenu(boolean expanded) {
			if (MobileSkin.enabled(a)) return;
			if (body == null) return;
			if (Atv4kSkin.contentLayout(this)) return;
			// Home only slides 94 design units to the right when the menu expands, without
			// scaling.
			if (route.equals("home")) {
				body.setScaleX(1f);
				body.setTranslationX(expanded ? 94f * s : 0f);
			} else {
				float pivot = route.equals("home") ? 48f : 83f;
				boolean scale = route.equals("home") || route.equals("movie") ||
					route.equals("series") || route.equals("search") ||
					route.equals("settings") || route.equals("settings-detail");
				body.setPivotX(s * pivot);
				body.setPivotY(0f);
				// Scales content to fit the remaining width: with a pivot of 83, the scale is
				// 780/877 ≈ 0.889 and the shift is 97 design units.
				body.setScaleX(expanded && scale ? 780f / (960f - pivot) : 1f);
				body.setTranslationX(expanded && scale ? (180f - pivot) * s : 0f);
			}
		}
		void contentFocus(View target) {
			if (target == null) return;
			// Focusing content on home means the menu is no longer focused on entry.
			if (route.equals("home")) homeMenuOnEntry = false;
			target.requestFocus();
			lastContentFocus = target;
			// Moving into content collapses the menu, except on the profile picker, which has no
			// menu.
			if (!route.equals("profiles")) expandNav(false);
			Rect rect = new Rect();
			target.getDrawingRect(rect);
			// Scrolls any parent so the newly focused view is fully visible.
			target.requestRectangleOnScreen(rect, false);
		}
		boolean backNavigation() {
			// Other skins and the settings details may consume Back first; their order decides who
			// wins.
			if (MobileSkin.enabled(a)) return MobileSkin.back(this);
			if (Atv4kSkin.back(this)) return true;
			if (route.equals("settings-detail") && ZenbuSettings.back(a)) return true;
			if (MultiSkin.settingsOnly(this)) { home(); return true; }
			if (route.equals("search") && searchScreen != null && searchScreen.closeKeyboard()) return true;
			View focus = a.getCurrentFocus();
			boolean contentFocus = route.equals("movie") || route.equals("series");
			// In catalogs Back goes from the grid to the category pills, and from the pills to the
			// menu.
			if (contentFocus && !inNav(focus)) {
				if (categoryFocus != null && !inside(focus, (View) categoryFocus.getParent())) contentFocus(categoryFocus);
				else { lastContentFocus = focus; expandNav(true); if (!Atv4kSkin.focusNavigation(this)) navButtons[selectedNav].requestFocus(); }
				return true;
			}
			// Elsewhere Back from content opens the menu and focuses the current section's entry.
			if (!inNav(focus) && !route.equals("profiles")) {
				lastContentFocus = focus;
				expandNav(true);
				if (!Atv4kSkin.focusNavigation(this)) navButtons[selectedNav].requestFocus();
				return true;
			}
			// From the menu on home or profiles, false lets the caller apply the double-Back exit;
			// other sections return to home.
			if (route.equals("home") || route.equals("profiles")) return false;
			home();
			return true;
		}
		void navigate(String route) {
			if (MobileSkin.navigate(this, route)) return;
			if (MultiSkin.navigate(this, route)) return;
			// A search page is released when leaving search so its work and callbacks stop.
			if (searchScreen != null && !route.equals("search")) {
				searchScreen.dispose();
				searchScreen = null;
			}
			// Favorites is a flag on the movie catalog route, so it is reset before each section
			// and set again only for favorites.
			favorites = false;
			if (route.equals("home")) { homeMenuOnEntry = true; home(); }
			else if (route.equals("movie") || route.equals("series")) catalog(route, "");
			else if (route.equals("multiscreen")) MultiScreen.open(a);
			else if (route.equals("live")) nativeRoute("LiveActivity");
			else if (route.equals("search")) search();
			else if (route.equals("favorites")) { favorites = true; catalog("movie", ""); }
			else settings();
		}
		void nativeRoute(String name) {
			// The host activity is started by class name; a failure only shows a toast.
			AtvAdultChannels.beforeRoute(a, name);
			AtvNavigationMotion.leavingForNative(this, name);
			try { Intent intent = new Intent(); intent.setClassName(a, "com.flextv.livestore.activities." + name); a.startActivity(intent); } catch (Exception ex) { toast(a, "No se pudo abrir esta opci\u00f3n de IBO."); }
		}
		void home() {
			if (MobileSkin.home(this)) return;
			if (Atv4kSkin.home(this)) return;
			if (MultiSkin.home(this)) return;
			// When home is rebuilt while already on it, the shelf scroll position is kept and
			// restored after layout.
			final boolean previous = route.equals("home");
			final int previousScroll = previous && homeScroll != null ? homeScroll.getScrollY() : 0;
			// The menu takes focus unless home is rebuilt while the content already had it
			boolean menuFocus = !previous || inNav(a.getCurrentFocus());
			// route is set before base so the rebuild uses home layout rules.
			homeRows.clear(); homeShelves.clear(); route = "home"; base("home", true); AtvApplicationOptions.checkRefresh(this);
			// May be empty on first entry; the catalog load calls home() again when the data
			// arrives.
			List<Item> movies = items(a, "movie", "");
			// Hero art starts at x 48, right of the collapsed menu, and is 280 units high.
			prepareFeatured(movies); heroArt = new ImageView(a); heroArt.setScaleType(ImageView.ScaleType.CENTER_CROP); add(body, heroArt, 48, 0, 912, 280);
			View heroShade = new View(a); heroShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{BG,0xAA101214,0x00101214})); add(body, heroShade, 48, 0, 912, 280);
			View bottomShade = new View(a); bottomShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{BG,0xF2090A0B,0x99090A0B,0x00090A0B})); add(body, bottomShade, 48, 250, 912, 30);
			add(body, label("LO M\u00c1S VISTO", 10, RED), 85, 14, 500, 18); heroTitle = label("", 22, WHITE); heroTitle.setMaxLines(2); heroTitle.setEllipsize(TextUtils.TruncateAt.END); add(body, heroTitle, 85, 37, 740, 50);
			heroRating = label("", 13, RED); heroRating.setGravity(Gravity.CENTER); heroRating.setBackground(shape(0xAA221112,0,12*s)); add(body, heroRating, 85, 96, 48, 22); heroYear = label("", 13, WHITE); heroYear.setVisibility(View.VISIBLE); add(body, heroYear, 138, 96, 90, 22);
			heroPlot = label("", 11, WHITE); heroPlot.setMaxLines(2); heroPlot.setEllipsize(TextUtils.TruncateAt.END); add(body, heroPlot, 85, 126, 630, 34);
			heroDirector = label("", 10, SOFT); heroDirector.setMaxLines(1); heroDirector.setEllipsize(TextUtils.TruncateAt.END); add(body, heroDirector, 85, 167, 700, 17);
			heroCast = label("", 10, SOFT); heroCast.setMaxLines(2); heroCast.setEllipsize(TextUtils.TruncateAt.END); add(body, heroCast, 85, 190, 700, 28);
			// heroIndex is taken modulo the list size in case the list shrank since the last
			// carousel step.
			final Button watch = btn("Ver ahora", new Runnable() { public void run() { if (!featured.isEmpty()) openPlayback(featured.get(heroIndex % featured.size())); else nativeRoute("MovieActivity"); } }); watch.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s); watch.setBackground(roundedAction(a)); add(body, watch, 85, 232, 116, 33); homeWatch = watch;
			Button more = btn("M\u00e1s informaci\u00f3n", new Runnable() { public void run() { if (!featured.isEmpty()) open(featured.get(heroIndex % featured.size())); } }); more.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * s); more.setBackground(roundedAction(a)); add(body, more, 210, 232, 124, 33);
			resumeCarousel();
			final ScrollView scroll = new ScrollView(a); scroll.setClipToPadding(false); LinearLayout rows = new LinearLayout(a); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows); add(body, scroll, 85, 272, 875, 268);
			// The continue-watching shelf is shown only when a recently viewed movie is still in
			// the catalog.
			List<Item> continueWatching = recent(movies);
			if (!continueWatching.isEmpty()) shelf(rows, "Continuar viendo", continueWatching);
			shelf(rows, "Top 10 \u00b7 Pel\u00edculas", topTen(movies), 10, true);
			shelf(rows, "Top 10 \u00b7 Series", topTen(items(a, "series", "")), 10, true);
			shelf(rows, "A\u00f1adido recientemente", latestMovies(movies), 20);
			homeScroll = scroll;
			// Posted so the restore happens after the new scroll view has laid out its rows.
			main.post(new Runnable() { public void run() { if (scroll.isAttachedToWindow()) scroll.scrollTo(0, previousScroll); } });
			// Menu focus applies on a fresh entry or when the menu already had focus; otherwise
			// focus() restores the content focus.
			focus(); if (menuFocus) { homeMenuOnEntry = true; expandNav(true); navButtons[0].requestFocus(); }
		}
		Set<String> favorites() {
			// A copy is returned because the set from getStringSet must not be modified.
			return new HashSet<>(store(a).getStringSet("fav-" + profile, new HashSet<String>()));
		}
		List<Item> recent(List<Item> all) {
			List<Item> out = new ArrayList<>();
			try {
				JSONArray ids = new JSONArray(store(a).getString("recent-" + profile, "[]"));
				// Keeps the saved order, most recent first, and skips ids no longer in the
				// catalog.
				for (int i = 0; i < ids.length(); i++) for (Item item : all) if (item.id.equals(ids.getString(i))) { out.add(item); break; }
			} catch (Exception ignored) {}
			return out;
		}
		List<Item> latestMovies(List<Item> all) {
			List<Item> sorted = new ArrayList<>(all);
			Collections.sort(sorted, new Comparator<Item>() {
				public int compare(Item first, Item second) {
					// Newest "added" first, then higher id; values that are not numbers count as 0
					// and sort last.
					int byDate = Long.compare(number(second.added), number(first.added));
					return byDate != 0 ? byDate : Long.compare(number(second.id), number(first.id));
				}
				long number(String value) { try { return Long.parseLong(value); } catch (Exception ex) { return 0L; } }
			});
			// Keeps at most 20 items.
			return new ArrayList<>(sorted.subList(0, Math.min(20, sorted.size())));
		}
		void shelf(LinearLayout parent, String title, List<Item> items) { shelf(parent, title, items, 18); }
		List<Item> topTen(List<Item> all) { return TopPicks.list(this, all); }
		void shelf(LinearLayout parent, String title, List<Item> items, int limit) { shelf(parent, title, items, limit, false); }
		void shelf(LinearLayout parent, String title, List<Item> items, int limit, boolean ranked) {
			// An empty list adds no header, so no empty shelf appears.
			if (items.isEmpty()) return;
			TextView header = label("\u25cf   " + title, 12, WHITE); SpannableString text = new SpannableString("\u25cf   " + title);
			// Only the dot before the title takes the accent colour.
			text.setSpan(new ForegroundColorSpan(RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); header.setText(text); header.setPadding(0, (int)(6*s), 0, (int)(6*s)); parent.addView(header);
			HorizontalScrollView scroll = new HorizontalScrollView(a); LinearLayout row = new LinearLayout(a); scroll.addView(row); homeRows.add(row); homeShelves.add(scroll);
			for (int i = 0; i < Math.min(limit, items.size()); i++) { View card = card(items.get(i)); if (ranked) {
						// Ranked cards keep only the poster and sit to the right of a large rank number
						int num = i + 1; float digitLeft = (num == 10 ? 100 : num == 1 ? 38 : 50);
						// Rank digits need different widths: rank 1 uses 38 units, rank 10 uses
						// 100, the rest 50, so the cell for rank 10 is 100 + 98 = 198 units wide.
						LinearLayout c = (LinearLayout) card;
						while (c.getChildCount() > 1) c.removeViewAt(1);
						// A ranked card keeps only its poster; captions and years are removed.
						View poster = c.getChildAt(0); poster.setBackground(shape(BG,0xFF343940,9*s));
						LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams((int)(72*s), (int)(102*s)); poster.setLayoutParams(posterParams);
						card.setContentDescription(items.get(i).kind + ":" + items.get(i).id);
						FrameLayout cell = new FrameLayout(a); cell.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						cell.addView(new RankNumber(num), pos(0, 0, 72 + digitLeft, 108, s));
						cell.addView(card, pos(digitLeft, 0, 81, 108, s));
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)((digitLeft + 98) * s), (int)(108 * s)); row.addView(cell, params);
					} else row.addView(card, new LinearLayout.LayoutParams((int)(92*s),(int)(162*s)));
			}
			parent.addView(scroll);
		}
		View card(final Item item) {
			// Catalog routes use the larger poster card of 108x161 units; home shelves use 83x120.
			final boolean poster = route.equals("movie") || route.equals("series"); final LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); col.setPadding((int)(4*s),(int)(poster?0:3*s),(int)(5*s),(int)(3*s)); col.setFocusable(true); touchFocus(col); col.setClickable(true);
			final FrameLayout frame = new FrameLayout(a); frame.setPadding((int)((poster?0:2)*s),(int)((poster?0:2)*s),(int)((poster?0:2)*s),(int)((poster?0:2)*s)); frame.setBackground(shape(0,0xFF343940,9*s)); AtvSettingsDetails.spaceAroundCatalogPoster(this, frame, s); LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams((int)((poster ? 108 : 83)*s),(int)((poster ? 161 : 120)*s)); AtvSettingsDetails.sizePoster(a, frameParams); col.addView(frame, frameParams);
			ImageView art = new RoundedPoster(a, 7 * s); art.setScaleType(ImageView.ScaleType.FIT_CENTER); frame.addView(art, new FrameLayout.LayoutParams(-1,-1));
			// Catalog posters show a title placeholder until the image arrives.
			if (poster) art.setImageDrawable(new PosterArt.Placeholder(AtvSettingsDetails.catalogTitle(this, item.name, item.year))); PosterArt.load(a, art, item, 300, false);
			// Focus adds a border drawable and elevation, and marks the card selected so the
			// caption turns red.
			col.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean focused) { Drawable border = null; if (focused) { border = AtvSettingsDetails.catalogPosterBorder(Screen.this, s); if (border == null) border = new PosterCorners(s); } frame.setForeground(border); col.setSelected(focused); frame.setElevation(focused ? 8 * s : 0); } });
			TextView caption = label(AtvSettingsDetails.catalogTitle(this, item.name, item.year), 11, WHITE); caption.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected},new int[0]},new int[]{RED,WHITE})); caption.setDuplicateParentStateEnabled(true); caption.setMaxLines(1); caption.setMinLines(1); caption.setIncludeFontPadding(false); caption.setGravity(Gravity.TOP|Gravity.LEFT); caption.setEllipsize(TextUtils.TruncateAt.END); caption.setPadding((int)(2*s),(int)(4*s),(int)(2*s),0); col.addView(caption,new LinearLayout.LayoutParams((int)((poster?108:83)*s),(int)((poster?16:20)*s)));
			if (poster && !item.year.isEmpty()) { TextView year = label(item.year.length() > 4 ? item.year.substring(0, 4) : item.year,9,SOFT); year.setIncludeFontPadding(false); year.setGravity(Gravity.LEFT); year.setPadding((int)(2*s),(int)(2*s),0,0); col.addView(year,new LinearLayout.LayoutParams(-1,(int)(14*s))); }
			// The description "kind:id" is the key focus() uses to find this card again after a
			// rebuild.
			col.setContentDescription(item.kind + ":" + item.id); col.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { open(item); } });
			// Long press toggles the item in the current profile's favorites
			col.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { Set<String> favorites = favorites(); String key = item.kind + ":" + item.id; boolean added = favorites.add(key); if (!added) favorites.remove(key); store(a).edit().putStringSet("fav-" + profile, favorites).apply(); toast(a, added ? "A\u00f1adido a favoritos de este perfil" : "Eliminado de favoritos"); return true; } });
			return col;
		}

        /**
         * Opens the detail activity with the autoplay extra; the detail skin then presses play
         * once the movie is loaded.
         */
        void openPlaybackAuthorized(Item item) {
            // Autoplay is subject to the same profile check as ordinary opens.
            if (!allowedItem(a, item)) return;
            try {
                Intent intent = new Intent();
                intent.setClassName(a, "com.flextv.livestore.activities.MovieInfoActivity");
                intent.putExtra("stream_id", item.id);
                intent.putExtra("name", item.name);
                intent.putExtra("category_name", item.categoryName);
                intent.putExtra("category_id", item.category);
                intent.putExtra("atv_autoplay", true);
                a.startActivity(intent);
            } catch (Exception error) {
                toast(a, "No se pudo abrir el video");
            }
        }

        void openAuthorized(Item item) {
            // Blocked items show a message instead of opening.
            if (!allowedItem(a, item)) { toast(a, "Este contenido no está disponible en este perfil"); return; }
            try {
                // Live channels open the live activity with the stream to select; movies and
                // series open their detail pages with the host's extras.
                if (item.kind.equals("live")) {
                    Intent intent = new Intent();
                    intent.setClassName(a, "com.flextv.livestore.activities.LiveActivity");
                    intent.putExtra("atv_search_stream", item.id);
                    a.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClassName(a, "com.flextv.livestore.activities." + (item.kind.equals("series") ? "SeriesInfoActivity" : "MovieInfoActivity"));
                    intent.putExtra(item.kind.equals("series") ? "series_id" : "stream_id", item.id);
                    intent.putExtra("name", item.name);
                    intent.putExtra("category_name", item.categoryName);
                    intent.putExtra("category_id", item.category);
                    a.startActivity(intent);
                }
            } catch (Exception error) {
                toast(a, "No se pudo abrir el contenido de IBO.");
            }
        }

        void catalog(String kind, String newQuery) {
            // Resets the page and the selected category; the list may be empty if it is still
            // loading.
            route = kind;
            query = newQuery;
            content = items(a, kind, query);
            page = 0;
            category = "";
            drawCatalog(kind);
        }

        /**
         * Per-profile, per-kind sort; falls back to the global defaultSort, "recent" by default.
         */
        String catalogOrder(String kind) { return store(a).getString("sort-" + profile + "-" + kind, store(a).getString("defaultSort", "recent")); }

        /**
         * Groups digits the Spanish way: 12345 becomes "12.345".
         */
        String number(int value) { return String.format(new Locale("es", "ES"), "%,d", value); }
        /**
         * Accepts a comma decimal: "7,5" reads as 7.5; anything unreadable reads as 0.
         */
        double numeric(String value) { try { return Double.parseDouble(value.replace(",", ".")); } catch (Exception ignored) { return 0; } }
        List<Item> orderedCatalog(String kind) {
            List<Item> result = new ArrayList<>(content); String order = catalogOrder(kind);
            // Provider order returns the list unsorted.
            if (order.equals("provider")) return result;
            // A Spanish collator at PRIMARY strength ignores accents and case, so "Ángel" sorts
            // with "angel".
            Collator names = Collator.getInstance(new Locale("es")); names.setStrength(Collator.PRIMARY);
            Collections.sort(result, new Comparator<Item>() { public int compare(Item left, Item right) {
                if (order.equals("rating")) return Double.compare(numeric(right.rating), numeric(left.rating));
                // Recent sorts by "added" descending, then by id descending when "added" ties.
                if (order.equals("recent")) { int cmp = Double.compare(numeric(right.added), numeric(left.added)); return cmp == 0 ? Double.compare(numeric(right.id), numeric(left.id)) : cmp; }
                int cmp = names.compare(left.name, right.name); return order.equals("za") ? -cmp : cmp;
            }});
            return result;
        }

        Drawable catalogButton() {
            StateListDrawable result = new StateListDrawable();
            result.addState(new int[]{android.R.attr.state_focused}, shape(0xFF351310, RED, 1000 * s));
            // The selected category stays highlighted in red.
            result.addState(new int[]{android.R.attr.state_selected}, shape(RED, RED, 1000 * s));
            result.addState(new int[]{}, shape(0x44111315, 0xFF51545A, 1000 * s)); return result;
        }

        void drawCatalog(String kind) {
            AtvAdultCatalog.prepare(this, kind);
            // Other skins may draw the catalog themselves and return true.
            if (MobileSkin.catalog(this, kind)) return;
            if (Atv4kSkin.catalog(this, kind)) return;
            // The menu highlights Favoritos when the favorites flag is set, even though the route
            // is movie or series.
            base(favorites ? "favorites" : kind, false); body.setBackgroundColor(BG);
            String title = favorites ? "Favoritos" : kind.equals("movie") ? "Películas" : "Series";
            TextView eyebrow = label("CATÁLOGO", 8, SOFT); eyebrow.setLetterSpacing(.16f); add(body, eyebrow, 85, 19, 500, 16);
            add(body, label(title, 18, WHITE), 85, 39, 550, 30);
            if (favorites) {
                String[] kinds = {"movie", "series", "live"}, labels = {"Películas", "Series", "Canales"};
                // Tabs switch the kind while keeping favorites on.
                for (int i = 0; i < 3; i++) { String value = kinds[i]; Button tab = btn(labels[i], () -> { favorites = true; catalog(value, ""); }); tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * s); tab.setSelected(kind.equals(value)); add(body, tab, 250 + i * 110, 38, 103, 29); }
            }
            String[] orderKeys = {"provider", "rating", "recent", "az", "za"}, orderLabels = {"Proveedor", "Valoración", "Más recientes", "A-Z", "Z-A"};
            // An unknown saved sort shows the first label.
            Button sort = btn("Orden: " + orderLabels[Math.max(0, Arrays.asList(orderKeys).indexOf(catalogOrder(kind)))], () -> sortDialog(kind)); sort.setBackground(catalogButton()); sort.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * s); add(body, sort, 665, 30, 130, 32);
            Button refresh = btn("↻  Actualizar", () -> Atv4kSkin.refreshContent(a)); UpdateChrome.bind(a, refresh); refresh.setBackground(catalogButton()); refresh.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * s); add(body, refresh, 807.5f, 30, 130, 32);
            LinkedHashMap<String, String> categories = new LinkedHashMap<>(); Map<String, Integer> categoryCounts = new HashMap<>(); categories.put("", "Todos"); if (!favorites) categories.putAll(declaredCategories(a, kind));
            // visible counts items in the view, limited to marked items for favorites;
            // categoryCounts gives each pill its number.
            Set<String> marked = favorites(); int visible = 0; for (Item item : content) { if (favorites && !marked.contains(item.kind + ":" + item.id)) continue; visible++; if (!item.category.isEmpty()) { categories.put(item.category, item.categoryName.isEmpty() ? item.category : item.categoryName); categoryCounts.put(item.category, categoryCounts.containsKey(item.category) ? categoryCounts.get(item.category) + 1 : 1); } }
            // The profile's hidden categories (Biblioteca, Control parental) get no pill.
            Set<String> hiddenHere = store(a).getStringSet("hidden-" + profile, new HashSet<String>()); categories.keySet().removeIf(id -> hiddenHere.contains(kind + ":" + id));
            // The pill to return to is searched again among the new pills.
            HorizontalScrollView pillsScroll = new CategoryStrip(a); LinearLayout pills = new LinearLayout(a); pillsScroll.addView(pills); categoryFocus = null;
            if (store(a).getBoolean("categoryAlphabetical", false)) { List<Map.Entry<String, String>> sorted = new ArrayList<>(categories.entrySet()); Collections.sort(sorted, new Comparator<Map.Entry<String, String>>() { public int compare(Map.Entry<String, String> left, Map.Entry<String, String> right) { if (left.getKey().isEmpty()) return -1; if (right.getKey().isEmpty()) return 1; return left.getValue().compareToIgnoreCase(right.getValue()); } }); categories.clear(); for (Map.Entry<String, String> pair : sorted) categories.put(pair.getKey(), pair.getValue()); }
            // The pill for the selected category is remembered for Up and Back from the grid.
            for (Map.Entry<String, String> entry : categories.entrySet()) { int count = entry.getKey().isEmpty() ? visible : categoryCounts.containsKey(entry.getKey()) ? categoryCounts.get(entry.getKey()) : 0; Button pill = btn(entry.getValue() + "   " + number(count), () -> AtvAdultCatalog.select(this, kind, entry, false)); pill.setContentDescription("category:" + entry.getKey()); if (category.equals(entry.getKey())) categoryFocus = pill; pill.setSingleLine(true); pill.setEllipsize(null); pill.setSelected(category.equals(entry.getKey())); pill.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * s); pill.setPadding((int) (10 * s), 0, (int) (10 * s), 0); pill.setBackground(catalogButton()); LinearLayout.LayoutParams pillLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (28 * s)); pillLayout.rightMargin = (int) (7 * s); pills.addView(pill, pillLayout); }
            add(body, pillsScroll, 104, 102.5f, 819, 30);
            // Applies the profile rules, the category, the adult catalog rules and, for favorites,
            // the marked set.
            List<Item> shown = new ArrayList<>(); for (Item candidate : orderedCatalog(kind)) if (allowedItem(a, candidate) && (category.isEmpty() || category.equals(candidate.category)) && AtvAdultCatalog.visible(this, candidate) && (!favorites || marked.contains(candidate.kind + ":" + candidate.id))) shown.add(candidate);
            // Summary line such as "12 de 40 películas": shown items out of the visible total.
            add(body, label(number(shown.size()) + " de " + number(visible) + " " + UpdateChrome.noun(kind), 11, SOFT), 85, 71.5f, 540, 19);
            catalogVisible = shown; catalogLoaded = 0;
            // Seven columns; the first 21 cards are added immediately and more are added while
            // scrolling.
            catalogScroll = new ScrollView(a); catalogScroll.setVerticalScrollBarEnabled(false); catalogGrid = new GridLayout(a); catalogGrid.setColumnCount(7); catalogScroll.addView(catalogGrid); appendCatalog(); add(body, catalogScroll, 81, 142.5f, 865, 397.5f);
            // When less than 300 design units remain below the view, the next 21 cards are
            // appended.
            catalogScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() { public void onScrollChange(View view, int x, int y, int oldX, int oldY) { if (catalogGrid.getHeight() - catalogScroll.getScrollY() - catalogScroll.getHeight() < 300 * s) appendCatalog(); } });
            // The empty message says loading while a load for this kind and query is pending.
            catalogAwaitingData = content.isEmpty() && pendingCatalogs.get(a) != null && pendingCatalogs.get(a).contains(kind + ":" + query); if (shown.isEmpty()) add(body, label(catalogAwaitingData ? "Cargando catálogo…" : favorites ? "Todavía no has marcado nada. Abre una película o serie y pulsa el corazón." : "No hay títulos disponibles en esta selección.", 18, SOFT), 95, 200, 780, 70); focus();
        }

        void appendCatalog() {
            // Another skin may page the grid itself.
            if (Atv4kSkin.append(this)) return;
            // Adds up to 21 cards, three rows of seven: with 50 shown and 42 loaded, it adds 8.
            int target = Math.min(catalogVisible.size(), catalogLoaded + 21);
            for (int index = catalogLoaded; index < target; index++) {
                GridLayout.LayoutParams layout = new GridLayout.LayoutParams(); layout.width = (int) (122 * s); layout.height = (int) (190 * s); layout.setMargins(0, 0, (int) (.5f * s), (int) (5 * s)); AtvSettingsDetails.fitCatalogRow(a, layout); catalogGrid.addView(card(catalogVisible.get(index)), layout);
            }
            catalogLoaded = target;
        }

        void sortDialog(String kind) {
            // The sort sheet is a plain dialog with its own layout.
            Dialog dialog = new Dialog(a); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); FrameLayout sheet = new FrameLayout(a); sheet.setBackgroundColor(0xFF111315);
            TextView title = label("ORDENAR LISTA", 11, WHITE); title.setLetterSpacing(.12f); add(sheet, title, 30, 25, 600, 20); add(sheet, label(kind.equals("movie") ? "Películas" : "Series", 16, WHITE), 30, 50, 600, 26);
            String[] keys = {"provider", "rating", "recent", "az", "za"}, titles = {"Predeterminado", "Mejor valoración", "Más recientes", "A-Z", "Z-A"}, descriptions = {"El orden que trae tu proveedor", "Las mejor puntuadas primero", "Lo último que añadió tu proveedor", "Por nombre, de la A a la Z", "Por nombre, de la Z a la A"};
            List<View> options = new ArrayList<>();
            // Choosing an option saves the sort for this profile and kind, clears the saved focus
            // so the first card is focused, and redraws.
            for (int index = 0; index < keys.length; index++) { String value = keys[index]; SortRow row = new SortRow(titles[index], descriptions[index], value.equals(catalogOrder(kind))); row.setId(View.generateViewId()); row.setOnClickListener(ignored -> { store(a).edit().putString("sort-" + profile + "-" + kind, value).apply(); restoreFocus = ""; dialog.dismiss(); drawCatalog(kind); }); add(sheet, row, 28, 87 + index * 62, 624, 55); options.add(row); }
            Button close = btn("Cerrar", dialog::dismiss); close.setBackground(catalogButton()); close.setId(View.generateViewId()); add(sheet, close, 28, 410, 142, 43); options.add(close);
            // Up and Down follow list order; the first item's Up and the last item's Down point at
            // themselves, so focus stops at the ends.
            for (int index = 0; index < options.size(); index++) { options.get(index).setNextFocusUpId(options.get(Math.max(0, index - 1)).getId()); options.get(index).setNextFocusDownId(options.get(Math.min(options.size() - 1, index + 1)).getId()); }
            dialog.setContentView(sheet); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams layout = window.getAttributes(); layout.width = (int) (680 * s); layout.height = (int) (480 * s); layout.dimAmount = .5f; layout.gravity = Gravity.CENTER; window.setAttributes(layout); } dialog.show(); if (window != null) window.setLayout((int) (680 * s), (int) (480 * s)); options.get(0).requestFocus();
        }

        void search() {
            // The search page builds itself into the body created by base.
            route = "search"; base("search", false);
            searchScreen = new SearchPage(this);
            searchScreen.start();
        }

        void settingsAction(int id) {
            new SettingsDialogs(this).show(id);
        }

        void nativeSettings(String action) {
            // The settings activity runs the private method named in the extra; see polish.
            try { Intent intent = new Intent(); intent.setClassName(a, "com.flextv.livestore.activities.SettingActivity"); intent.putExtra("atv_settings_action", action); a.startActivity(intent); } catch (Exception ignored) { toast(a, "No se pudo abrir la configuración"); }
        }

        void settings() {
            if (MobileSkin.settings(this)) return;
            route = "settings"; base("settings", false); body.setBackgroundColor(BG); TextView id = label("ATV", 8, 0xFF9A9DA5); id.setLetterSpacing(.16f); add(body, id, 85, 14, 400, 16); add(body, label("Configuración", 16, WHITE), 85, 36, 700, 25);
            String[] titles = {"Actualizar contenido", "Perfiles", "Control parental", "Mi cuenta", "Activar un dispositivo", "Reproducción", "Subtítulos", "Guía", "Biblioteca", "Aplicación", "Acerca de"}, details = {"Descarga si hay cambios en el contenido", "Quién ve qué, con su PIN", "Categorías visibles y PIN de adultos", "Cuenta y vencimiento", "Código del dispositivo", "TV en vivo, buffer, flechas y audio", "Tamaño, color y sincronía por defecto", "Franja horaria y formato de hora", "Orden y visibilidad de categorías", "Tamaño del texto, caché y arranque", "Versión y funcionamiento"};
            // Tile positions map to dialog sections, so the order of titles, details and actions
            // must stay aligned.
            int[] actions = {0, 1, 2, 8, 10, 3, 4, 5, 6, 7, 9};
            // Four columns: tile x = 82 + (i % 4) * 214 and y = 94 + (i / 4) * 142, so tile 5 sits
            // at (296, 236).
            for (int index = 0; index < titles.length; index++) { int action = actions[index]; FrameLayout button = new FrameLayout(a); button.setFocusable(true); button.setClickable(true); button.setContentDescription(titles[index]); button.setOnClickListener(value -> settingsAction(action)); StateListDrawable background = new StateListDrawable(); background.addState(new int[]{android.R.attr.state_focused}, shape(0xFF1D1515, RED, 11 * s)); background.addState(new int[]{}, shape(0xFF111315, 0xFF343940, 11 * s)); button.setBackground(background); AtvSettingsDetails.settingsTile(button, s); TextView heading = label(titles[index], 13, WHITE); heading.setMaxLines(2); heading.setIncludeFontPadding(false); TextView description = label(details[index], 10, 0xFF9A9DA5); description.setMaxLines(2); description.setIncludeFontPadding(false); button.addView(heading, pos(13, 62, 176, 25, s)); button.addView(description, pos(13, 89, 176, 27, s)); add(body, button, 82 + (index % 4) * 214, 94 + (index / 4) * 142, 205, 132); }
            focus();
        }

        /**
         * Without saved profiles there is one main profile; unreadable JSON gives an empty list.
         */
        JSONArray profileList() { try { return new JSONArray(store(a).getString("profiles", "[{\"id\":\"principal\",\"name\":\"Principal\",\"avatar\":0}]")); } catch (Exception ignored) { return new JSONArray(); } }

        void profiles() {
            HomeWarmup.background(a);
            // A device choice or the mobile skin may show its own picker and stop here.
            if (DeviceChoice.show(this)) return;
            if (MobileSkin.profiles(this)) return;
            // The picker clears the layer itself and does not use base(), so no menu is drawn.
            MultiSkin.overlay(this); route = "profiles"; layer.removeAllViews(); layer.setBackgroundColor(BG);
            add(layer, asset(a, "logo.png"), 380, 10, 200, 155);
            TextView prompt = label("¿Quién está viendo?", 24, WHITE); prompt.setGravity(Gravity.CENTER); add(layer, prompt, 200, 165, 560, 48);
            JSONArray profiles = profileList();
            HorizontalScrollView scroll = new HorizontalScrollView(a);
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER); scroll.setFillViewport(true); scroll.addView(row);
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.optJSONObject(i); if (p == null) continue;
                LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setFocusable(true);
                // Avatar numbers below 1 become 1, so each profile shows an avatar asset.
                touchFocus(card); card.setClickable(true); card.setBackgroundColor(Color.TRANSPARENT); FrameLayout avatar = new FrameLayout(a); avatar.setPadding((int) (4 * s), (int) (4 * s), (int) (4 * s), (int) (4 * s)); avatar.setBackground(shape(0xFF557785, RED, 1000)); avatar.setClipToOutline(true); int av = p.optInt("avatar", 1); if (av <= 0) av = 1; View face; FrameLayout.LayoutParams ip;
                if (av > 0) { face = asset(a, String.format(Locale.ROOT, "avatar-%03d.png", av)); ip = new FrameLayout.LayoutParams(-1, -1); }
                else { TextView init = label(p.optString("name", "P").substring(0, 1).toUpperCase(Locale.ROOT), 44, WHITE); face = init; init.setGravity(Gravity.CENTER); ip = new FrameLayout.LayoutParams(-1, -1); }
                avatar.addView(face, ip);
                card.addView(avatar, new LinearLayout.LayoutParams((int) (92 * s), (int) (92 * s))); TextView name = label(p.optString("name"), 18, WHITE); name.setGravity(Gravity.CENTER); name.setPadding(0, (int) (9 * s), 0, 0); card.addView(name);
                // Focus enlarges the card by 6% and switches the avatar ring colours.
                card.setOnFocusChangeListener((v, focused) -> { avatar.setBackground(shape(focused ? THEME_SELECTED : PANEL, focused ? WHITE : RED, 1000)); v.setScaleX(focused ? 1.06f : 1f); v.setScaleY(focused ? 1.06f : 1f); });
                card.setOnClickListener(v -> selectProfile(p)); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams((int) (140 * s), (int) (150 * s)); cp.rightMargin = (int) (20 * s); row.addView(card, cp);
            }
            LinearLayout add = new LinearLayout(a); add.setOrientation(LinearLayout.VERTICAL); add.setGravity(Gravity.CENTER); add.setFocusable(true);
            touchFocus(add); add.setClickable(true); add.setContentDescription("Añadir perfil"); TextView plus = label("+", 44, WHITE); plus.setGravity(Gravity.CENTER); plus.setBackground(shape(PANEL, SOFT, 1000 * s));
            add.addView(plus, new LinearLayout.LayoutParams((int) (92 * s), (int) (92 * s))); TextView addLabel = label("Añadir perfil", 18, WHITE); addLabel.setGravity(Gravity.CENTER); addLabel.setPadding(0, (int) (9 * s), 0, 0); add.addView(addLabel);
            add.setOnFocusChangeListener((v, on) -> { plus.setBackground(shape(on ? THEME_SELECTED : PANEL, on ? WHITE : SOFT, 1000 * s)); v.setScaleX(on ? 1.06f : 1f); v.setScaleY(on ? 1.06f : 1f); });
            add.setOnClickListener(v -> editProfile(null)); row.addView(add, new LinearLayout.LayoutParams((int) (140 * s), (int) (150 * s)));
            add(layer, scroll, 130, 235, 700, 160);
            add(layer, btn("Editar perfiles", () -> ProfileEditor.chooseProfile(this)), 299, 417, 175, 32);
            // Signing out clears the host login model, marks the session not ready and opens the
            // login activity in a new, cleared task.
            add(layer, btn("Cerrar sesión", () -> new AlertDialog.Builder(a).setTitle("Cerrar sesión")
                    .setMessage("¿Quieres salir de esta cuenta en este dispositivo?")
                    .setPositiveButton("Cerrar sesión", (d, w) -> {
                        try {
                            invoke(prefs(a), "setSharedPreferenceLoginModel", new Class[]{Class.forName("com.flextv.livestore.models.LoginModel")}, new Object[]{null});
                            a.getSharedPreferences("atv_session", Activity.MODE_PRIVATE).edit().putBoolean("ready", false).apply();
                            profileChosen = false;
                            Intent manual = new Intent();
                            manual.setClassName(a, "com.garlafen.ibo.MacLoginActivity");
                            manual.putExtra("manual_login", true);
                            manual.putExtra("force_login", true);
                            manual.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            a.startActivity(manual);
                        } catch (Exception e) {
                            toast(a, "No se pudo cerrar la sesión.");
                        }
                    }).setNegativeButton("Cancelar", null).show()), 486, 417, 175, 32);
            focus();
        }
        void selectProfile(JSONObject p) {
            Runnable go = () -> {
                // Stores the chosen profile, its child flag and its theme, then applies the theme
                // before showing any content.
                profile = p.optString("id"); store(a).edit().putString("profile", profile)
                        .putBoolean("child-" + profile, p.optBoolean("child", false))
                        .putString("interfaceColor", p.optString("theme", store(a).getString("interfaceColor", "red"))).apply(); applyTheme(a); profileChosen = true; profilesOnReturn = false;
                // With startLive on, the live activity opens directly instead of home.
                if (store(a).getBoolean("startLive", false)) nativeRoute("LiveActivity"); else HomeWarmup.enter(this);
            };
            // A profile without a PIN opens at once.
            if (p.optString("pin").isEmpty()) { go.run(); return; }
            // The stored PIN is compared against
            // hash(id + ":" + entry), so equal PINs give different hashes per profile.
            EditText pin = new EditText(a); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); new AlertDialog.Builder(a).setTitle("PIN de " + p.optString("name")).setView(pin).setPositiveButton("Entrar", (d, w) -> { if (hash(p.optString("id") + ":" + pin.getText().toString()).equals(p.optString("pin"))) go.run(); else toast(a, "PIN incorrecto"); }).setNegativeButton("Cancelar", null).show();
        }
        void editProfile(JSONObject existing) {
            if (existing != null && !existing.optString("pin").isEmpty()) {
                // Editing a protected profile asks for its current PIN, checked with the same
                // id-salted hash.
                EditText current = new EditText(a); current.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); new AlertDialog.Builder(a).setTitle("PIN actual").setView(current).setPositiveButton("Continuar", (d, w) -> { if (hash(existing.optString("id") + ":" + current.getText()).equals(existing.optString("pin"))) profileForm(existing); else toast(a, "PIN incorrecto"); }).setNegativeButton("Cancelar", null).show();
            } else profileForm(existing);
        }
        void profileForm(JSONObject old) {
            ProfileEditor.show(this, old);
        }
        void focus() {
            // Another skin may place focus itself.
            if (MultiSkin.focusNative(this)) return;
            List<View> directions = new ArrayList<>();
            focusables(route.equals("profiles") ? layer : body, directions);
            View best = null;
            for (View view : directions) {
                // The first view whose description matches the saved focus wins; otherwise the
                // first clickable view is chosen.
                if (view.getContentDescription() != null && view.getContentDescription().toString().equals(restoreFocus)) { best = view; break; }
                if (best == null && view.isClickable()) best = view;
            }
            // In catalogs the first card is preferred unless the saved focus was found.
            if ((route.equals("movie") || route.equals("series")) && catalogGrid != null && catalogGrid.getChildCount() > 0
                    && (best == null || best.getContentDescription() == null
                    || !best.getContentDescription().toString().equals(restoreFocus))) best = catalogGrid.getChildAt(0);
            if (firstCatalogSelection && catalogGrid != null && catalogGrid.getChildCount() > 0) {
                best = catalogGrid.getChildAt(0);
                firstCatalogSelection = false;
            }
            // With nothing in the body, the first focusable view in the whole layer is used.
            if (best != null) contentFocus(best); else { focusables(layer, directions); if (!directions.isEmpty()) directions.get(0).requestFocus(); }
        }
        void focusables(View v, List<View> out) {
            // Containers are collected only when clickable, so a layout around several buttons is
            // not a focus target; hidden branches are skipped.
            if (v.getVisibility() != View.VISIBLE) return; if (v.isFocusable() && v.isEnabled() && (!(v instanceof ViewGroup) || v.isClickable())) out.add(v); if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) focusables(g.getChildAt(i), out); }
        }
        void showHomeRow(int row) {
            if (homeScroll == null || row < 0 || row >= homeShelves.size()) return;
            // Scrolls so the shelf sits 26 design units below the top of the scroll view.
            homeScroll.smoothScrollTo(0, Math.max(0, homeShelves.get(row).getTop() - (int) (26 * s)));
        }
        boolean moveHome(int key, View current) {
            if (!route.equals("home") || inNav(current)) return false;
            // Down from the watch button enters the first shelf; Up from it is consumed so focus
            // stays.
            if (current == homeWatch) {
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && !homeRows.isEmpty()) {
                    contentFocus(homeRows.get(0).getChildAt(0));
                    showHomeRow(0);
                    return true;
                }
                return key == KeyEvent.KEYCODE_DPAD_UP;
            }
            for (int row = 0; row < homeRows.size(); row++) {
                LinearLayout list = homeRows.get(row);
                if (!inside(current, list)) continue;
                View item = current;
                while (item.getParent() != list && item.getParent() instanceof View) item = (View) item.getParent();
                int column = list.indexOfChild(item);
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int target = row + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                    if (target < 0) {
                        contentFocus(homeWatch);
                        homeScroll.smoothScrollTo(0, 0);
                    } else if (target < homeRows.size()) {
                        LinearLayout next = homeRows.get(target);
                        // The column is kept, clamped to the length of the target row.
                        contentFocus(next.getChildAt(Math.min(column, next.getChildCount() - 1)));
                        showHomeRow(target);
                    }
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int target = column + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    if (target >= 0 && target < list.getChildCount()) contentFocus(list.getChildAt(target));
                    else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                        expandNav(true);
                        navButtons[0].requestFocus();
                    }
                    return true;
                }
            }
            return false;
        }
        boolean moveCatalogCategories(int key, View current) {
            // Applies only to pills in a horizontal strip on catalog routes.
            if ((!route.equals("movie") && !route.equals("series"))
                    || current.getContentDescription() == null
                    || !current.getContentDescription().toString().startsWith("category:")
                    || !(current.getParent() instanceof LinearLayout)
                    || !(((LinearLayout) current.getParent()).getParent() instanceof HorizontalScrollView)) return false;
            LinearLayout row = (LinearLayout) current.getParent();
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int next = row.indexOfChild(current) + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                if (next >= 0 && next < row.getChildCount()) {
                    categoryFocus = row.getChildAt(next);
                    contentFocus(categoryFocus);
                } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    expandNav(true);
                    navButtons[selectedNav].requestFocus();
                }
                return true;
            }
            if (key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            categoryFocus = current;
            // Down from a pill goes to the first card and remembers the pill.
            if (catalogGrid != null && catalogGrid.getChildCount() > 0) contentFocus(catalogGrid.getChildAt(0));
            return true;
        }
        void move(int key) {
            if (Atv4kSkin.move(this, key)) return;
            if (route.equals("settings-detail") && ZenbuSettings.move(a, key)) return;
            if (route.equals("search") && searchScreen != null && searchScreen.move(key)) return;
            // With no focus, focus() chooses a starting view.
            View current = a.getCurrentFocus(); if (current == null) { focus(); return; }
            if (moveCatalogCategories(key, current)) return;
            if (moveHome(key, current)) return;
            boolean inNav = inNav(current);
            if (inNav) {
                int live = selectedNav; for (int i = 0; i < navButtons.length; i++) if (navButtons[i] == current) live = i;
                // Up and Down in the menu move one entry, clamped at both ends.
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { navButtons[Math.max(0, Math.min(navButtons.length - 1, live + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)))].requestFocus(); return; }
                // Right leaves the menu for the last content view if it is still attached.
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (lastContentFocus != null && lastContentFocus.isAttachedToWindow()) contentFocus(lastContentFocus); else focus(); }
                return;
            }
            lastContentFocus = current;
            if ((route.equals("movie") || route.equals("series")) && catalogGrid != null && inside(current, catalogGrid) && key == KeyEvent.KEYCODE_DPAD_DOWN) {
                // With seven columns, Down adds 7: card 10 goes to 17; cards not yet added are
                // appended first.
                int index = catalogGrid.indexOfChild(current) + 7;
                if (index >= catalogLoaded) appendCatalog();
                if (index < catalogGrid.getChildCount()) { contentFocus(catalogGrid.getChildAt(index)); return; }
            }
            if ((route.equals("movie") || route.equals("series")) && catalogGrid != null && inside(current, catalogGrid) && key == KeyEvent.KEYCODE_DPAD_UP) {
                int index = catalogGrid.indexOfChild(current);
                // Up from the first row returns to the category pills.
                if (index >= 7) { contentFocus(catalogGrid.getChildAt(index - 7)); return; }
                if (categoryFocus != null) { contentFocus(categoryFocus); return; }
            }
            Rect r = new Rect(); current.getGlobalVisibleRect(r); float cx = r.centerX(), cy = r.centerY();
            View best = null; float score = Float.MAX_VALUE; List<View> all = new ArrayList<>(); focusables(route.equals("profiles") ? layer : body, all);
            // Picks the nearest view ahead: candidates at least 6 px in size and more than 4 px
            // ahead, scored by distance ahead plus four times the sideways offset. For Right, a
            // view 100 px ahead in line scores 100 and one 40 px ahead but 30 px aside scores 160.
            for (View candidate : all) { if (candidate == current) continue; Rect cr = new Rect(); if (!candidate.getGlobalVisibleRect(cr) || cr.width() < 6 || cr.height() < 6) continue; float dx = cr.centerX() - cx, dy = cr.centerY() - cy; float primary = key == KeyEvent.KEYCODE_DPAD_RIGHT ? dx : key == KeyEvent.KEYCODE_DPAD_LEFT ? -dx : key == KeyEvent.KEYCODE_DPAD_DOWN ? dy : -dy; float sec = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT ? Math.abs(dy) : Math.abs(dx); if (primary <= 4) continue; float weighted = primary + sec * 4f; if (weighted < score) { score = weighted; best = candidate; } }
            if (best != null) contentFocus(best);
            else if (key == KeyEvent.KEYCODE_DPAD_LEFT && !route.equals("profiles") && !MultiSkin.settingsOnly(this)) {
                expandNav(true);
                if (!Atv4kSkin.focusNavigation(this))
                    navButtons[selectedNav].requestFocus();
            }
            else { for (ViewParent parent = current.getParent(); parent instanceof View; parent = parent.getParent()) { if (parent instanceof ScrollView && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) { ((ScrollView) parent).smoothScrollBy(0, (int) ((key == KeyEvent.KEYCODE_DPAD_DOWN ? 130 : -130) * s)); return; } if (parent instanceof HorizontalScrollView && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) { ((HorizontalScrollView) parent).smoothScrollBy((int) ((key == KeyEvent.KEYCODE_DPAD_RIGHT ? 130 : -130) * s), 0); return; } } }
        }
        /**
         * Both open paths go through the adult catalog check; the flag selects playback or the
         * detail page.
         */
        void open(Item i) {
            AtvAdultCatalog.open(this, i, false);
        }
        void openPlayback(Item i) {
            AtvAdultCatalog.open(this, i, true);
        }
        /**
         * Draws a large rank digit from a stored glyph path.
         */
        class RankNumber extends View {
            final Path original; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final RectF bounds = new RectF();
            RankNumber(int rank) { super(a); original = RankGlyphs.get(rank); original.computeBounds(bounds, true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
            @Override protected void onDraw(Canvas canvas) {
                // The glyph is scaled to 102 design units high and drawn filled with the
                // background and outlined in grey.
                super.onDraw(canvas); Path p = new Path(original); float factor = 102 * s / Math.max(1f, bounds.height());
                android.graphics.Matrix m = new android.graphics.Matrix(); m.setTranslate(-bounds.left, -bounds.top); m.postScale(factor, factor); m.postTranslate(2 * s, 3 * s); p.transform(m);
                paint.setStyle(Paint.Style.FILL); paint.setColor(BG); canvas.drawPath(p, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(1.2f * s); paint.setColor(0xFF686868); canvas.drawPath(p, paint);
            }
        }

        /**
         * Sort option row with a radio mark, a focus frame and corner marks drawn on the canvas.
         */
        class SortRow extends FrameLayout
        {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            final boolean chosen;

            SortRow(String title, String detail, boolean chosen) {
                super(Screen.this.a);
                this.chosen = chosen;
                setFocusable(true);
                setClickable(true);
                setWillNotDraw(false);
                setContentDescription(title + ". " + detail + (this.chosen ? ". Seleccionado" : ""));
                TextView titleView = Screen.this.label(title, 14, WHITE);
                TextView detailView = Screen.this.label(detail, 12, WHITE);
                addView(titleView, RokuSkin.pos(55f, 6f, 560f, 22f, Screen.this.s));
                addView(detailView, RokuSkin.pos(55f, 30f, 560f, 20f, Screen.this.s));
            }

            /**
             * Redraws when focus changes, since focus is drawn in onDraw rather than by a
             * background.
             */
            @Override protected void onFocusChanged(boolean gained, int direction, Rect previous) { super.onFocusChanged(gained, direction, previous); invalidate(); }

            @Override protected void onDraw(Canvas c) {
                super.onDraw(c);
                float scale = Screen.this.s;
                float w = getWidth(), h = getHeight();
                pen.setStyle(Paint.Style.FILL); pen.setColor(hasFocus() ? 0xFF331714 : 0xFF111315); c.drawRect(0, 0, w, h, pen);
                pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(scale * 1f); pen.setColor(hasFocus() ? RED : 0xFF51545A); c.drawRect(scale, scale, w - scale, h - scale, pen);
                pen.setStrokeWidth(scale * 3f); pen.setColor(chosen ? WHITE : 0xFFB8BDC3);
                float middle = h / 2f;
                c.drawCircle(scale * 26f, middle, scale * 8f, pen);
                if (chosen) { pen.setStyle(Paint.Style.FILL); c.drawCircle(scale * 26f, middle, scale * 7f, pen); }
                if (hasFocus()) {
                    // focus corners: top-left and bottom-right
                    pen.setColor(RED); pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(scale * 3f);
                    c.drawLine(0, 0, scale * 12f, 0, pen); c.drawLine(0, 0, 0, scale * 12f, pen);
                    c.drawLine(w, h, w - scale * 12f, h, pen); c.drawLine(w, h, w, h - scale * 12f, pen);
                }
            }
        }
    }

    /**
     * Plain data holder for one movie, series or channel, filled from a host row or a saved
     * featured entry.
     */
    static class Item
    {
        boolean infoLoaded;
        String backdrop = "";
        /**
         * "0" makes items without a date sort last by recency.
         */
        String added = "0";
        String plot = "";
        String director = "";
        String cast = "";
        String kind;
        String name;
        String id;
        String art;
        String category;
        String categoryName;
        String rating;
        String year;

        /**
         * Used for saved featured entries; fields not restored remain null.
         */
        Item() {}

        Item(Object source, String kind) {
            this.kind = kind;
            // When no added date is given, last modified is used.
            added = str(source, "getAdded");
            if (added.isEmpty()) added = str(source, "getLast_modified");
            name = str(source, "getName");
            // Series rows carry their id in a different getter from movies and channels.
            id = str(source, kind.equals("series") ? "getSeries_id" : "getStream_id");
            art = str(source, "getStream_icon");
            category = str(source, "getCategory_id");
            categoryName = str(source, "getCategory_name");
            rating = str(source, "getRating");
            year = str(source, "getReleaseDate");
            if (year.isEmpty()) {
                // fall back to the last year that appears in the name
                Matcher matcher = Pattern.compile("(19[0-9]{2}|20[0-9]{2})").matcher(name);
                while (matcher.find()) year = matcher.group(1);
            }
        }
    }

    /**
     * Control bar, track panels and subtitle style drawn over the host movie or series player. It
     * drives the host player through reflection and refreshes from a 400 ms tick.
     */
    static class MoviePlayerScreen
    {
        FrameLayout root, bar, panel, opening;
        TextView name, elapsed, remaining, controlHint, notice, episodeLine, openingTitle, openingStatus, settingsHelp;
        Button trackDisclosure;
        LinearLayout trackChoices;
        LinearLayout settingsContent;
        ScrollView settingsScroll;
        Button[] buttons;
        SeekBar progress;
        /**
         * control is the focused button; the choices index the caption arrays in captionStyle;
         * resizeGeneration discards stale letterbox measurements.
         */
        int control = 0, sizeChoice = 1, bgChoice = 0, colorChoice = 0, heightChoice = 1, resizeChoice, resizeGeneration;
        /**
         * Subtitle size and bottom padding are fractions of the video view height.
         */
        float letterboxScale = 1f, subtitleSize = 0.0533f, subtitleBottom = .08f; int subtitleColor = WHITE, subtitleBg = 0, subtitleEdge = 2;
        /**
         * firstFrame stays false until a frame is rendered; keys, the bar and position saving wait
         * for it.
         */
        boolean settingsOpen, firstFrame; long lastPositionWrite;
        final List<View> options = new ArrayList<>();
        final List<LinearLayout> dropdownBodies = new ArrayList<>();
        final Map<LinearLayout, Button> dropdownHeaders = new HashMap<>();
        final Map<Button, int[]> trackButtons = new HashMap<>();
        /**
         * The player the listener is attached to, so a new player object gets a new listener.
         */
        Object listenedPlayer, frameListener;
        /**
         * Time when the bar hides; Long.MAX_VALUE while the seek bar is dragged.
         */
        long hideAt;
        final Activity a;
        final float s;
        final Runnable tick = new Runnable() { public void run() {
            // Stops when the activity goes away; onActivityDestroyed also removes it.
            if (a.isFinishing() || a.isDestroyed()) return;
            try {
                name.setText(playerHeading());
                if (episodeLine != null) episodeLine.setText(displayTitle());
                // Reattaches the listener if the host replaced its player, then hides the host's
                // own controls and name and disables its controller on each tick.
                attachFrameListener();
                ((View) get(a, "ly_control")).setVisibility(View.GONE);
                View old = (View) get(a, "txt_name");
                if (old != null) old.setVisibility(View.GONE);
                invoke(get(a, "playerView"), "setUseController", new Class<?>[]{boolean.class}, false);
                long pos = position(), dur = duration();
                // Saves the position at most every 5 seconds.
                if (SystemClock.elapsedRealtime() - lastPositionWrite > 5000) savePosition();
                elapsed.setText(clock(pos)); remaining.setText(dur > 0 ? "-" + clock(dur - pos) : "");
                // Progress is in ten-thousandths: 30 minutes into a 120-minute film gives 2500. A
                // bar held by touch is not moved.
                if (!progress.isPressed()) progress.setProgress(dur > 0 ? (int) (pos * 10000 / dur) : 0);
                buttons[0].invalidate();
                if (settingsOpen) updateTrackSelection();
                // The bar hides once its time passes unless the settings panel is open.
                if (!settingsOpen && SystemClock.elapsedRealtime() > hideAt) bar.setVisibility(View.GONE);
            } catch (Exception ignored) {}
            main.postDelayed(this, 400);
        }};
        /**
         * Series players have eight buttons, movie players six. The account scope check and theme
         * run first, as in the other screens.
         */
        MoviePlayerScreen(Activity a) { this.a = a; buttons = new Button[(a.getClass().getSimpleName().equals("SeriesPlayerActivity") || a.getClass().getSimpleName().equals("SeriesMobilePlayer")) ? 8 : 6]; String key = featuredKey(this.a); if (!key.equals(activePreferenceScope)) { profileChosen = false; activePreferenceScope = key; } applyTheme(this.a); s = Math.min(this.a.getResources().getDisplayMetrics().widthPixels / 960f, this.a.getResources().getDisplayMetrics().heightPixels / 540f); }
        /**
         * Series: the episode name, or series and season when empty. Movies: the intent name or
         * the movie name, with a four-digit year appended when not already in it.
         */
        String displayTitle() { if (isSeriesPlayer()) try { String n = String.valueOf(get(a, "name")); return n.isEmpty() || n.equals("null") ? get(a, "series_name") + " \u00b7 " + get(a, "season_name") : n; } catch (Exception e) { return "Episodio"; } String n = a.getIntent().getStringExtra("name"); if (n == null) n = ""; try { Object m = get(a, "currentMovie"); if (n.isEmpty()) n = str(m, "getName"); String y = str(m, "getReleaseDate"); if (y.length() >= 4) y = y.substring(0, 4); if (y.matches("[12][0-9]{3}") && !n.contains(y)) n = n + " (" + y + ")"; } catch (Exception ignored) {} return n; }
        Object player() throws Exception { return get(a, "player"); }
        /**
         * Methods are looked up on the Player interface, so any implementation class works.
         */
        Object playerCall(String method, Class<?>[] types, Object... args) throws Exception { return Class.forName("com.google.android.exoplayer2.Player").getMethod(method, types).invoke(player(), args); }
        long position() { try { return (Long) playerCall("getCurrentPosition", new Class<?>[0]); } catch (Exception e) { return 0; } }
        /**
         * Unknown durations, which are negative, read as 0.
         */
        long duration() { try { return Math.max(0L, (Long) playerCall("getDuration", new Class<?>[0])); } catch (Exception e) { return 0; } }
        /**
         * Sizes are in design units converted to pixels.
         */
        TextView textAt(String value, int size, int color) { TextView t = RokuSkin.text(a, value, 12, color); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * s); t.setIncludeFontPadding(false); return t; }
        void place(FrameLayout parent, View v, float x, float y, float w, float h) { parent.addView(v, RokuSkin.pos(x, y, w, h, s)); }
        void start() throws Exception { movieSubtitleOffsetMs = store(a).getInt("captionDelayMs", 0);
            // The caption style chosen in the panel or the settings pages is read back from its keys.
            SharedPreferences caption = store(a); sizeChoice = caption.getInt("captionSize", 1); bgChoice = caption.getInt("captionBackground", 0); colorChoice = caption.getInt("captionColor", 0); heightChoice = caption.getInt("captionHeight", 1);
            // Caption choices saved earlier are applied before the first frame.
            captionStyle();
            // The root stays black until the first frame so host views do not flash through.
            ViewGroup content = a.findViewById(android.R.id.content); root = new FrameLayout(a); content.addView(root, new ViewGroup.LayoutParams(-1, -1)); root.setFocusable(false); root.setBackgroundColor(Color.BLACK);
            // The bar covers the bottom 240 design units with a fade to black.
            bar = new FrameLayout(a); bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0x99000000, 0xEE000000})); place(root, bar, 0, 300, 960, 240);
            name = textAt(playerHeading(), 20, WHITE); place(bar, name, 48, isSeriesPlayer() ? 18 : 28, 850, 30); if (isSeriesPlayer()) { episodeLine = textAt(displayTitle(), 11, SOFT); place(bar, episodeLine, 48, 45, 850, 18); } elapsed = textAt("0:00", 11, WHITE); place(bar, elapsed, 48, 73, 36, 20); remaining = textAt("", 11, WHITE); remaining.setGravity(Gravity.RIGHT); place(bar, remaining, 846, 73, 78, 20);
            // Dragging holds the bar open; releasing seeks to the same fraction of the duration.
            progress = new SeekBar(a); progress.setMax(10000); progress.setProgressTintList(ColorStateList.valueOf(RED)); progress.setThumbTintList(ColorStateList.valueOf(RED)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF626568)); progress.setFocusable(true); progress.setContentDescription("Barra de reproducci\u00f3n"); place(bar, progress, 84, 66, 803, 28); progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar seekBar, int p, boolean u) {} public void onStartTrackingTouch(SeekBar seekBar) { hideAt = Long.MAX_VALUE; } public void onStopTrackingTouch(SeekBar seekBar) { try { playerCall("seekTo", new Class<?>[]{long.class}, duration() * seekBar.getProgress() / 10000L); } catch (Exception ignored) {} show(); } });
            // On series players, button 3 draws icon 6 (next episode), button 4 draws icon 7
            // (episodes), and buttons 5 to 7 draw icons 3 to 5.
            String[] labels = isSeriesPlayer() ? new String[]{"Pausar / reproducir", "Retroceder", "Avanzar", "Siguiente episodio", "Cap\u00edtulos", "Audio", "Subt\u00edtulos", "Tama\u00f1o"} : new String[]{"Pausar / reproducir", "Retroceder", "Avanzar", "Audio", "Subt\u00edtulos", "Tama\u00f1o"};
            // series players insert the episode controls (6, 7) after the seek buttons
            for (int i = 0; i < buttons.length; i++) { int ri = isSeriesPlayer() && i == 3 ? 6 : isSeriesPlayer() && i == 4 ? 7 : isSeriesPlayer() && i >= 5 ? i - 2 : i; buttons[i] = new MovieControl(a, ri); buttons[i].setContentDescription(labels[i]); int index = i; buttons[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { control = index; buttons[index].requestFocus(); perform(index); } }); buttons[i].setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { if (f) { control = index; if (controlHint != null) controlHint.setText(controlLabel(index)); hideAt = SystemClock.elapsedRealtime() + 7000; } v.invalidate(); } }); place(bar, buttons[i], 48 + i * 64, 109, 50, 50); }
            controlHint = textAt("", 11, WHITE); place(bar, controlHint, 36, 170, 850, 18);
            notice = textAt("", 12, WHITE); notice.setGravity(Gravity.CENTER); place(root, notice, 240, 8, 480, 24); TextView keys = textAt("Arriba barra \u00b7 Izquierda y derecha saltan " + (seekStep(a) / 1000) + " s \u00b7 Abajo controles \u00b7 Atr\u00e1s cierra", 10, WHITE); place(bar, keys, 36, 193, 870, 18);
            // The opening cover shows the title until the first frame. Afterwards the window
            // callback is wrapped: a key handled here returns TRUE, and any other call goes to the
            // original callback with its own exception rethrown.
            opening = new FrameLayout(a); opening.setBackgroundColor(0xFF111719); place(root, opening, 0, 0, 960, 540); openingTitle = textAt(displayTitle(), 30, WHITE); openingTitle.setMaxLines(2); openingTitle.setEllipsize(TextUtils.TruncateAt.END); place(opening, openingTitle, 30, 205, 890, 80); openingStatus = textAt("Abriendo\u2026", 12, WHITE); place(opening, openingStatus, 30, 292, 890, 26); attachFrameListener();
            // wrap the window callback so key events reach the skin before the activity
            Window.Callback original = a.getWindow().getCallback(); a.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class}, new InvocationHandler() { public Object invoke(Object proxy, Method method, Object[] args) throws Throwable { if (method.getName().equals("dispatchKeyEvent") && args != null && args[0] instanceof KeyEvent && key((KeyEvent) args[0])) return Boolean.TRUE; try { return method.invoke(original, args); } catch (InvocationTargetException e) { throw e.getCause(); } } })); MobileSkin.player(this); show(); main.post(tick); }

        void applyCaptionLanguage() {
            String preferred = store(a).getString("captionLanguage", "");
            // An empty preference keeps the host's subtitle choice.
            if (preferred.isEmpty()) return;
            try {
                Object selector = get(a, "trackSelector");
                Object builder = call(selector, "buildUponParameters");
                invoke(builder, "setPreferredTextLanguage", new Class<?>[]{String.class}, preferred);
                Object parameters = call(builder, "build");
                Class<?> params = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters");
                invoke(selector, "setParameters", new Class<?>[]{params}, parameters);
                set(a, "trackSelectionParameters", parameters);
            } catch (Exception e) { Log.w("ATV-MoviePlayer", "Preferred subtitle language unavailable"); }
        }

        /**
         * Moves the movie to the front of this profile's recent list and keeps 30 entries: [b, a,
         * c] watching a gives [a, b, c]. Series use their own list.
         */
        void recordViewed() { if (isSeriesPlayer()) { SeriesPlayback.recordViewed(a); return; } try { String id = str(get(a, "currentMovie"), "getStream_id"); String c = store(a).getString("profile", "principal"); JSONArray old = new JSONArray(store(a).getString("recent-" + c, "[]")); JSONArray next = new JSONArray(); next.put(id); for (int i = 0; i < old.length() && next.length() < 30; i++) if (!id.equals(old.getString(i))) next.put(old.getString(i)); store(a).edit().putString("recent-" + c, next.toString()).apply(); } catch (Exception ignored) {} }

        /**
         * Saves only after the first frame. Within 10 s of the end it saves 0 so the next start is
         * from the beginning: duration 5,400,000 and position 5,395,000 save 0.
         */
        void savePosition() { if (!firstFrame) return; try { String id = str(get(a, "currentMovie"), "getStream_id"); long d = duration(), p = position(); if (d <= 0 && p == 0) return; long saved = d > 0 && d - p < 10000 ? 0 : p; store(a).edit().putLong(positionKey(a, id), saved).apply(); lastPositionWrite = SystemClock.elapsedRealtime(); } catch (Exception ignored) {} }

        /**
         * A proxy implements the listener. It answers hashCode, equals and toString itself so the
         * player can add and remove it, and on the first rendered frame it hides the cover,
         * records the view and applies styles.
         */
        void attachFrameListener() { try { Object p = player(); if (p == null || p == listenedPlayer) return; detachListener(); Class<?> listener = Class.forName("com.google.android.exoplayer2.Player$Listener"); frameListener = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, new InvocationHandler() { public Object invoke(Object proxy, Method m, Object[] args) { String n = m.getName(); if (n.equals("hashCode")) return System.identityHashCode(proxy); if (n.equals("equals")) return proxy == args[0]; if (n.equals("toString")) return "ATV first frame listener"; if (n.equals("onRenderedFirstFrame")) { if (!firstFrame) applyCaptionLanguage(); firstFrame = true; recordViewed(); applySubtitleStyle(); applyVideoSize(); opening.setVisibility(View.GONE); root.setBackgroundColor(0); show(); Log.i("ATV-MoviePlayer", "First frame: opening hidden"); } else if (n.equals("onPlayerError")) { openingStatus.setText("No se pudo abrir el video. Pulsa Atr\u00e1s para volver."); } return null; } }); Class.forName("com.google.android.exoplayer2.Player").getMethod("addListener", listener).invoke(p, frameListener); listenedPlayer = p; } catch (Exception e) { Log.w("ATV-MoviePlayer", "First frame listener", e); } }

        /**
         * References are cleared even when removal fails.
         */
        void detachListener() { if (listenedPlayer != null && frameListener != null) try { Class.forName("com.google.android.exoplayer2.Player").getMethod("removeListener", Class.forName("com.google.android.exoplayer2.Player$Listener")).invoke(listenedPlayer, frameListener); } catch (Exception ignored) {} listenedPlayer = frameListener = null; }

        /**
         * The bar appears only after the first frame and hides after 6.5 s.
         */
        void show() { MobileExperience.onPlayerShown(this); bar.setVisibility(firstFrame ? View.VISIBLE : View.GONE); hideAt = SystemClock.elapsedRealtime() + 6500; }
        boolean isSeriesPlayer() { return a.getClass().getSimpleName().equals("SeriesPlayerActivity") || a.getClass().getSimpleName().equals("SeriesMobilePlayer"); }

        
        String playerHeading(){
            // Series show the series name; the episode line shows the episode.
            if(isSeriesPlayer())try{return String.valueOf(get(a,"series_name"));}catch(Exception ignored){}return displayTitle();}

        /**
         * Series buttons 3 and 4 run next episode and the episode list; later indices shift by 2
         * onto the movie mapping, so series button 7 resizes.
         */
        void perform(int index){show();if(isSeriesPlayer()){if(index==3){nextEpisode();return;}if(index==4){chapters();return;}if(index>=5)index-=2;}if(index==0)toggle();else if(index==1)seek(-seekStep(a));else if(index==2)seek(seekStep(a));else if(index==3)settings(1);else if(index==4)settings(3);else resize();}
        /**
         * Past the last episode only a message is shown.
         */
        void nextEpisode(){try{List<?>episodes=(List<?>)get(a,"episodeModels");int position=(Integer)get(a,"episode_position")+1;if(position>=episodes.size()){toast(a,"Este es el último capítulo de la temporada");return;}selectEpisode(position);}catch(Exception e){toast(a,"No se pudo abrir el siguiente capítulo");}}

        void selectEpisode(int position){
            // Plays through the host's private click handler, then resets the first-frame state
            // and shows the cover again.
            try{List<?>episodes=(List<?>)get(a,"episodeModels");int current=(Integer)get(a,"episode_position");if(position==current)return;Method m=a.getClass().getDeclaredMethod("lambda$onCreate$0",Class.forName("com.flextv.livestore.models.EpisodeModel"),Integer.class,Boolean.class);m.setAccessible(true);m.invoke(a,episodes.get(position),position,true);firstFrame=false;openingTitle.setText(displayTitle());openingStatus.setText("Abriendo…");opening.setVisibility(View.VISIBLE);root.setBackgroundColor(Color.BLACK);bar.setVisibility(View.GONE);attachFrameListener();Log.i("ATV-Chapters","Selected episode="+position);
            }catch(Exception e){toast(a,"No se pudo abrir el capítulo");Log.w("ATV-Chapters","Episode selection",e);}}
        void chapters(){SeriesPlayback.chapters(this);}    
        
        void toggle(){
            // Flips play-when-ready; before the player exists a message is shown.
            try{boolean playing=Boolean.TRUE.equals(playerCall("getPlayWhenReady",new Class<?>[0]));
                playerCall("setPlayWhenReady",new Class<?>[]{boolean.class},!playing);buttons[0].invalidate();
            }catch(Exception e){toast(a,"El reproductor aún no está listo");}
        }        
        
        void seek(long delta){
            // Clamps the target to 0 and, when known, to the duration.
            try{long duration=duration();long p=Math.max(0,position()+delta);if(duration>0)p=Math.min(duration,p);playerCall("seekTo",new Class<?>[]{long.class},p);show();}catch(Exception ignored){}
        }        
        
        String clock(long ms){
            // 3,725,000 ms shows "1:02:05" and 65,000 ms shows "1:05"; negative times show "0:00".
            long seconds=Math.max(0,ms)/1000;return seconds>=3600?String.format(Locale.ROOT,"%d:%02d:%02d",seconds/3600,(seconds/60)%60,seconds%60):String.format(Locale.ROOT,"%d:%02d",seconds/60,seconds%60);
        }        
        
        void heading(LinearLayout l,String text){TextView t=textAt(text,11,WHITE);t.setPadding(0,(int)(11*s),0,(int)(7*s));l.addView(t);}        
        
        Button option(String text,boolean selected,Runnable action){
            // Every option goes into options, which settings() clears when the panel is rebuilt.
            Button b=new TrackChoice(a);b.setText(text);b.setTextColor(WHITE);b.setTypeface(type(a));b.setAllCaps(false);b.setFocusable(true);b.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){action.run();}});b.setTextSize(TypedValue.COMPLEX_UNIT_PX,10f*s);b.setPadding((int)(6*s),0,(int)(6*s),0);StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},shape(RED,WHITE,1000*s));d.addState(new int[]{android.R.attr.state_selected},shape(0xFF44201C,RED,1000*s));d.addState(new int[]{},shape(0xFF20272B,0xFF515A60,1000*s));b.setSelected(selected);b.setBackground(d);options.add(b);return b;
            }
        void choices(LinearLayout panel,String[] labels,int selected,IntConsumer apply){
            LinearLayout row=new LinearLayout(a);for(int i=0;i<labels.length;i++){int choice=i;Button b=option(labels[i],i==selected,new Runnable(){@Override public void run(){apply.accept(choice);for(int j=0;j<row.getChildCount();j++)row.getChildAt(j).setSelected(j==choice);applySubtitleStyle();}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,(int)(29*s),1);lp.rightMargin=(int)(3*s);row.addView(b,lp);}panel.addView(row);
            }
        void trackOptions(LinearLayout panel,int type){
            // Before the player maps tracks, a note is shown instead.
            try{Object selector=get(a,"trackSelector");Object mapped=call(selector,"getCurrentMappedTrackInfo");if(mapped==null){panel.addView(textAt("Las pistas aparecerán al iniciar el video",10,WHITE));return;}
                int renderers=(Integer)call(mapped,"getRendererCount");int count=0;
                // Only renderers of the requested type are listed: 1 audio, 3 text.
                for(int r=0;r<renderers;r++){if(((Integer)invoke(mapped,"getRendererType",new Class<?>[]{int.class},r))!=type)continue;Object groups=invoke(mapped,"getTrackGroups",new Class<?>[]{int.class},r);int length=groups.getClass().getField("length").getInt(groups);
                    // Text renderers get a "Ninguno" option that disables subtitles.
                    if(type==3){int rr=r;Button none=option("Ninguno",false,new Runnable(){@Override public void run(){selectTrack(selector,groups,rr,-1,-1);}});none.setTag("Ninguno\t");trackButtons.put(none,new int[]{r,-1,-1});panel.addView(none,new LinearLayout.LayoutParams(-1,(int)(28*s)));}
                    for(int g=0;g<length;g++){Object group=invoke(groups,"get",new Class<?>[]{int.class},g);int tracks=group.getClass().getField("length").getInt(group);
                        for(int t=0;t<tracks;t++){Object format=invoke(group,"getFormat",new Class<?>[]{int.class},t);String lang=String.valueOf(format.getClass().getField("language").get(format));String baseLabel=String.valueOf(format.getClass().getField("label").get(format));if(baseLabel.equals("null")||baseLabel.isEmpty())baseLabel=lang.equals("null")||lang.equals("und")?"Pista "+(count+1):new Locale(lang).getDisplayLanguage(new Locale("es"));if(!lang.equals("null")&&!lang.equals("und")&&!lang.isEmpty()){String spanish=new Locale(lang).getDisplayLanguage(new Locale("es"));if(!spanish.isEmpty())baseLabel=Character.toUpperCase(spanish.charAt(0))+spanish.substring(1);}
                            // 2 = forced selection flag, 0x440 = caption | describes-music-and-sound role flags
                            final String label=type==1?baseLabel+"\t"+(format.getClass().getField("channelCount").getInt(format)==1?"Mono":format.getClass().getField("channelCount").getInt(format)==2?"Estéreo":format.getClass().getField("channelCount").getInt(format)>2?format.getClass().getField("channelCount").getInt(format)+" canales":""):baseLabel+((format.getClass().getField("selectionFlags").getInt(format)&2)!=0?" · Forzados":"")+((format.getClass().getField("roleFlags").getInt(format)&0x440)!=0?" · SDH":"");
                            // Button tags keep the plain label so the check mark can be added and
                            // removed; trackButtons records renderer, group and track.
                            int gg=g,tt=t,rr=r;String buttonLabel=type==3?label+"\t":label;Button button=option(buttonLabel,false,new Runnable(){@Override public void run(){selectTrack(selector,groups,rr,gg,tt);}});button.setTag(buttonLabel);trackButtons.put(button,new int[]{r,gg,tt});panel.addView(button,new LinearLayout.LayoutParams(-1,(int)(28*s)));count++;}}}
                // Nothing listed shows a note instead.
                if(count==0)panel.addView(textAt(type==1?"Este título no trae pistas de audio":"Este título no trae subtítulos",10,WHITE));
            }catch(Exception e){panel.addView(textAt("No se pudieron consultar las pistas",10,WHITE));Log.w("ATV-MoviePlayer","Track list",e);}}

        void selectTrack(Object selector,Object groups,int renderer,int group,int track){
            // A negative group disables the type and renderer; otherwise previous overrides are
            // cleared and one override selects the chosen track, and the parameters are also
            // written into the host's own field.
            try{Object builder=call(selector,"buildUponParameters");int type=(Integer)invoke(call(selector,"getCurrentMappedTrackInfo"),"getRendererType",new Class<?>[]{int.class},renderer);invoke(builder,"setTrackTypeDisabled",new Class<?>[]{int.class,boolean.class},type,group<0);invoke(builder,"setRendererDisabled",new Class<?>[]{int.class,boolean.class},renderer,group<0);invoke(builder,"clearSelectionOverrides",new Class<?>[]{int.class},renderer);if(group>=0){Class<?>groupClass=Class.forName("com.google.android.exoplayer2.trackselection.DefaultTrackSelector$SelectionOverride");Object override=groupClass.getConstructor(int.class,int[].class).newInstance(group,new int[]{track});Class<?>trackGroups=Class.forName("com.google.android.exoplayer2.source.TrackGroupArray");invoke(builder,"setSelectionOverride",new Class<?>[]{int.class,trackGroups,groupClass},renderer,groups,override);}Object parameters=call(builder,"build");invoke(selector,"setParameters",new Class<?>[]{Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters")},parameters);set(a,"trackSelectionParameters",parameters);Log.i("ATV-MoviePlayer","Track renderer="+renderer+" group="+group+" track="+track);collapseDropdowns();if(trackDisclosure!=null)trackDisclosure.requestFocus();notice.setText(group<0?"Subtítulos desactivados":"Pista seleccionada");main.postDelayed(new Runnable(){@Override public void run(){notice.setText("");}},1800);
            }catch(Exception e){toast(a,"No se pudo cambiar la pista");Log.e("ATV-MoviePlayer","Track selection",e);}
        }
        /**
         * Labels follow the button order, so series labels include the two episode buttons.
         */
        String controlLabel(int i){String[]sizes={"Ajustar","Llenar","Zoom"};String size="Tamaño · "+sizes[resizeChoice];return(isSeriesPlayer()?new String[]{"Pausar / reproducir","Retroceder "+(seekStep(a)/1000)+" s","Avanzar "+(seekStep(a)/1000)+" s","Siguiente episodio","Capítulos","Audio","Subtítulos",size}:new String[]{"Pausar / reproducir","Retroceder "+(seekStep(a)/1000)+" s","Avanzar "+(seekStep(a)/1000)+" s","Audio","Subtítulos",size})[i];}        
        
        void resize(){
            // Cycles fit, fill and zoom.
            resizeChoice=(resizeChoice+1)%3;applyVideoSize();controlHint.setText(controlLabel(buttons.length-1));notice.setText(controlLabel(buttons.length-1));main.postDelayed(new Runnable(){@Override public void run(){notice.setText("");}},1800);
        }
        
        
        void applyVideoSize(){
            // Resets the host's aspect frame to fill the view before the resize mode is applied.
            try{View playerView=(View)get(a,"playerView");View surfaceFrame=a.findViewById(id(a,"video_surface_frame"));
                if(surfaceFrame!=null){invoke(surfaceFrame,"setAspectRatio",new Class<?>[]{float.class},0f);invoke(surfaceFrame,"setResizeMode",new Class<?>[]{int.class},3);ViewGroup.LayoutParams lp=surfaceFrame.getLayoutParams();lp.width=ViewGroup.LayoutParams.MATCH_PARENT;lp.height=ViewGroup.LayoutParams.MATCH_PARENT;surfaceFrame.setLayoutParams(lp);}
                // resize modes: fit, fill, zoom
                invoke(playerView,"setResizeMode",new Class<?>[]{int.class},new int[]{0,3,4}[resizeChoice]);
                // Zoom scales horizontally by at least 1.18 and fill scales vertically by the
                // measured letterbox factor.
                Object video=call(playerView,"getVideoSurfaceView");if(video instanceof View){View view=(View)video;float horizontal=resizeChoice==2?Math.max(1.18f,letterboxScale):1f;
                    // Each resize increments the generation, so an older measurement that finishes
                    // late is ignored.
                    view.setScaleX(horizontal);view.setScaleY(resizeChoice==1?letterboxScale:horizontal);if(resizeChoice!=0)measureLetterbox(view,resizeChoice,++resizeGeneration);else resizeGeneration++;}
                // Logs the resulting sizes 200 ms later for diagnosis.
                playerView.requestLayout();playerView.invalidate();final int chosen=resizeChoice;
                main.postDelayed(new Runnable(){@Override public void run(){
                try{View video=(View)call(playerView,"getVideoSurfaceView");Log.i("ATV-VideoSize","choice="+chosen+" mode="+call(playerView,"getResizeMode")+" viewport="+playerView.getWidth()+"x"+playerView.getHeight()+" surface="+video.getWidth()+"x"+video.getHeight()+" scale="+video.getScaleX()+","+video.getScaleY());}catch(Exception ignored){}}},200);
            }catch(Exception e){toast(a,"No se pudo cambiar el tamaño");Log.e("ATV-VideoSize","Resize",e);}
        }
        /*samples the surface and counts near-black rows at top and bottom to estimate letterbox bars*/
        void measureLetterbox(final View video,final int choice,final int generation){if(Build.VERSION.SDK_INT<24||!(video instanceof SurfaceView))return;final Bitmap bitmap=Bitmap.createBitmap(192,108,Bitmap.Config.ARGB_8888);try{PixelCopy.request((SurfaceView)video,bitmap,new PixelCopy.OnPixelCopyFinishedListener(){@Override public void onPixelCopyFinished(int result){try{if(result!=PixelCopy.SUCCESS||generation!=resizeGeneration||choice!=resizeChoice||a.isFinishing())return;int top=0,bottom=0;for(int y=0;y<40&&darkRow(bitmap,y);y++)top++;for(int y=107;y>67&&darkRow(bitmap,y);y--)bottom++;letterboxScale=top>=3&&bottom>=3&&Math.abs(top-bottom)<=5&&top+bottom<=42?108f/(108-top-bottom):1f;float scale=choice==2?Math.max(1.18f,letterboxScale):1f;video.setScaleX(scale);video.setScaleY(choice==1?letterboxScale:scale);Log.i("ATV-VideoSize","content bars="+top+","+bottom+" choice="+choice+" appliedScale="+video.getScaleX()+","+video.getScaleY());}finally{bitmap.recycle();}}},main);}catch(Exception ignored){bitmap.recycle();}}
        /**
         * Counts near-black pixels in columns 19 to 172 (154 pixels) and calls the row dark at 148
         * or more. From the 192x108 copy in measureLetterbox, bars of 14 rows at top and bottom
         * give 108/80 = 1.35; fewer than 3 rows, a difference over 5 or a total over 42 give 1.
         */
        boolean darkRow(Bitmap bitmap,int y){int dark=0;for(int x=19;x<173;x++){int color=bitmap.getPixel(x,y);if(Color.red(color)<22&&Color.green(color)<22&&Color.blue(color)<22)dark++;}return dark>=148;}
	
        LinearLayout dropdown(LinearLayout panel,String name){
            // Opening one dropdown closes the others; its first option gets focus and the panel is
            // resized to the new content.
            final LinearLayout body=new LinearLayout(a);body.setOrientation(LinearLayout.VERTICAL);body.setVisibility(View.GONE);Button header=option(name+"  ▾",false,new Runnable(){@Override public void run(){boolean opening=body.getVisibility()!=View.VISIBLE;collapseDropdowns();if(opening){body.setVisibility(View.VISIBLE);headerState(body,true);if(body.getChildCount()>0&&body.getChildAt(0).isFocusable())body.getChildAt(0).requestFocus();}resizeSettingsPanel();}});header.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,(int)(35*s));hp.bottomMargin=(int)(5*s);panel.addView(header,hp);panel.addView(body,new LinearLayout.LayoutParams(-1,-2));dropdownBodies.add(body);dropdownHeaders.put(body,header);return body;
            }
        /**
         * Replaces the arrow at the end of the header text.
         */
        void headerState(LinearLayout body,boolean open){Button h=dropdownHeaders.get(body);if(h!=null){String text=h.getText().toString().replaceAll("[▾▴]$","").trim();h.setText(text+"  "+(open?"▴":"▾"));}}

        boolean collapseDropdowns() {
            // Returns true when any dropdown was open; Back uses that to close a dropdown before
            // the panel.
            boolean changed = false;
            for (LinearLayout body : dropdownBodies) {
                if (body.getVisibility() == View.VISIBLE) {
                    body.setVisibility(View.GONE);
                    headerState(body, false);
                    Button header = dropdownHeaders.get(body);
                    if (header != null) header.requestFocus();
                    changed = true;
                }
            }
            if (changed) resizeSettingsPanel();
            return changed;
        }

        /**
         * Rebuilds the panel for audio (section 1) or subtitles (section 3).
         */
        void settings(final int section) {
            settingsOpen = true;
            boolean subtitles = section == 3;
            // Old options and track maps are cleared with the old panel.
            bar.setVisibility(View.GONE); options.clear();
            trackButtons.clear(); dropdownBodies.clear(); dropdownHeaders.clear();
            if (panel != null) root.removeView(panel);

            panel = new FrameLayout(a);
            panel.setBackground(shape(0xf2080a0d, 0xff343b43, 10 * s));
            panel.setElevation(16 * s);
            root.setBackgroundColor(0x33000000);
            place(root, panel, 315, 175, 330, 190);

            settingsScroll = new ScrollView(a);
            settingsScroll.setVerticalScrollBarEnabled(false);
            place(panel, settingsScroll, 14, 14, 302, 145);
            LinearLayout content = new LinearLayout(a);
            settingsContent = content;
            content.setOrientation(LinearLayout.VERTICAL);
            settingsScroll.addView(content);

            TextView title = textAt(subtitles ? "SUBTÍTULOS" : "AUDIO", 13, RED);
            title.setLetterSpacing(.12f);
            content.addView(title);
            title.setPadding(0, 0, 0, (int)(12 * s));
            trackChoices = dropdown(content, subtitles ? "Pista de subtítulos" : "Pista de audio");
            trackDisclosure = dropdownHeaders.get(trackChoices);
            trackOptions(trackChoices, section);
            if (subtitles) {
                // Each value is an index into its labels, so every lookup array must be the same
                // length as the labels. The choice is stored right away and reread from the same
                // keys when a player starts.
                settingDropdown(content, "Tamaño", new String[]{"Pequeños","Normales","Grandes","Enormes"}, sizeChoice, value -> {
                    // Saved right away, so the choice also applies the next time a player starts.
                    sizeChoice = value; store(a).edit().putInt("captionSize", value).apply();
                    captionStyle();
                });
                settingDropdown(content, "Fondo", new String[]{"Sombra","Caja","Limpio"}, bgChoice, value -> {
                    bgChoice = value; store(a).edit().putInt("captionBackground", value).apply();
                    captionStyle();
                });
                settingDropdown(content, "Color", new String[]{"Blanco","Amarillo","Lima","Cian"}, colorChoice, value -> {
                    colorChoice = value; store(a).edit().putInt("captionColor", value).apply();
                    captionStyle();
                });
                settingDropdown(content, "Altura", new String[]{"Bajo","Normal","Alto","Muy alto"}, heightChoice, value -> {
                    heightChoice = value; store(a).edit().putInt("captionHeight", value).apply();
                    captionStyle();
                });
            }
            // The help line is positioned again when the panel height changes.
            settingsHelp = textAt("OK despliega · Atrás vuelve", 10, SOFT);
            place(panel, settingsHelp, 14, 166, 302, 18);
            notice.bringToFront();
            updateTrackSelection();
            trackDisclosure.requestFocus();
            resizeSettingsPanel();
        }

        /** The subtitle style of the four caption choices, when a player starts and on each change in the panel. */
        void captionStyle() {
            // sizeChoice 2 gives 0.065 of the view height. Background 1 is a semi-opaque box, and
            // background 0 uses edge type 2, a drop shadow.
            subtitleSize = new float[]{.04f, .0533f, .065f, .08f}[sizeChoice];
            subtitleBg = bgChoice == 1 ? 0xcc000000 : Color.TRANSPARENT; subtitleEdge = bgChoice == 0 ? 2 : 0;
            subtitleColor = new int[]{WHITE, 0xffffff00, 0xffbfff00, 0xff00ffff}[colorChoice];
            subtitleBottom = new float[]{.03f, .08f, .16f, .24f}[heightChoice];
        }

        void resizeSettingsPanel() {
            if (MobileSkin.settingsPanel(this)) return;
            if (panel == null || settingsContent == null || settingsScroll == null || settingsHelp == null) return;
            // Measures the content at the panel width with unlimited height.
            int contentWidth = (int) (302 * s);
            settingsContent.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Panel height is content height plus 54, capped at 390: 200 units of content gives
            // 254, centred at (540 - 254) / 2 = 143.
            float panelHeight = Math.min(390f, (settingsContent.getMeasuredHeight() / s) + 54f);
            panel.setLayoutParams(pos(315, (540f - panelHeight) / 2f, 330, panelHeight, s));
            settingsScroll.setLayoutParams(pos(14, 14, 302, panelHeight - 54f, s));
            settingsHelp.setLayoutParams(pos(14, panelHeight - 30f, 302, 18, s));
            panel.requestLayout();
        }

        void settingDropdown(LinearLayout parent, final String name, final String[] values, final int current, final IntConsumer action) {
            // The header shows the current value, for example "Tamaño · Normales".
            LinearLayout body = dropdown(parent, name + " · " + values[current]);
            final Button header = dropdownHeaders.get(body);
            for (int i = 0; i < values.length; i++) {
                final int value = i;
                final Button row = option(values[i], i == current, new Runnable() { public void run() {
                    action.accept(value);
                    // Only the chosen row stays selected.
                    for (int item = 0; item < body.getChildCount(); item++) body.getChildAt(item).setSelected(item == value);
                    header.setText(name + " · " + values[value] + "  ▾");
                    // After choosing, dropdowns close, the style is applied and focus returns to
                    // the header.
                    collapseDropdowns(); applySubtitleStyle(); header.requestFocus();
                }});
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, (int)(30 * s));
                layout.bottomMargin = (int)(3 * s); body.addView(row, layout);
            }
        }

        void updateTrackSelection() {
            try {
                Object selector = get(a, "trackSelector");
                Object parameters = call(selector, "getParameters");
                Object tracks = call(selector, "getCurrentMappedTrackInfo");
                Object selections = Class.forName("com.google.android.exoplayer2.ExoPlayer")
                        .getMethod("getCurrentTrackSelections").invoke(player());
                Class<?> groupType = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelection");
                Class<?> fixed = Class.forName("com.google.android.exoplayer2.trackselection.ExoTrackSelection");
                for (Map.Entry<Button, int[]> item : trackButtons.entrySet()) {
                    /* data: renderizador, grupo y pista; un grupo negativo es la opción sin pista. */
                    int[] data = item.getValue();
                    // The "none" button is current when its renderer is disabled or has no
                    // selection; a track button when its group and index match the selection.
                    boolean disabled = Boolean.TRUE.equals(invoke(parameters, "getRendererDisabled", new Class[]{int.class}, data[0]));
                    Object selection = invoke(selections, "get", new Class[]{int.class}, data[0]);
                    boolean current;
                    if (data[1] < 0) {
                        current = disabled || selection == null;
                    } else if (disabled || selection == null || tracks == null) {
                        current = false;
                    } else {
                        Object groups = invoke(tracks, "getTrackGroups", new Class[]{int.class}, data[0]);
                        Object selected = invoke(groups, "get", new Class[]{int.class}, data[1]);
                        Object selectedGroup = groupType.getMethod("getTrackGroup").invoke(selection);
                        int index = (Integer) fixed.getMethod("getSelectedIndexInTrackGroup").invoke(selection);
                        current = selected.equals(selectedGroup) && index == data[2];
                    }
                    // The current button's label is also written into the track header.
                    if (current && trackDisclosure != null) {
                        boolean open = trackChoices != null && trackChoices.getVisibility() == View.VISIBLE;
                        String prefix = String.valueOf(item.getKey().getTag()).startsWith("Ninguno") ? "Pista · " : "Idioma · ";
                        trackDisclosure.setText(prefix + String.valueOf(item.getKey().getTag()).replace("\t", " · ") + "  " + (open ? "▴" : "▾"));
                    }
                    item.getKey().setSelected(current);
                    // A check mark is appended to the current option.
                    item.getKey().setText(item.getKey().getTag() + (current ? "   ✓" : ""));
                }
            } catch (Exception e) { Log.w("ATV-MoviePlayer", "Current track", e); }
        }

        void applySubtitleStyle() {
            try {
                Object view = call(get(a, "playerView"), "getSubtitleView");
                if (view == null) return;
                Class<?> style = Class.forName("com.google.android.exoplayer2.ui.CaptionStyleCompat");
                Object caption = style.getConstructor(int.class, int.class, int.class, int.class, int.class, Typeface.class)
                        .newInstance(subtitleColor, subtitleBg, Color.TRANSPARENT, subtitleEdge, Color.BLACK, type(a));
                invoke(view, "setStyle", new Class[]{style}, caption);
                // Embedded styles are ignored so the chosen colours and sizes apply.
                invoke(view, "setApplyEmbeddedStyles", new Class[]{boolean.class}, false);
                invoke(view, "setFractionalTextSize", new Class[]{float.class}, subtitleSize);
                invoke(view, "setBottomPaddingFraction", new Class[]{float.class}, subtitleBottom);
                Object plain = get(a, "subtitleView");
                // A plain TextView used by the host for subtitles gets the same colour and
                // background, sized 540*s times the fraction.
                if (plain instanceof TextView) {
                    TextView label = (TextView) plain;
                    label.setTextColor(subtitleColor); label.setBackgroundColor(subtitleBg);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize * 540 * s);
                    label.setTranslationY(-subtitleBottom * 300 * s);
                }
            } catch (Exception e) { Log.w("ATV-MoviePlayer", "Subtitle style", e); }
        }

        boolean key(KeyEvent event) {
            // The mobile experience may consume Back first.
            if (MobileExperience.playerBack(this, event)) return true;
            int code = event.getKeyCode();
            /* Hasta el primer cuadro solo Atrás actúa; la cruceta y OK se consumen. */
            if (!firstFrame) {
                // Back closes the player on the up event; other d-pad keys are swallowed until the
                // first frame.
                if (code == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) a.finish();
                    return true;
                }
                return code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER
                        || code == KeyEvent.KEYCODE_ENTER;
            }
            // Back first closes a dropdown, then the panel, then the bar, and only then the
            // player.
            if (code == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (settingsOpen) {
                        if (collapseDropdowns()) return true;
                        settingsOpen=false; panel.setVisibility(View.GONE);
                        root.setBackgroundColor(Color.TRANSPARENT); notice.setText("");
                        show(); buttons[control].requestFocus();
                    }
                    else if (bar.getVisibility()==View.VISIBLE) bar.setVisibility(View.GONE);
                    else a.finish();
                }
                return true;
            }
            if (code != KeyEvent.KEYCODE_DPAD_RIGHT && code != KeyEvent.KEYCODE_DPAD_LEFT
                    && code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_UP
                    && code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) return false;
            // Only down events act; up events are consumed.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

            if (settingsOpen) {
                View focused = a.getCurrentFocus();
                // OK clicks the focused option in the panel.
                if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                    if (focused != null) focused.performClick();
                    return true;
                }
                if (focused != null) {
                    /* Mueve el foco nativo solo dentro del panel y lo desplaza a la vista. */
                    int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                            : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                            : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                    // Focus moves only to views inside the panel.
                    View next = focused.focusSearch(direction);
                    if (next != null && inside(next, panel)) {
                        next.requestFocus();
                        Rect rect = new Rect(); next.getDrawingRect(rect);
                        next.requestRectangleOnScreen(rect, false);
                    }
                }
                return true;
            }

            if (progress.hasFocus()) {
                // On the seek bar, Left and Right seek by the seek step.
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    seek(code == KeyEvent.KEYCODE_DPAD_LEFT ? -seekStep(a) : seekStep(a));
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) { show(); buttons[control].requestFocus(); }
                else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                    toggle(); show();
                }
                return true;
            }

            // Left and Right move between buttons only while the bar is visible; otherwise they
            // seek.
            boolean onButtons = false; for (Button b : buttons) if (b.hasFocus()) onButtons = true;
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) { show(); buttons[control].requestFocus(); }
            else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                show(); progress.requestFocus();
                controlHint.setText("Barra · Izquierda y derecha retroceden o adelantan");
            }
            else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (onButtons && bar.getVisibility()==View.VISIBLE) perform(control); else { toggle(); show(); } }
            else if (onButtons && bar.getVisibility()==View.VISIBLE) {
                control = Math.max(0, Math.min(buttons.length - 1, control + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
                buttons[control].requestFocus();
            } else seek(code == KeyEvent.KEYCODE_DPAD_LEFT ? -seekStep(a) : seekStep(a));
            return true;
        }

        /**
         * Round control drawn on canvas; icon selects the symbol: 0 play/pause, 1 and 2 seek, 3
         * audio, 4 subtitles, 5 size, 6 next, 7 episodes.
         */
        class MovieControl extends Button {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            final int icon;
            MovieControl(Context context, int icon) {
                super(context); this.icon = icon; setFocusable(true); touchFocus(this); setBackgroundColor(Color.TRANSPARENT);
                setPadding(0,0,0,0);
            }
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                // Focus fills the circle with the accent.
                paint.setStyle(Paint.Style.FILL); paint.setColor(hasFocus() ? RED : 0x77303b42);
                canvas.drawCircle(w/2f,h/2f,w*.46f,paint); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f * s); paint.setColor(WHITE);
                if (icon == 0) {
                    boolean playing = false;
                    // The play icon follows the player's play-when-ready state each time it draws;
                    // the tick invalidates it.
                    try { playing = Boolean.TRUE.equals(playerCall("getPlayWhenReady", new Class[0])); } catch (Exception ignored) {}
                    paint.setStyle(Paint.Style.FILL);
                    if (playing) {
                        canvas.drawRect(w*.36f,h*.30f,w*.44f,h*.70f,paint);
                        canvas.drawRect(w*.56f,h*.30f,w*.64f,h*.70f,paint);
                    } else {
                        Path triangle = new Path();
                        triangle.moveTo(w*.39f,h*.28f); triangle.lineTo(w*.70f,h*.50f); triangle.lineTo(w*.39f,h*.72f); triangle.close();
                        canvas.drawPath(triangle,paint);
                    }
                } else if (icon==1 || icon==2) {
                    canvas.drawArc(w*.22f,h*.22f,w*.78f,h*.78f, icon==1?220:20, 280, false, paint);
                    paint.setStyle(Paint.Style.FILL); paint.setTextSize(11*s); paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("10", w/2f, h*.61f, paint);
                } else if (icon==6) {
                    Path triangle = new Path(); triangle.moveTo(w*.25f,h*.30f); triangle.lineTo(w*.49f,h*.50f); triangle.lineTo(w*.25f,h*.70f); triangle.close(); canvas.drawPath(triangle,paint);
                    triangle = new Path(); triangle.moveTo(w*.49f,h*.30f); triangle.lineTo(w*.73f,h*.50f); triangle.lineTo(w*.49f,h*.70f); triangle.close(); canvas.drawPath(triangle,paint);
                } else if (icon==7) {
                    canvas.drawRoundRect(w*.22f,h*.25f,w*.78f,h*.75f,3*s,3*s,paint);
                    for(int i=0;i<3;i++){ float y=h*(.37f+i*.13f); canvas.drawLine(w*.32f,y,w*.38f,y,paint); canvas.drawLine(w*.46f,y,w*.68f,y,paint); }
                } else if (icon==3) {
                    canvas.drawRect(w*.24f,h*.40f,w*.36f,h*.62f,paint);
                    canvas.drawLine(w*.36f,h*.40f,w*.51f,h*.28f,paint); canvas.drawLine(w*.51f,h*.28f,w*.51f,h*.73f,paint);
                    canvas.drawLine(w*.51f,h*.73f,w*.36f,h*.62f,paint); canvas.drawArc(w*.43f,h*.26f,w*.79f,h*.75f,-60,120,false,paint);
                } else if (icon==5) {
                    canvas.drawRoundRect(w*.23f,h*.27f,w*.77f,h*.73f,2*s,2*s,paint); canvas.drawRect(w*.33f,h*.37f,w*.67f,h*.63f,paint);
                } else {
                    canvas.drawRoundRect(w*.23f,h*.32f,w*.77f,h*.68f,2*s,2*s,paint);
                    canvas.drawLine(w*.30f,h*.44f,w*.70f,h*.44f,paint); canvas.drawLine(w*.30f,h*.56f,w*.70f,h*.56f,paint);
                }
            }
        }

        /**
         * Button that splits its text at a tab into a left and a right part.
         */
        class TrackChoice extends Button {
            final Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            TrackChoice(Context context){ super(context); setElevation(0); setStateListAnimator(null); }
            /* Un tabulador separa el texto alineado a la izquierda del alineado a la derecha. */
            @Override protected void onDraw(Canvas canvas){
                String text=getText().toString(); int split=text.indexOf('\t');
                if(split<0){ super.onDraw(canvas); return; }
                ink.setTypeface(type(a)); ink.setTextSize(getTextSize()); ink.setColor(getCurrentTextColor());
                // Centres the text vertically from the font ascent and descent.
                float y=(getHeight()-ink.ascent()-ink.descent())/2f; ink.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text.substring(0,split),12*s,y,ink); ink.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(text.substring(split+1),getWidth()-12*s,y,ink);
            }
        }
    }

    /** ImageView whose drawn image is clipped to rounded corners. */
    static class RoundedPoster extends ImageView {
        /**
         * Clip path reused on each draw.
         */
        final Path clip = new Path();
        final float radius;

        RoundedPoster(Context context, float radius) {
            super(context);
            this.radius = radius;
        }

        @Override protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            // With no image, the view draws normally.
            if (drawable == null) { super.onDraw(canvas); return; }
            // Round the bounds of the scaled image rather than the whole view.
            RectF bounds = new RectF(0, 0, Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()));
            // Maps the image bounds through the image matrix, so FIT_CENTER posters are rounded at
            // their own edges, not at the view's.
            getImageMatrix().mapRect(bounds);
            bounds.offset(getPaddingLeft(), getPaddingTop());
            clip.reset();
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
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
        /**
         * Detail page fields: the host views stay hidden, and update() copies their values into
         * these views.
         */
        final Activity a;
        final float s;
        FrameLayout root;
        View nativeRoot;
        ImageView art;
        Button watch, restart, favorite, returnButton;
        LinearLayout recommendations;
        HorizontalScrollView shelf;
        TextView title, genre, meta, plot, cast, director;
        /**
         * Last host drawable copied, so it is not reapplied on every tick.
         */
        Object lastArt;
        JSONObject detailInfo;
        /**
         * Once the provider's backdrop is loaded, the host's art no longer replaces it.
         */
        boolean providerBackdrop;
        Window.Callback originalCallback;
        /**
         * Stream id last processed, so details are fetched once per movie.
         */
        String lastId = "";
        final List<View> controls = new ArrayList<>();
        /**
         * Refreshes from the host every 500 ms until the activity ends.
         */
        final Runnable tick = new Runnable() { @Override public void run() {
            if (a.isFinishing() || a.isDestroyed()) return;
            update(); main.postDelayed(this, 500);
        }};

        MovieScreen(Activity activity) {
            this.a = activity;
            // Same account check as the home screen.
            String preferenceScope = featuredKey(activity);
            if (!preferenceScope.equals(activePreferenceScope)) {
                profileChosen = false;
                activePreferenceScope = preferenceScope;
            }
            applyTheme(activity);
            float width = activity.getResources().getDisplayMetrics().widthPixels;
            float height = activity.getResources().getDisplayMetrics().heightPixels;
            s = Math.min(width / 960f, height / 540f);
        }

        void add(View view, float x, float y, float width, float height) {
            // Adds a view in design units.
            root.addView(view, pos(x, y, width, height, s));
        }

        TextView words(String value, int design, int color) {
            TextView view = text(a, value, 12, color);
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
            // Every action button is registered in controls.
            Button button = button(a, label, new View.OnClickListener() {
                @Override public void onClick(View view) { click.run(); }
            });
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s);
            button.setPadding(8, 0, 8, 0);
            button.setBackground(roundedAction(a));
            controls.add(button);
            return button;
        }

        String nativeText(String field) {
            // Reads the text of a host TextView field, or "" if it is missing.
            try { return ((TextView) get(a, field)).getText().toString(); }
            catch (Exception ignored) { return ""; }
        }

        void start() throws Exception {
            ViewGroup content = a.findViewById(android.R.id.content);
            nativeRoot = content.getChildAt(0);
            root = new FrameLayout(a);
            root.setBackgroundColor(BG);
            content.addView(root, new ViewGroup.LayoutParams(-1, -1));
            // The host root is hidden after the skin root is added.
            nativeRoot.setVisibility(View.GONE);

            art = new ImageView(a);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Art fills the area right of the 48-unit rail.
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
            // Each rail entry finishes this page and navigates the home screen found before
            // finishing.
            rail.setBackgroundColor(BG);
            add(rail, 0, 0, 48, 540);
            rail.addView(asset(a, "logo.png"), pos(5, 15, 38, 44, s));
            final String[] iconNames = {"home", "tv", "movies", "series", "search", "heart", "settings"};
            final String[] labels = {"Inicio", "TV en vivo", "Películas", "Series", "Buscar", "Favoritos", "Ajustes"};
            final String[] routes = {"home", "live", "movie", "series", "search", "favorites", "settings"};
            for (int i = 0; i < iconNames.length; i++) {
                final int index = i;
                Button item = action("", new Runnable() { @Override public void run() {
                    Screen target = homeFor(a);
                    a.finish();
                    if (target != null) target.navigate(routes[index]);
                }});
                item.setContentDescription(labels[i]);
                item.setBackgroundColor(Color.TRANSPARENT);
                rail.addView(item, pos(0, 67 + i * 40, 48, 35, s));
                rail.addView(asset(a, "icon-" + iconNames[i] + ".png"), pos(17, 77 + i * 40, 14, 14, s));
            }

            // Starts with the name passed in the intent; update() replaces it with the host's
            // title.
            title = line(a.getIntent().getStringExtra("name"), 32, WHITE, 65, 32, 620, 95);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            genre = line("", 12, WHITE, 65, 134, 720, 20);
            meta = line("", 12, WHITE, 65, 158, 760, 22);
            plot = line("", 13, WHITE, 65, 186, 550, 66);
            plot.setMaxLines(3);
            plot.setEllipsize(TextUtils.TruncateAt.END);

            watch = action("▶  Ver ahora", new Runnable() { @Override public void run() { play(true); }});
            add(watch, 65, 292, 152, 33);
            restart = action("Desde el principio", new Runnable() { @Override public void run() { play(false); }});
            add(restart, 65, 332, 140, 30);
            // Toggles "movie:<id>" in the current profile's favorites and redraws the heart.
            favorite = action("♡", new Runnable() { @Override public void run() {
                try {
                    String id = "movie:" + get(a, "stream_id");
                    String ownerProfile = store(a).getString("profile", "principal");
                    Set<String> favorites = new HashSet<>(store(a).getStringSet("fav-" + ownerProfile, new HashSet<>()));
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

            // The shelf is filled when the movie is known.
            line("●  También te puede interesar", 13, WHITE, 65, 411, 850, 23);
            shelf = new HorizontalScrollView(a);
            shelf.setHorizontalScrollBarEnabled(false);
            recommendations = new LinearLayout(a);
            shelf.addView(recommendations);
            add(shelf, 61, 438, 892, 102);

            // Wrap the window callback so key events reach this screen before the native activity.
            originalCallback = a.getWindow().getCallback();
            // The wrapped callback consumes keys this screen handles and forwards the rest.
            final Window.Callback previous = originalCallback;
            a.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class},
                    new InvocationHandler() { @Override public Object invoke(Object proxy, Method method, Object[] arguments)
                            throws Throwable {
                        if (method.getName().equals("dispatchKeyEvent") && arguments != null
                                && arguments[0] instanceof KeyEvent && key((KeyEvent) arguments[0]))
                            return Boolean.TRUE;
                        try { return method.invoke(previous, arguments); }
                        catch (InvocationTargetException error) { throw error.getCause(); }
                    }}));
            // The mobile skin may adjust the layout.
            MobileSkin.movie(this);
            watch.requestFocus();
            update();
            main.post(tick);
        }

        void update() {
            try {
                String id = String.valueOf(get(a, "stream_id"));
                Object movie = get(a, "currentMovie");
                // Autoplay runs once: the extra is removed and play starts 450 ms later.
                if (movie != null && a.getIntent().getBooleanExtra("atv_autoplay", false)) {
                    a.getIntent().removeExtra("atv_autoplay");
                    main.postDelayed(new Runnable() { @Override public void run() {
                        if (!a.isFinishing()) play(true);
                    }}, 450);
                }
                // A new movie loads art, recommendations and provider details once.
                if (movie != null && !id.equals(lastId)) {
                    lastId = id;
                    Item item = new Item(movie, "movie");
                    image(art, item.art, 1280);
                    buildRecommendations(item);
                    fetchDetails(id);
                }
                String current = nativeText("txt_name");
                if (!current.isEmpty()) title.setText(current);
                // detail() prefers the provider's value and falls back to the host's text.
                genre.setText(detail("genre", nativeText("txt_genre")));
                Object info = get(a, "movieInfoResponse");
                info = info == null ? null : call(info, "getInfo");
                String rating = nativeText("txt_rating");
                String year = nativeText("txt_year");
                String duration = nativeText("txt_duration");
                if (info != null) {
                    String infoRating = str(info, "getRating");
                    // A rating of "0.0" is treated as missing.
                    if (!infoRating.isEmpty() && !infoRating.equals("0.0")) rating = infoRating;
                }
                rating = detail("rating", rating);
                year = detail("releasedate", year);
                if (year.length() > 4) year = year.substring(0, 4);
                // Without a year, the last year found in the title is used.
                if (year.isEmpty()) {
                    Matcher years = Pattern.compile("(19[0-9]{2}|20[0-9]{2})").matcher(title.getText());
                    while (years.find()) year = years.group(1);
                }
                duration = detail("duration", duration);
                String country = detail("country", info == null ? "" : str(info, "getCountry"));
                StringBuilder metadata = new StringBuilder();
                // Empty parts are skipped so no extra separators appear.
                String[] parts = {rating.isEmpty() ? "" : "★ " + rating, year, duration, country};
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
                description = detail("plot", detail("description", description));
                plot.setText(description.isEmpty() ? "Sin sinopsis disponible" : description);
                // Actors come from provider info, the host field or the host's cast list, capped
                // near 180 characters.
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
                favorite.setText(store(a).getStringSet("fav-" + store(a).getString("profile", "principal"),
                        new HashSet<>()).contains("movie:" + get(a, "stream_id")) ? "♥" : "♡");
                long position = savedPosition();
                // The continue label and the restart button appear only with a saved position and
                // resume enabled.
                boolean remembered = position > 0 && store(a).getBoolean("resumePlayback", true);
                watch.setText(remembered ? "▶  Continuar viendo" : "▶  Ver ahora");
                restart.setVisibility(remembered ? View.VISIBLE : View.GONE);
                ImageView nativeArt = (ImageView) get(a, "movie_bg");
                Drawable drawable = nativeArt.getDrawable();
                boolean enabled = store(a).getBoolean("backdrops", true);
                art.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                // Copies the host's backdrop until a provider backdrop is loaded.
                if (!providerBackdrop && drawable != null && drawable != lastArt) {
                    lastArt = drawable;
                    art.setImageDrawable(drawable);
                }
                // When focus has escaped the skin, it returns to the watch button.
                if (a.hasWindowFocus() && !inside(a.getCurrentFocus(), root)) watch.requestFocus();
            } catch (Exception error) { Log.w("ATV-Movie", "Movie metadata", error); }
        }


        String detail(String key, String fallback) {
            // Without provider info the fallback is used; "null" also counts as empty.
            if (detailInfo == null) return fallback;
            String value = detailInfo.optString(key, "").trim();
            return value.isEmpty() || value.equals("null") ? fallback : value;
        }

        void fetchDetails(final String id) {
            // Network request on its own thread; the result is dropped if another movie is shown
            // by then.
            new Thread(new Runnable() { @Override public void run() {
                try {
                    Object prefs = prefs(a);
                    String base = str(prefs, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
                    JSONObject root = new JSONObject(read(base + "/player_api.php?action=get_vod_info&username="
                            + URLEncoder.encode(str(prefs, "getSharedPreferenceUsername"), "UTF-8") + "&password="
                            + URLEncoder.encode(str(prefs, "getSharedPreferencePassword"), "UTF-8") + "&vod_id="
                            + URLEncoder.encode(id, "UTF-8")));
                    final JSONObject info = root.optJSONObject("info");
                    if (info == null) return;
                    Object value = info.opt("backdrop_path");
                    String backdrop = value instanceof JSONArray ? ((JSONArray) value).optString(0) : value instanceof String ? (String) value : info.optString("backdrop", "");
                    // A relative path is made absolute, as in movieBackdrop.
                    if (backdrop.startsWith("/")) backdrop = "https://image.tmdb.org/t/p/w1280" + backdrop;
                    final String poster = backdrop;
                    main.post(new Runnable() { @Override public void run() {
                        if (a.isFinishing() || a.isDestroyed() || !id.equals(lastId)) return;
                        detailInfo = info;
                        if (poster.startsWith("http://") || poster.startsWith("https://")) {
                            providerBackdrop = true;
                            image(art, poster, 1280);
                        }
                        update();
                    }});
                } catch (Exception error) { Log.w("ATV-Movie", "Provider details unavailable"); }
            }}, "ATV-Film-details").start();
        }

        long savedPosition() {
            // Position for this movie and profile, or 0.
            try {
                Object movie = get(a, "currentMovie");
                return storedMoviePosition(a, str(movie, "getStream_id"), movie);
            } catch (Exception ignored) { return 0; }
        }

        void play(boolean resume) {
            // Resume applies only while the resumePlayback preference is on.
            boolean useResume = resume && store(a).getBoolean("resumePlayback", true);
            try {
                nextMovieId = String.valueOf(get(a, "stream_id"));
                nextMovieContinue = useResume;
                // The player has 30 s to consume the hand-off before it expires.
                nextMovieDeadline = SystemClock.elapsedRealtime() + 30000;
                ((View) get(a, "btn_play")).performClick();
            }
            catch (Exception error) {
                nextMovieDeadline = 0;
                toast(a, "No se pudo abrir la película");
            }
        }

        void buildRecommendations(Item current) {
            List<Item> source = null;
            // Uses the first activity holding an unfiltered movie list.
            for (Map<String, List<Item>> group : catalogs.values()) {
                List<Item> movies = group.get("movie:");
                if (movies != null && !movies.isEmpty()) { source = new ArrayList<>(movies); break; }
            }
            if (source == null) return;
            recommendations.removeAllViews();
            int added = 0;
            for (final Item item : source) {
                // Same category only, excluding the current movie.
                if (item.id.equals(current.id) || !item.category.equals(current.category)) continue;
                LinearLayout card = new LinearLayout(a);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding((int) (4 * s), (int) (2 * s), (int) (4 * s), 0);
                card.setFocusable(true);
                touchFocus(card);
                card.setClickable(true);
                card.setContentDescription("recommendation:" + item.id);
                final FrameLayout poster = new FrameLayout(a);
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
                TextView label = words(item.name, 10, WHITE);
                label.setMaxLines(1);
                label.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(label, new LinearLayout.LayoutParams((int) (75 * s), (int) (20 * s)));
                card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                    // Each recommendation opens a new detail page of the same activity class.
                    Intent intent = new Intent(a, a.getClass());
                    intent.putExtra("stream_id", item.id);
                    intent.putExtra("name", item.name);
                    intent.putExtra("category_id", item.category);
                    intent.putExtra("category_name", item.categoryName);
                    a.startActivity(intent);
                }});
                recommendations.addView(card, new LinearLayout.LayoutParams((int) (83 * s), (int) (138 * s)));
                // At most 16 recommendations.
                if (++added >= 16) break;
            }
            MobileExperience.movieRecommendations(this);
        }

        /** D-pad handling for the movie detail screen; keeps focus inside the skin's root. */
        boolean key(KeyEvent event) {
            // Back and OK act on the up event; arrows on down. Other keys return false to the
            // host.
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) a.finish();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    View focus = a.getCurrentFocus();
                    if (focus != null) focus.performClick();
                }
                return true;
            }
            if (code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            View focus = a.getCurrentFocus();
            if (focus == null) {
                watch.requestFocus();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && (focus == favorite || focus == returnButton)
                    && recommendations.getChildCount() > 0) {
                recommendations.getChildAt(0).requestFocus();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP && inside(focus, recommendations)) {
                watch.requestFocus();
                return true;
            }
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            // Focus moves only inside the skin's root.
            View next = focus.focusSearch(direction);
            if (next != null && inside(next, root)) {
                next.requestFocus();
                Rect rect = new Rect();
                next.getDrawingRect(rect);
                next.requestRectangleOnScreen(rect, false);
            }
            return true;
        }
    }

    /**
     * Live channel page: the host's video surface and channel lists are moved into this layout,
     * and a 750 ms tick refreshes the labels and guide.
     */
    static class LiveScreen {
        Activity a;
        float s;
        /**
         * Visibility of each child before full screen, restored when returning to the preview.
         */
        final IdentityHashMap<View, Integer> previewVisibility = new IdentityHashMap<>();
        FrameLayout root;
        View surface, nativeRoot, channels;
        View categories, categoryHeading, categoryDivider;
        TextView group, name, program, time, description, date;
        TextView fullClock, fullName, fullNumber, fullTime, fullHint;
        TextView fullProgram, fullNext;
        ProgressBar fullProgress;
        FrameLayout fullPanel, stage, guidePanel;
        Guide guide;
        TimelineGuide timelineGuide;
        Button[] fullButtons;
        Button previewButton;
        /**
         * explicitFull marks full screen requested by the skin; groupsOpen shows the category
         * column.
         */
        boolean explicitFull, panelNavigation, guideOpen, groupsOpen, liveNavExpanded;
        FrameLayout liveNav;
        Button[] liveNavButtons = new Button[8];
        ImageView[] liveNavIcons = new ImageView[8];
        TextView previewHint;
        View guideSavedFocus;
        ScrollView guideChannelScroll, guideDetailScroll;
        LinearLayout guideDetails;
        Object guideChannel;
        String guideChannelId = "";
        /**
         * Generation counters let late callbacks detect that a newer request replaced them.
         */
        int guideChannelPosition, guideGeneration, scrollGeneration, channelFocusGeneration, controlIndex;
        /**
         * Wall-clock time when the full-screen panel hides.
         */
        long panelUntil;
        /**
         * The host's resize mode, restored in full screen.
         */
        int originalResizeMode;
        /**
         * Channel focused in the list and its position, used for debounced preview and OK.
         */
        Object focusedChannel;
        Integer focusedChannelPosition;
        /**
         * Programme entry shown in the older guide panel.
         */
        class GuideEvent {
            String title, start, end, description;
        }
        List<Object> guideChannels = new ArrayList<>();
        Map<String, List<GuideEvent>> guideCache = new HashMap<>();
        /**
         * True while the preview layout is hidden for full screen.
         */
        boolean fullscreenIsolated;
        ImageView fullLogo, liveNavLogo;
        String logoUrl = "";
        String currentId = "";
        Runnable tick = new Runnable() {
            public void run() {
                // Removes itself from liveScreens when the activity ends.
                if (a.isFinishing() || a.isDestroyed()) {
                    liveScreens.remove(a);
                    return;
                }
                // In preview the labels, guide and row styles refresh; in full screen only
                // isolation and the panel update.
                if (!full()) try {
                    Object n = get(a, "selectedChannel");
                    if (n != null) {
                        updateLabel(name, str(n, "getName"));
                        currentId = str(n, "getStream_id");
                    }
                    applyEpg();
                    try {
                        updateLabel(group, String.valueOf(get(a, "categoryName")));
                    } catch (Exception ignored) {}
                    styleRows();
                    updateLabel(date, new SimpleDateFormat("EEE d MMM yyyy · h:mm a",
                            new Locale("es", "MX")).format(new Date()));
                    fontTree(a, categories);
                    fontTree(a, channels);
                    updateVisibleRows();
                    guide.invalidate();
                } catch (Exception ignored) {}
                else {
                    isolateFullViewport();
                    if (fullPanel != null) updatePanel();
                }
                main.postDelayed(this, 750);
            }
        };

        LiveScreen(Activity a) {
            // Same design scale as the other screens.
            this.a = a;
            s = Math.min(a.getResources().getDisplayMetrics().widthPixels / 960f,
                    a.getResources().getDisplayMetrics().heightPixels / 540f);
        }

        void hidePanel() {
            panelNavigation = false;
            panelUntil = 0;
            if (fullPanel != null) fullPanel.setVisibility(View.GONE);
            // In full screen without the guide, focus returns to the video stage.
            if (full() && !guideOpen) {
                stage.setFocusable(true);
                stage.setFocusableInTouchMode(true);
                stage.requestFocus();
            }
        }

        void isolateFullViewport() {
            // An open timeline guide lays out the video itself.
            if (guideOpen && timelineGuide != null) {
                timelineGuide.layoutVideo();
                PortraitMobile.liveOverlay(this);
                return;
            }
            if (root == null || stage == null) { PortraitMobile.liveOverlay(this); return; }
            // Visibilities are recorded only on the first isolation, so later calls do not record
            // GONE as the preview state.
            if (!fullscreenIsolated) {
                previewVisibility.clear();
                for (int i = 0; i < root.getChildCount(); i++) {
                    View child = root.getChildAt(i);
                    if (child == stage || child == fullPanel || child == guidePanel) continue;
                    previewVisibility.put(child, child.getVisibility());
                }
                fullscreenIsolated = true;
            }
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child == stage || child == fullPanel || child == guidePanel) continue;
                child.setVisibility(View.GONE);
            }
            stage.setVisibility(View.VISIBLE);
            stage.setTranslationX(0); stage.setTranslationY(0);
            stage.setScaleX(1); stage.setScaleY(1);
            stage.setPadding(0, 0, 0, 0);
            stage.setClipToOutline(false);
            stage.setForeground(null);
            stage.setBackgroundColor(0xff000000);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) stage.getLayoutParams();
            // Layout params are replaced only when not already full size, to avoid extra layout
            // passes.
            if (p.width != FrameLayout.LayoutParams.MATCH_PARENT ||
                    p.height != FrameLayout.LayoutParams.MATCH_PARENT || p.leftMargin != 0 ||
                    p.topMargin != 0) stage.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            stage.bringToFront();
            if (fullPanel != null && fullPanel.getVisibility() == View.VISIBLE) fullPanel.bringToFront();
            // The panel and guide stay above the video.
            if (guideOpen && guidePanel != null) guidePanel.bringToFront();
            PortraitMobile.liveOverlay(this);
        }

        void restorePreviewViewport() {
            // Does nothing unless the preview was isolated.
            if (!fullscreenIsolated) return;
            fullscreenIsolated = false;
            for (Map.Entry<View, Integer> entry : previewVisibility.entrySet()) {
                entry.getKey().setVisibility(entry.getValue());
            }
            previewVisibility.clear();
        }

        TextView txt(String s, int size, int color) {
            TextView v = text(a, s, 12, color);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * this.s);
            return v;
        }

        void add(View v, float l, float t, float w, float h) {
            root.addView(v, pos(l, t, w, h, s));
        }

        View take(String field) throws Exception {
            View view = (View) get(a, field);
            // Detaches the host view so it can be added to this layout.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            return view;
        }

        void start() throws Exception {
            ViewGroup content = a.findViewById(android.R.id.content);
            nativeRoot = content.getChildAt(0);
            // The host categories are filtered and ordered before the lists are moved.
            applyLiveLibrary(a);

            surface = take("ly_surface");
            try {
                Object p = get(a, "playerView");
                originalResizeMode = (Integer) call(p, "getResizeMode");
                // The preview uses resize mode 4, zoom; the host mode is kept for full screen.
                invoke(p, "setResizeMode", new Class[] { int.class }, 4);
            } catch (Exception ignored) { }
            AtvLiveChrome.categories(categories = take("recycler_category"));
            channels = take("recycler_channel");

            nativeRoot.setVisibility(View.GONE);
            root = new FrameLayout(a);
            root.setBackgroundColor(BG);
            content.addView(root, new ViewGroup.LayoutParams(-1, -1));

            liveNav = new FrameLayout(a);
            liveNav.setBackgroundColor(BG);
            add(liveNav, 0, 0, 56, 540);
            liveNavLogo = asset(a, "logo.png");
            liveNav.addView(liveNavLogo, pos(16, 20, 24, 24, s));
            String[] icon = {"home", "tv", "movies", "series", "tv", "search", "heart", "settings"};
            String[] x = {"Inicio", "TV en vivo", "Películas", "Series", "Multipantalla",
                    "Buscar", "Favoritos", "Ajustes"};
            for (int index = 0; index < 8; index++) {
                final int i = index;
                Button b = button(a, "", v -> {
                    // Entry 4 opens multiscreen and entry 1 returns to the channel list; others
                    // finish this page and navigate home.
                    if (i == 4) {
                        MultiScreen.open(a);
                        return;
                    }
                    if (i == 1) {
                        enterChannels();
                        return;
                    }
                    Screen home = homeFor(a);
                    a.finish();
                    if (home != null) home.navigate(new String[] { "home", "live", "movie", "series",
                            "multiscreen", "search", "favorites", "settings" }[i]);
                });
                b.setPadding((int) (s * 45), 0, 0, 0);
                b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * s);
                b.setBackground(menuFocus(s));
                b.setContentDescription(x[i]);
                b.setOnFocusChangeListener((v, f) -> {
                    if (!f) return;
                    expandLiveNav(true);
                    liveIndicator(i);
                });
                liveNavButtons[index] = b;
                liveNav.addView(b, pos(0, 67 + index * 41, 55, 33, s));
                ImageView iconView = asset(a, "icon-" + icon[index] + ".png");
                liveNavIcons[index] = iconView;
                liveNav.addView(iconView, pos(24, 77 + index * 41, 13, 13, s));
            }
            View rail = new View(a);
            rail.setBackgroundColor(0xff111315);
            add(rail, 56, 0, 1, 540);

            categoryDivider = new View(a);
            categoryDivider.setBackgroundColor(0xff111315);
            add(categoryDivider, 212, 0, 1, 540);
            categoryHeading = txt("Categorías", 14, WHITE);
            add(categoryHeading, 56, 29, 148, 26);
            add(categories, 56, 59, 148, 473);

            stage = new FrameLayout(a);
            stage.setBackground(shape(0xff000000, RED, 7 * s));
            stage.setPadding((int) (2 * s), (int) (2 * s),
                    (int) (2 * s), (int) (2 * s));
            stage.setClipChildren(true);
            stage.setClipToPadding(true);
            stage.setClipToOutline(true);
            stage.setForeground(shape(0, RED, 7 * s));
            stage.setForegroundGravity(Gravity.FILL);
            // The preview stage is 320x180 design units, 16:9.
            add(stage, 251, 24, 320, 180);
            stage.addView(surface, new FrameLayout.LayoutParams(-1, -1));
            // Clicking the preview marks full screen as requested and calls the host's setFull.
            previewButton = button(a, "", v -> {
                try {
                    explicitFull = true;
                    set(a, "is_full", true);
                    privateCall(a, "setFull");
                } catch (Exception e) {
                    toast(a, "No se pudo abrir pantalla completa");
                }
            });
            previewButton.setId(View.generateViewId());
            previewButton.setBackgroundColor(0);
            previewButton.setContentDescription("Ver canal en pantalla completa");
            stage.addView(previewButton, new FrameLayout.LayoutParams(-1, -1));
            previewHint = txt("Pulsa OK para ver", 8, SOFT);
            previewHint.setAlpha(.80f);
            previewHint.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            FrameLayout.LayoutParams hint = new FrameLayout.LayoutParams(
                    -1, (int) (28 * s), Gravity.BOTTOM);
            hint.setMargins(0, 0, (int) (5 * s), (int) (3 * s));
            stage.addView(previewHint, hint);

            name = txt("", 22, WHITE);
            name.setMaxLines(2);
            add(name, 575, 27, 377, 54);
            program = txt("", 15, RED);
            add(program, 575, 82, 377, 29);
            time = txt("", 12, WHITE);
            add(time, 575, 113, 377, 27);
            description = txt("", 12, WHITE);
            description.setMaxLines(3);
            add(description, 575, 143, 377, 53);
            group = txt("", 12, RED);
            group.setVisibility(View.GONE);
            add(group, 251, 211, 239, 22);
            date = txt("", 12, WHITE);
            add(date, 575, 199, 373, 24);

            add(channels, 251, 241, 270, 256);
            guide = new Guide();
            add(guide, 528, 222, 432, 277);

            View bottom = new View(a);
            bottom.setBackgroundColor(BG);
            add(bottom, 56, 502, 904, 38);
            TextView helpLine = txt(MultiSkin.isFourK(a)
                    ? "◀ Categorías · ▶ Vista previa · OK Pantalla completa · En pantalla completa: ↑ Guía"
                    : "Izquierda abre los grupos · Mantén OK para marcar favorito", 10, SOFT);
            helpLine.setGravity(Gravity.CENTER);
            add(helpLine, 56, 508, 904, 24);
            Atv4kSkin.liveHelp(this, helpLine);

            // Sets the focus chain between categories, channels and the preview.
            categories.setNextFocusRightId(channels.getId());
            channels.setNextFocusLeftId(categories.getId());
            previewButton.setNextFocusDownId(channels.getId());
            previewButton.setNextFocusLeftId(channels.getId());
            enterChannels();
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // On every frame, the category column stays hidden unless groups, the guide or
                    // full screen are open.
                    if (full() || guideOpen || groupsOpen) return true;
                    categories.setVisibility(View.GONE);
                    categoryHeading.setVisibility(MultiSkin.isFourK(a)
                            ? View.VISIBLE : View.GONE);
                    categoryDivider.setVisibility(View.GONE);
                    return true;
                }
            });
            channels.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                    updateVisibleRows();
                    if (guide != null) guide.invalidate();
                }
            });
            channels.setClipToOutline(false);
            if (channels instanceof ViewGroup) {
                ((ViewGroup) channels).setClipChildren(true);
                ((ViewGroup) channels).setClipToPadding(true);
            }
            // RecyclerView options are set by reflection; unsupported ones are skipped.
            try {
                invoke(channels, "setLoop", new Class[] { boolean.class }, false);
                invoke(channels, "setFocusScrollStrategy", new Class[] { int.class }, 1);
                invoke(channels, "setItemAnimator", new Class[] {
                        Class.forName("androidx.recyclerview.widget.RecyclerView$ItemAnimator") }, new Object[] { null });
            } catch (Exception ignored) { }
            channels.setVerticalScrollBarEnabled(false);
            channels.setHorizontalScrollBarEnabled(false);
            channels.setVerticalFadingEdgeEnabled(false);
            channels.setHorizontalFadingEdgeEnabled(false);
            root.getViewTreeObserver().addOnGlobalFocusChangeListener(
                    new ViewTreeObserver.OnGlobalFocusChangeListener() {
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    // Restyling is posted so rows see their final focus state.
                    main.post(new Runnable() { public void run() {
                        if (a.isFinishing()) return;
                        styleRows();
                        updateVisibleRows();
                        if (guide != null) guide.invalidate();
                    } });
                }
            });
            main.post(tick);
            // A channel chosen from search is opened, then the timeline guide is shown.
            openSearchSelection();
            showChannelGuide();
        }

        void playFocusedChannel() {
            try {
                if (focusedChannel == null || focusedChannelPosition == null) return;
                String focus = str(focusedChannel, "getStream_id");
                // Nothing happens when the channel is already playing.
                if (focus.equals(String.valueOf(get(a, "stream_id")))) return;
                // Plays through the host's own click handler for channels.
                Method selector = a.getClass().getDeclaredMethod("lambda$onCreate$1",
                        Class.forName("com.flextv.livestore.models.EPGChannel"),
                        Integer.class, Boolean.class, Boolean.class);
                selector.setAccessible(true);
                selector.invoke(a, focusedChannel, focusedChannelPosition, true, false);
            } catch (Exception failure) {
                Log.e("ATV-Live", "Preview selection", failure);
            }
        }

        void channelFocused(Object channel, Integer position) {
            Log.i("ATV-LiveNav", "focus=" + position);
            focusedChannel = channel;
            focusedChannelPosition = position;
            // Switch the preview only after focus has rested on a channel for a moment.
            final int generation = ++channelFocusGeneration;
            // A preview switches only after focus rests 450 ms on one channel; a newer focus
            // increments the generation and cancels it.
            main.postDelayed(new Runnable() { public void run() {
                if (a.isFinishing() || generation != channelFocusGeneration || full() ||
                        !inside(a.getCurrentFocus(), channels)) return;
                playFocusedChannel();
            } }, 450);
        }

        void openFocusedChannel() {
            // Without a focused channel, the host's last channel position is used.
            if (focusedChannel == null) try {
                Object adapter = get(a, "channelAdapter");
                List<Object> list = (List<Object>) get(adapter, "epgChannels");
                int focus = (Integer) get(a, "pre_channel_pos");
                if (focus >= 0 && focus < list.size()) {
                    focusedChannel = list.get(focus);
                    focusedChannelPosition = focus;
                }
            } catch (Exception ignored) { }
            playFocusedChannel();
            try {
                Object selected = get(a, "selectedChannel");
                // Full screen opens only when the host's selected channel is the focused one.
                if (focusedChannel == null || selected == null ||
                        !str(selected, "getStream_id").equals(str(focusedChannel, "getStream_id")))
                    return;
                previewButton.performClick();
            } catch (Exception ignored) { }
        }

        void liveIndicator(int selected) {
            for (int i = 0; i < liveNavButtons.length; i++) {
                // The given entry is white and the others grey.
                liveNavButtons[i].setTextColor(i == selected ? WHITE : 0xffa1a5ad);
            }
        }

        // Unwraps up to three nested Base64 layers as long as each result is readable text.
        String decoded(String value) {
            // Null returns ""; text that does not look like Base64 is returned unchanged.
            if (value == null) return "";
            for (int i = 0; i < 3; i++) {
                String clean = value.replaceAll("\\s+", "");
                // Fewer than 8 characters or a length leaving remainder 1 modulo 4 cannot be
                // Base64.
                if (clean.length() < 8 || clean.length() % 4 == 1
                        || !clean.matches("[A-Za-z0-9+/_-]+={0,2}")) break;
                try {
                    int flags = clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0
                            ? Base64.URL_SAFE : Base64.DEFAULT;
                    String text =
                            new String(Base64.decode(clean, flags), "UTF-8");
                    // A replacement character means the bytes were not UTF-8 text, so decoding
                    // stops.
                    if (text.isEmpty() || text.indexOf(0xfffd) >= 0) break;
                    boolean readable = true;
                    for (int j = 0; j < text.length(); j++) {
                        char c = text.charAt(j);
                        if (Character.isISOControl(c) && c != '\n'
                                && c != '\r' && c != '\t') {
                            readable = false;
                            break;
                        }
                    }
                    if (!readable) return value;
                    // Stops when decoding gives back the same text.
                    if (text.equals(value)) return value;
                    value = text;
                } catch (Exception ignored) {
                    break;
                }
            }
            return value;
        }

        String eventTime(Object item, String start, String end) {
            try {
                long stamp =
                        Long.parseLong(RokuSkin.str(item, start));
                return new SimpleDateFormat(RokuSkin.clockPattern(a),
                        new Locale("es", "MX"))
                        .format(new Date(stamp * 1000L));
            } catch (Exception ignored) {
                String text =
                        RokuSkin.str(item, end);
                return text.length() > 10
                        ? text.substring(11) : text;
            }
        }

        StateListDrawable guideFocus() {
            // Focused guide rows use the theme surface and accent.
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused},
                    RokuSkin.shape(0xff221112, RokuSkin.RED, s * 7f));
            state.addState(new int[0],
                    RokuSkin.shape(0x99111315, 0xff39424a, s * 7f));
            return state;
        }

        void guideAdd(View view, float x, float y, float width,
                      float height) {
            guidePanel.addView(view, RokuSkin.pos(
                    x, y, width, height, s));
        }

        void showGuide() {
            // Opening twice does nothing.
            if (guideOpen) return;
            panelNavigation = false;
            MobileSkin.guideTaps.remove(a);
            guideOpen = true;
            if (fullPanel != null) fullPanel.setVisibility(View.GONE);
            if (guidePanel != null) root.removeView(guidePanel);
            guidePanel = new FrameLayout(a);
            guidePanel.setBackgroundColor(0xd0090a0b);
            root.addView(guidePanel, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            guidePanel.bringToFront();

            guideAdd(txt("GUÍA", 11, RED), 20, 36, 300, 24);

            HorizontalScrollView categoryScroll = new HorizontalScrollView(a);
            categoryScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout categoryRow = new LinearLayout(a);
            categoryScroll.addView(categoryRow);
            guideAdd(categoryScroll, 20, 65, 920, 43);
            try {
                List<?> categories = (List<?>) RokuSkin.get(a, "categoryModels");
                // Starts at index 1, so the first host category gets no button.
                for (int i = 1; i < categories.size(); i++) {
                    Object category = categories.get(i); int index = i;
                    Button button = RokuSkin.button(a, RokuSkin.str(category, "getName"), v -> {
                        try {
                            // Reuses the host activity's own category click handler.
                            Method click = a.getClass().getDeclaredMethod("lambda$onCreate$0", Class.forName("com.flextv.livestore.models.CategoryModel"), Integer.class, Boolean.class);
                            // Selecting a category calls the host handler and refreshes the
                            // channel list 450 ms later.
                            click.setAccessible(true); click.invoke(a, category, index, true);
                            main.postDelayed(() -> {
                                if (guideOpen) populateGuideChannels();
                            }, 450);
                        } catch (Exception ignored) {
                            RokuSkin.toast(a, "No se pudo abrir esta categoría");
                        }
                    });
                    button.setBackground(guideFocus());
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 11f);
                    button.setSingleLine(true);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, (int) (s * 37));
                    params.rightMargin = (int) (s * 7);
                    categoryRow.addView(button, params);
                }
            } catch (Exception ignored) {}

            guideChannelScroll = new ScrollView(a);
            guideChannelScroll.setVerticalScrollBarEnabled(false);
            guideAdd(guideChannelScroll, 20, 125, 300, 350);
            guideDetailScroll = new ScrollView(a);
            guideDetailScroll.setVerticalScrollBarEnabled(false);
            guideDetails = new LinearLayout(a);
            guideDetails.setOrientation(LinearLayout.VERTICAL);
            guideDetailScroll.addView(guideDetails);
            guideAdd(guideDetailScroll, 342, 125, 594, 350);
            TextView hint = txt("OK sintoniza · Atrás vuelve al canal en pantalla completa", 11, WHITE);
            hint.setGravity(Gravity.CENTER); guideAdd(hint, 330, 498, 600, 25);
            // Fills the channel column and focuses the current channel.
            populateGuideChannels();
        }

        void showChannelGuide() {
            if (MobileSkin.enabled(a) || Atv4kSkin.enabled(a)) return;
            openTimeline(true);
        }

        void openTimeline(boolean focusChannels) {
            if (guideOpen) return;
            MobileSkin.guideTaps.remove(a);
            panelNavigation = false;
            guideOpen = true;
            timelineGuide = new TimelineGuide(this, focusChannels);
            timelineGuide.open();
        }

        void populateGuideChannels() {
            if (!guideOpen) return;
            guideChannelScroll.removeAllViews();
            LinearLayout content = new LinearLayout(a);
            content.setOrientation(LinearLayout.VERTICAL);
            guideChannelScroll.addView(content);
            guideChannels.clear();
            try {
                Object adapter = RokuSkin.get(a, "channelAdapter");
                List<?> sourceChannels = (List<?>) RokuSkin.get(adapter, "epgChannels");
                guideChannels.addAll(sourceChannels);
                // The channel on screen now: in full screen the tick does not keep currentId.
                currentId = RokuSkin.str(RokuSkin.get(a, "selectedChannel"), "getStream_id");
            } catch (Exception ignored) {}

            // The playing channel is focused, or the first channel if it is not in the list.
            View focused = null;
            for (int i = 0; i < guideChannels.size(); i++) {
                Object channel = guideChannels.get(i);
                FrameLayout row = new FrameLayout(a);
                row.setFocusable(true); row.setClickable(true);
                row.setBackground(guideFocus());
                row.setContentDescription(RokuSkin.str(channel, "getName"));
                ImageView logo = new LiveLogoView(a);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(logo, RokuSkin.pos(8, 6, 39, 31, s));
                RokuSkin.image(logo, RokuSkin.str(channel, "getStream_icon"), 180);
                TextView channelName = txt(RokuSkin.str(channel, "getName"), 12, WHITE);
                channelName.setSingleLine(true); channelName.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(channelName, RokuSkin.pos(55, 12, 230, 26, s));

                int index = i;
                row.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        guideSavedFocus = v;
                        requestGuideEvents(channel, index);
                    }
                });
                // Clicking a row tunes it in full screen.
                row.setOnClickListener(v -> tuneFromGuide(channel, index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (int) (s * 45));
                params.bottomMargin = (int) (s * 4);
                content.addView(row, params);
                if (focused == null || RokuSkin.str(channel, "getStream_id").equals(currentId)) focused = row;
            }
            if (focused != null) {
                focused.requestFocus();
                Rect area = new Rect(); focused.getDrawingRect(area);
                focused.requestRectangleOnScreen(area, true);
            } else {
                guideDetails.removeAllViews();
                guideDetails.addView(txt("No hay canales disponibles", 15, WHITE));
            }
            MobileSkin.guideLayout(this);
        }

        void requestGuideEvents(Object channel, int position) {
            guideChannel = channel; guideChannelPosition = position;
            guideChannelId = RokuSkin.str(channel, "getStream_id");
            final String stream = guideChannelId;
            // get() returns null while loading and calls back; the callback redraws only if this
            // channel is still selected.
            List<LiveEpg.Event> cached = LiveEpg.get(a, stream, () -> {
                if (!guideOpen || !stream.equals(guideChannelId)) return;
                requestGuideEvents(channel, guideChannelPosition);
            });
            if (cached == null) {
                // A null list shows the loading message.
                drawGuideEvents(null);
                return;
            }
            List<GuideEvent> guideEvents = new ArrayList<>();
            for (LiveEpg.Event item : cached) {
                GuideEvent converted = new GuideEvent();
                converted.title = item.title; converted.description = item.description;
                converted.start = item.start; converted.end = item.end;
                guideEvents.add(converted);
            }
            drawGuideEvents(guideEvents);
        }

        void refreshEpg() { if (guide != null) guide.invalidate(); }

        LiveEpg.Event currentEpg(String stream) {
            // Current programme; the guide redraws when data arrives.
            return LiveEpg.now(LiveEpg.get(a, stream, this::refreshEpg));
        }

        void updateLabel(TextView view, String text) {
            // Text is set only when it changed, avoiding needless layouts every tick.
            if (!TextUtils.equals(view.getText(), text)) view.setText(text);
        }

        void applyEpg() {
            PortraitMobile.refreshGuide(this);
            Object channel = null; try { channel = RokuSkin.get(a, "selectedChannel"); } catch (Exception ignored) {}
            if (channel == null) return;
            LiveEpg.Event event = currentEpg(RokuSkin.str(channel, "getStream_id"));
            // Without a programme, fixed text explains that no schedule was published.
            if (event != null) {
                updateLabel(program, event.title);
                updateLabel(time, event.start + " – " + event.end);
                updateLabel(description, event.description.isEmpty() ? "Sin sinopsis disponible" : event.description);
            } else {
                updateLabel(program, "Programación no disponible");
                updateLabel(time, "");
                updateLabel(description, "El proveedor no ha publicado programación para este canal.");
            }
        }

        void drawGuideEvents(final List<GuideEvent> events) {
            if (MobileSkin.enabled(a)) main.post(() -> MobileSkin.guideLayout(this));
            guideDetails.removeAllViews();
            TextView title = txt(RokuSkin.str(guideChannel, "getName"), 21, WHITE);
            title.setPadding(0, 0, 0, (int) (s * 16)); guideDetails.addView(title);
            // null means loading and an empty list means no information.
            if (events == null) {
                guideDetails.addView(txt("Cargando programación…", 13, SOFT));
                return;
            }
            if (events.isEmpty()) {
                guideDetails.addView(txt("Información no disponible", 13, SOFT));
                return;
            }
            for (int i = 0; i < events.size(); i++) {
                GuideEvent event = events.get(i);
                // The first, current programme is drawn in the accent colour.
                TextView item = txt(event.start + " – " + event.end + "   " + event.title, 13, i == 0 ? RED : WHITE);
                item.setPadding(0, 0, 0, (int) (s * 7)); guideDetails.addView(item);
                TextView body = txt(event.description, 11, WHITE);
                body.setPadding(0, 0, 0, (int) (s * 17)); guideDetails.addView(body);
            }
            guideDetailScroll.scrollTo(0, 0);
        }

        boolean previewingGuideChannel(Object channel) {
            try {
                Object playing = RokuSkin.get(a, "selectedChannel");
                return RokuSkin.str(playing, "getStream_id").equals(RokuSkin.str(channel, "getStream_id"));
            } catch (Exception ignored) { return false; }
        }

        void previewFromGuide(Object channel, int position) {
            // Adult channels may be refused before anything changes.
            if (!AtvAdultChannels.allowPreview(a, channel)) return;
            try {
                if (!guideOpen || timelineGuide == null) return;
                explicitFull = false;
                RokuSkin.set(a, "is_full", false);
                focusedChannel = channel;
                focusedChannelPosition = position;
                playFocusedChannel();
                timelineGuide.layoutVideo();
                Log.i("ATV-GuidePreview", "channel="
                        + RokuSkin.str(channel, "getStream_id") + " fullscreen=false");
            } catch (Exception ignored) {
                RokuSkin.toast(a, "No se pudo abrir la vista previa del canal");
            }
        }

        void tuneFromGuide(Object channel, int position) {
            // The host's PIN dialog is restyled before tuning.
            AtvLiveChrome.styleAdultChannelPin(a, channel);
            try {
                RokuSkin.set(a, "is_full", false);
                focusedChannel = channel;
                focusedChannelPosition = position;
                playFocusedChannel();
                explicitFull = true;
                RokuSkin.set(a, "is_full", true);
                RokuSkin.privateCall(a, "setFull");
                Object selected = RokuSkin.get(a, "selectedChannel");
                // The guide closes only when the host's selected channel now matches.
                if (selected != null && RokuSkin.str(selected, "getStream_id")
                        .equals(RokuSkin.str(channel, "getStream_id")))
                    closeGuide();
            } catch (Exception ignored) {
                RokuSkin.toast(a, "No se pudo sintonizar el canal");
            }
        }

        void closeGuide() {
            // The timeline guide is closed first, then the full view or the preview layout is
            // restored.
            if (timelineGuide != null) {
                TimelineGuide panel = timelineGuide;
                timelineGuide = null;
                guideOpen = false;
                panel.close();
                if (full()) {
                    isolateFullViewport(); showPanel();
                } else {
                    layoutPlayer();
                }
                return;
            }
            // The generation increment invalidates loads for the older guide panel.
            guideOpen = false; guideGeneration++;
            if (guidePanel != null) guidePanel.setVisibility(View.GONE);
            if (!Atv4kSkin.guideClosed(this)) showPanel();
        }

        void guideFocusables(View view, List<View> sink) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view.isFocusable() && view.isEnabled()
                    && (!(view instanceof ViewGroup) || view.isClickable())) sink.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    guideFocusables(group.getChildAt(i), sink);
            }
        }

        void enterChannels() {
            // With the timeline open, its grid is focused instead.
            if (guideOpen && timelineGuide != null) {
                timelineGuide.focusGrid();
                return;
            }
            groupsOpen = false; toggleGroups(false, false); expandLiveNav(false);
            channels.requestFocusFromTouch();
            // Repeated after a post so the host cannot steal focus in the same frame.
            main.post(() -> {
                if (!a.isFinishing() && !full() && !guideOpen && !groupsOpen) {
                    toggleGroups(false, false); channels.requestFocusFromTouch();
                    Log.i("ATV-LiveEntry", "channels first categories=false"
                            + " focus=" + inside(a.getCurrentFocus(), channels));
                }
            });
        }

        void expandLiveNav(boolean expanded) {
            if (guideOpen && timelineGuide != null) {
                timelineGuide.expandNav(expanded); return;
            }
            // In full screen the menu is not expanded; the video is isolated again.
            if (full()) { isolateFullViewport(); return; }
            if (MobileSkin.liveLayout(this)) return;
            if (Atv4kSkin.liveExpand(this, expanded)) return;
            liveNavExpanded = expanded;
            // Expanding closes the category column.
            if (expanded || !groupsOpen) toggleGroups(false, false);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) liveNav.getLayoutParams();
            layout.width = (int) ((expanded ? 150 : 56) * s); liveNav.setLayoutParams(layout);
            liveNavLogo.setLayoutParams(RokuSkin.pos(16, 20, 24, 24, s));
            for (int i = 0; i < liveNavButtons.length; i++) {
                liveNavButtons[i].setText(expanded ? liveNavButtons[i].getContentDescription() : "");
                liveNavButtons[i].setLayoutParams(RokuSkin.pos(0, 67 + i * 41, expanded ? 148 : 55, 33, s));
            }
            AtvSidebarProfile.live(this);
            // A collapsed menu highlights entry 1, live.
            if (!expanded) liveIndicator(1); else liveNav.bringToFront();
        }

        void toggleGroups(boolean open, boolean focus) {
            if (full()) { isolateFullViewport(); return; }
            if (MobileSkin.enabled(a)) {
                groupsOpen = open;
                MobileSkin.liveLayout(this);
                return;
            }
            if (Atv4kSkin.liveGroups(this, open, focus)) return;
            if (open) expandLiveNav(false);
            groupsOpen = open; categories.setVisibility(open ? View.VISIBLE : View.GONE);
            categoryHeading.setVisibility(open ? View.VISIBLE : View.GONE);
            categoryDivider.setVisibility(open ? View.VISIBLE : View.GONE);
            // Content shifts left: -31 with groups open, -71 with the menu expanded, -169
            // collapsed; the guide widens to 432 - offset, which is 601 units collapsed.
            float offset = open ? -31 : (liveNavExpanded ? -71 : -169);
            View[] moving = {stage, name, this.program, time, description, date, group, channels, guide};
            for (View view : moving) view.setTranslationX(offset * s);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) guide.getLayoutParams();
            layout.width = (int) ((432 - offset) * s); guide.setLayoutParams(layout);
            if (focus) (open ? categories : channels).requestFocus();
        }

        boolean guideKey(KeyEvent event){
            // The timeline guide handles its own keys.
            if(timelineGuide!=null)return timelineGuide.key(event);
            int key=event.getKeyCode();
            if(key==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_UP)closeGuide();return true;}
            if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER){
                if(event.getAction()==KeyEvent.ACTION_UP){View f=a.getCurrentFocus();if(f!=null&&inside(f,guidePanel))f.performClick();}
                return true;
            }
            // Any key but the four directions is swallowed here.
            if(key<KeyEvent.KEYCODE_DPAD_UP||key>KeyEvent.KEYCODE_DPAD_RIGHT)return true;
            // Only down events move focus; the rest are consumed.
            if(event.getAction()!=KeyEvent.ACTION_DOWN)return true;
            View current=a.getCurrentFocus();
            if(current==null)return true;
            Rect from=new Rect();current.getGlobalVisibleRect(from);
            View best=null;float bestScore=Float.MAX_VALUE;
            List<View> targets=new ArrayList<>();guideFocusables(guidePanel,targets);
            // Pick the nearest focusable in the pressed direction, penalising sideways offset
            for(View candidate:targets){
                // Scores ahead distance plus five times the sideways offset; views less than 3 px
                // ahead are skipped.
                if(candidate==current)continue;
                Rect to=new Rect();if(!candidate.getGlobalVisibleRect(to))continue;
                float dx=to.centerX()-from.centerX(),dy=to.centerY()-from.centerY();
                float ahead=key==KeyEvent.KEYCODE_DPAD_RIGHT?dx:key==KeyEvent.KEYCODE_DPAD_LEFT?-dx:key==KeyEvent.KEYCODE_DPAD_DOWN?dy:-dy;
                if(ahead<=3f)continue;
                float across=key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT?Math.abs(dy):Math.abs(dx);
                float score=ahead+across*5f;
                if(score<bestScore){bestScore=score;best=candidate;}
            }
            if(best!=null){best.requestFocus();Rect bounds=new Rect();best.getDrawingRect(bounds);best.requestRectangleOnScreen(bounds,false);}
            else if(key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_UP)
                guideChannelScroll.smoothScrollBy(0,key==KeyEvent.KEYCODE_DPAD_DOWN?(int)(49f*s):-(int)(49f*s));
            return true;
        }
        boolean key(KeyEvent event){
            if(PortraitMobile.liveBack(this,event))return true;
            // On mobile, Back in the preview closes the page.
            if(MobileSkin.enabled(a)&&event.getKeyCode()==KeyEvent.KEYCODE_BACK&&!full()){
                if(event.getAction()==KeyEvent.ACTION_UP)a.finish();
                return true;
            }
            if(Atv4kSkin.liveKey(this,event))return true;
            int key=event.getKeyCode();
            if(guideOpen)return guideKey(event);
            if(!full()){
                View current=a.getCurrentFocus();
                // Back from the menu closes the page; from groups it opens the menu; otherwise it
                // opens the groups.
                if(key==KeyEvent.KEYCODE_BACK){
                    if(event.getAction()==KeyEvent.ACTION_UP){
                        if(inside(current,liveNav))a.finish();
                        else if(groupsOpen){toggleGroups(false,false);expandLiveNav(true);liveNavButtons[1].requestFocus();}
                        else toggleGroups(true,true);
                    }
                    return true;
                }
                if(inside(current,liveNav)){
                    int pos=1;for(int i=0;i<liveNavButtons.length;i++)if(liveNavButtons[i]==current)pos=i;
                    // Up and Down move within the menu, clamped at both ends.
                    if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){if(event.getAction()==KeyEvent.ACTION_DOWN)liveNavButtons[Math.max(0,Math.min(liveNavButtons.length-1,pos+(key==KeyEvent.KEYCODE_DPAD_DOWN?1:-1)))].requestFocus();return true;}
                    if(key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_UP)enterChannels();return true;}
                    if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER){if(event.getAction()==KeyEvent.ACTION_UP)liveNavButtons[pos].performClick();return true;}
                    if(key==KeyEvent.KEYCODE_DPAD_LEFT)return true;
                }
                if(key==KeyEvent.KEYCODE_DPAD_LEFT&&inside(current,channels)){if(event.getAction()==KeyEvent.ACTION_DOWN)toggleGroups(true,true);return true;}
                if(key==KeyEvent.KEYCODE_DPAD_RIGHT&&inside(current,categories)){if(event.getAction()==KeyEvent.ACTION_DOWN)toggleGroups(false,true);return true;}
                if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER){
                    // OK on a channel previews or opens it full screen.
                    if(inside(current,channels)){if(event.getAction()==KeyEvent.ACTION_UP)openFocusedChannel();return true;}
                    if(current==previewButton){if(event.getAction()==KeyEvent.ACTION_UP)previewButton.performClick();return true;}
                }
                if(key==KeyEvent.KEYCODE_BACK&&inside(current,categories)){if(event.getAction()==KeyEvent.ACTION_UP){toggleGroups(false,false);expandLiveNav(true);liveNavButtons[1].requestFocus();}return true;}
                if(key==KeyEvent.KEYCODE_DPAD_RIGHT&&inside(current,channels)){if(event.getAction()==KeyEvent.ACTION_DOWN)previewButton.requestFocus();return true;}
                if((key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_LEFT)&&current==previewButton){if(event.getAction()==KeyEvent.ACTION_DOWN)channels.requestFocus();return true;}
                return false;
            }
            if(key==KeyEvent.KEYCODE_BACK){
                if(event.getAction()==KeyEvent.ACTION_UP){
                    // In full screen Back hides the panel, then leaves full screen and opens the
                    // guide.
                    if(fullPanel!=null&&fullPanel.getVisibility()==View.VISIBLE)hidePanel();
                    else try{panelNavigation=false;set(a,"is_full",false);privateCall(a,"setFull");showChannelGuide();}catch(Exception ignored){}
                }
                return true;
            }
            if(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_PAGE_UP||key==KeyEvent.KEYCODE_PAGE_DOWN){
                // Channel and page keys switch channel once per press, ignoring repeats.
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){panelNavigation=false;playerAction(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_PAGE_UP?1:0);}
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){
                if(event.getAction()==KeyEvent.ACTION_UP){
                    // OK runs the focused panel control or shows the panel.
                    if(panelNavigation&&fullPanel!=null&&fullPanel.getVisibility()==View.VISIBLE)playerAction(controlIndex);
                    else{panelNavigation=true;showPanel();}
                }
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_UP){
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)showGuide();
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT){
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
                    // With the panel, Left and Right move between the seven controls; without it
                    // they change channel.
                    if(panelNavigation&&fullPanel!=null&&fullPanel.getVisibility()==View.VISIBLE){controlIndex=Math.max(0,Math.min(6,controlIndex+(key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1)));showPanel();}
                    else{panelNavigation=false;playerAction(key==KeyEvent.KEYCODE_DPAD_LEFT?0:1);}
                }
                return true;
            }
            if(key==KeyEvent.KEYCODE_DPAD_DOWN){
                if(event.getAction()==KeyEvent.ACTION_DOWN){panelNavigation=true;showPanel();}
                return true;
            }
            return false;
        }
        void playerAction(int action){
            // Actions: 0 previous, 1 next, 2 guide, 3 audio, 4 subtitles, 5 favourite, 6 reload.
            if(MobileSkin.liveAction(this,action))return;
            if(action==2){showGuide();return;}
            if(action==3||action==4){LiveTrackWindow.show(this,action==4);return;}
            try{
                String before=str(get(a,"selectedChannel"),"getStream_id");
                // Any action keeps the panel up for 7 s.
                panelUntil=System.currentTimeMillis()+7000;
                // The host asks its parental PIN before a protected channel plays; that dialog gets the skin's look.
                if(action==0||action==1)AtvLiveChrome.styleHostPin(a);
                if(action==0)privateCall(a,"playPreviousChannel");
                else if(action==1)privateCall(a,"playNextChannel");
                else if(action==6){Object channel=get(a,"selectedChannel");Method m=a.getClass().getDeclaredMethod("playSelectedChannel",Class.forName("com.flextv.livestore.models.EPGChannel"));m.setAccessible(true);m.invoke(a,channel);}
                else{
                    String field=action==2?"image_epg":action==3?"image_audio":action==4?"image_subtitle":"image_fav";
                    ((View)get(a,field)).performClick();
                }
                // The hint shows the action's name.
                if(fullHint!=null)fullHint.setText(new String[]{"Canal anterior","Canal siguiente","Guía","Audio","Subtítulos","Favorito","Recargar canal"}[action]);
                // Channel changes log the stream ids before and after.
                if(action==0||action==1||action==6){
                    String after=str(get(a,"selectedChannel"),"getStream_id");
                    Log.i("ATV-LiveControls","action="+action+" before="+before+" after="+after);
                    if(full())showPanel();
                }
            }
            catch(Exception ignored){toast(a,"Esta opción no está disponible en este canal");}
        }
        void panelAdd(View view,float x,float y,float w,float h){fullPanel.addView(view,pos(x,y,w,h,s));}
        /**
         * The panel is built once and then shown and refreshed.
         */
        void showPanel(){
            if(fullPanel==null){
                fullPanel=new FrameLayout(a);root.addView(fullPanel,new FrameLayout.LayoutParams(-1,-1));
                panelAdd(txt("E N  V I V O",10,RED),42,385,290,17);TextView live=txt("●",10,RED);panelAdd(live,30,385,10,17);AlphaAnimation blink=new AlphaAnimation(.2f,1f);blink.setDuration(650);blink.setRepeatMode(Animation.REVERSE);blink.setRepeatCount(Animation.INFINITE);live.startAnimation(blink);
                View bg=new View(a);bg.setBackground(shape(0xe6080a0d,0,8*s));panelAdd(bg,20,398,920,117);
                fullLogo=new LiveLogoView(a);fullLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);panelAdd(fullLogo,70,408,90,54);
                fullNumber=txt("",16,WHITE);panelAdd(fullNumber,30,420,35,30);
                fullName=txt("",12,WHITE);fullName.setGravity(Gravity.CENTER);fullName.setMaxLines(1);fullName.setEllipsize(TextUtils.TruncateAt.END);panelAdd(fullName,55,477,124,24);
                View divider=new View(a);divider.setBackgroundColor(0xff606369);panelAdd(divider,183,410,1,93);
                fullProgram=txt("",17,WHITE);fullProgram.setMaxLines(1);fullProgram.setEllipsize(TextUtils.TruncateAt.END);panelAdd(fullProgram,200,410,550,28);
                fullTime=txt("",12,SOFT);fullTime.setSingleLine(true);panelAdd(fullTime,200,444,85,22);
                fullNext=txt("",12,WHITE);fullNext.setSingleLine(true);fullNext.setEllipsize(TextUtils.TruncateAt.END);panelAdd(fullNext,200,478,350,25);
                fullClock=txt("",12,WHITE);fullClock.setGravity(Gravity.RIGHT);panelAdd(fullClock,813,414,108,22);
                fullProgress=new ProgressBar(a,null,android.R.attr.progressBarStyleHorizontal);fullProgress.setProgressTintList(ColorStateList.valueOf(RED));fullProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff51545a));panelAdd(fullProgress,287,447,150,3);
                String[] names={"≪","≫","▤","♪","CC","♡","↻"},desc={"Canal anterior","Canal siguiente","Guía de programación","Audio","Subtítulos","Favorito","Recargar canal"};
                fullButtons=new Button[7];
                for(int i=0;i<7;i++){
                    final int action=i;
                    Button b=new PlayerControl(a,i);b.setOnClickListener(v->playerAction(action));
                    b.setPadding(0,0,0,0);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,(i==4?10:18)*s);b.setContentDescription(desc[i]);
                    StateListDrawable state=new StateListDrawable();
                    // The state drawable is built but the buttons draw their own background.
                    state.addState(new int[]{android.R.attr.state_focused},shape(RED,0,100*s));
                    state.addState(new int[]{},shape(0xff151d23,0xff111315,100*s));
                    b.setBackgroundColor(0);
                    b.setOnFocusChangeListener((v,f)->{if(f){panelNavigation=true;controlIndex=action;if(fullHint!=null)fullHint.setText(controlName(action));v.invalidate();}});
                    panelAdd(b,570+i*46,469,34,34);fullButtons[i]=b;
                }
                fullHint=txt("Canal anterior",9,SOFT);fullHint.setGravity(Gravity.RIGHT);panelAdd(fullHint,725,503,173,15);
                TextView help=txt("◀ ▶ cambia canal · OK controles · ↑ guía · Atrás oculta la barra / vuelve",9,SOFT);help.setGravity(Gravity.CENTER);panelAdd(help,250,521,650,17);
            }
            // Showing the panel extends it by 7 s.
            fullPanel.setVisibility(View.VISIBLE);fullPanel.bringToFront();panelUntil=System.currentTimeMillis()+7000;
            if(panelNavigation)fullButtons[controlIndex].requestFocus();
            fullHint.setText(controlName(controlIndex));
            updatePanel();
            MobileSkin.liveControls(this);
            LiveMobileHud.showNativeRequest(this);
        }
        void updatePanel(){
            try{
                ((View)get(a,"ly_control")).setVisibility(View.GONE);
                Object channel=get(a,"selectedChannel");
                if(channel!=null){
                    fullName.setText(str(channel,"getName"));fullNumber.setText(str(channel,"getNum"));
                    // The logo loads only when the address changed.
                    String url=str(channel,"getStream_icon");if(!url.equals(logoUrl)){logoUrl=url;image(fullLogo,url,240);}
                }
                LiveEpg.Event now=channel==null?null:currentEpg(str(channel,"getStream_id"));
                fullProgram.setText(now==null?"Programación no disponible":now.title);
                fullTime.setText(now==null?"":now.start);
                fullNext.setText(now==null?"":now.end+"     "+LiveEpg.nextTitle(LiveEpg.get(a,str(channel,"getStream_id"),()->refreshEpg()),now));
                fullClock.setText(new SimpleDateFormat(clockPattern(a),new Locale("es","MX")).format(new Date()));
                fullProgress.setMax(1000);
                // Progress in thousandths: a programme from 10:00 to 11:00 at 10:15 shows 250.
                fullProgress.setProgress(now==null||now.ends<=now.begins?0:(int)Math.max(0,Math.min(1000,(System.currentTimeMillis()-now.begins)*1000/(now.ends-now.begins))));
                // The panel hides once its time passes.
                if(System.currentTimeMillis()>panelUntil)hidePanel();
            }catch(Exception ignored){}
        }
        String controlName(int i){return new String[]{"Canal anterior","Canal siguiente","Guía de programación","Audio","Subtítulos","Favorito","Recargar canal"}[i];}
        String textField(String id){try{return ((TextView)get(a,id)).getText().toString();}catch(Exception e){return "";}}
        void openSearchSelection(){
            String wanted=a.getIntent().getStringExtra("atv_search_stream");
            // Only runs for a stream passed from search; the extra is removed so it runs once.
            if(wanted==null||wanted.isEmpty())return;
            a.getIntent().removeExtra("atv_search_stream");
            // Retry a few times while the channel list loads; on the first miss, open the channel's category
            main.postDelayed(new Runnable(){int tries;public void run(){
                if(a.isFinishing()||a.isDestroyed())return;
                try{
                    Object channel=null;
                    Object channels=get(a,"epgChannels");int index=0;
                    if(channels instanceof Iterable)for(Object current:(Iterable<?>)channels){if(wanted.equals(str(current,"getStream_id"))){channel=current;break;}index++;}
                    if(channel==null&&tries++==0){
                        Object live=invoke(realm(),"getLiveChannelsByKey",new Class<?>[]{String.class,boolean.class},"",true);
                        String category=null;
                        if(live instanceof Iterable)for(Object current:(Iterable<?>)live)if(wanted.equals(str(current,"getStream_id"))){category=str(current,"getCategory_id");break;}
                        if(category!=null){
                            Object categories=get(a,"categoryModels");
                            if(categories instanceof List)for(int i=0;i<((List<?>)categories).size();i++){Object current=((List<?>)categories).get(i);if(category.equals(str(current,"getId"))){Method m=a.getClass().getDeclaredMethod("lambda$onCreate$0",Class.forName("com.flextv.livestore.models.CategoryModel"),Integer.class,Boolean.class);m.setAccessible(true);m.invoke(a,current,i,true);break;}}
                        }
                    }
                    if(channel!=null){
                        // A channel blocked for this profile shows a message instead of playing.
                        if(!allowedItem(a,new Item(channel,"live")))toast(a,"Este canal no está disponible en este perfil");
                        else{set(a,"channel_pos",index);Method m=a.getClass().getDeclaredMethod("playSelectedChannel",Class.forName("com.flextv.livestore.models.EPGChannel"));m.setAccessible(true);m.invoke(a,channel);if(timelineGuide!=null)timelineGuide.categoryChanged();}
                    }
                    else if(tries<4)main.postDelayed(this,250);
                    else toast(a,"El canal no está disponible en la lista actual");
                }catch(Exception e){toast(a,"No se pudo abrir el canal seleccionado");}
            }},250);
        }

        boolean full() {
            // Reads the host's full-screen flag; false when unreadable.
            try { return Boolean.TRUE.equals(get(a, "is_full")); } catch(Exception ignored) { return false; }
        }

        void layoutPlayer() {
            // A floating player keeps its own layout.
            if(PlaybackRotation.keepFloating(a)) return;
            try {
                boolean full=full();
                try { invoke(get(a,"playerView"),"setResizeMode",new Class<?>[]{int.class},full?originalResizeMode:4); } catch(Exception ignored) { }
                // Full screen not requested by the skin is reverted to the preview.
                if(full&&!explicitFull) {
                    set(a,"is_full",false); privateCall(a,"setFull"); return;
                }
                // In the preview, the isolation state is undone.
                if(!full) { explicitFull=false; restorePreviewViewport(); }
                surface.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
                if(full) {
                    stage.setTranslationX(0f);
                    // Full screen stretches the stage over the whole 960x540 grid.
                    stage.setLayoutParams(RokuSkin.pos(0,0,960,540,s));
                    stage.setPadding(0,0,0,0); stage.setClipToOutline(false);
                    stage.setBackgroundColor(0xFF000000); stage.setForeground(null);
                    previewButton.setVisibility(View.GONE); previewHint.setVisibility(View.GONE);
                    stage.bringToFront(); showPanel();
                } else {
                    if(fullPanel!=null) fullPanel.setVisibility(View.GONE);
                    // The preview returns to its 320x180 frame.
                    stage.setLayoutParams(RokuSkin.pos(251,24,320,180,s));
                    stage.setPadding((int)(2*s),(int)(2*s),(int)(2*s),(int)(2*s));
                    stage.setBackground(RokuSkin.shape(0xFF000000,RED,s*7)); stage.setClipToOutline(true);
                    stage.setForeground(RokuSkin.shape(0,RED,s*7));
                    previewButton.setVisibility(View.VISIBLE); previewHint.setVisibility(View.VISIBLE);
                    toggleGroups(groupsOpen,false);
                    categories.setVisibility(groupsOpen?View.VISIBLE:View.GONE); channels.setVisibility(View.VISIBLE);
                }
                // Other skins adjust last, then full screen isolates the video.
                Atv4kSkin.fullViewport(this,full); MobileSkin.liveLayout(this); if(full) isolateFullViewport(); if(guideOpen&&timelineGuide!=null) timelineGuide.layoutVideo();
                Log.i("ATV-LiveViewport","full="+full+" sameParent="+(surface.getParent()==stage));
            } catch(Exception e) { Log.e("ATV-Live","Player size",e); }
        }

        void updateVisibleRows() {
            if(channels instanceof ViewGroup) {
                ViewGroup list=(ViewGroup)channels;
                // Every row is fully opaque.
                for(int i=0;i<list.getChildCount();i++) list.getChildAt(i).setAlpha(1);
            }
        }

        void styleRows() {
            if(MobileSkin.liveRows(this)) return;
            if(Atv4kSkin.styleRows(this)) return;
            if(categories instanceof ViewGroup) {
                ViewGroup list=(ViewGroup)categories;
                for(int i=0;i<list.getChildCount();i++) {
                    // Category rows drop their count badge and wrap names to two lines.
                    View row=list.getChildAt(i); TextView name=row.findViewById(id(a,"txt_name")); TextView badge=row.findViewById(id(a,"txt_count"));
                    if(badge!=null) badge.setVisibility(View.GONE);
                    if(name!=null) {
                        name.setSingleLine(false); name.setMaxLines(2); name.setEllipsize(null);
                        name.setTextSize(TypedValue.COMPLEX_UNIT_PX,s*10); name.setTextColor(WHITE); AtvLiveChrome.categoryRow(row,name,s);
                    }
                }
            }
            if(channels instanceof ViewGroup) {
                ViewGroup list=(ViewGroup)channels;
                for(int i=0;i<list.getChildCount();i++) {
                    View row=list.getChildAt(i); TextView name=row.findViewById(id(a,"txt_name"));
                    if(name!=null) {
                        // Focused rows get the theme surface with an accent outline.
                        name.setTextSize(TypedValue.COMPLEX_UNIT_PX,s*12); boolean selected=row.hasFocus(); name.setTextColor(WHITE);
                        TextView item=row.findViewById(id(a,"txt_num")); if(item!=null) item.setTextColor(WHITE);
                        row.setBackground(RokuSkin.shape(selected?0xFF221112:0xFF111315,selected?RED:0,s*5));
                    }
                }
            }
        }

        /**
         * Timeline beside the channel list, drawn on canvas.
         */
        class Guide extends View {
            Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

            Guide() { super(a); setFocusable(false); }

            void words(Canvas canvas, String value, float x, float y, int color, int size, float width) {
                paint.setColor(color); paint.setTypeface(type(a)); paint.setTextSize(size*s);
                while(value.length()>1 && paint.measureText(value)>width) value=value.substring(0,value.length()-2)+"…";
                canvas.drawText(value,x,y,paint);
            }

            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // half-hour slots starting at the current half hour, two for each hour of guideHours
                long slot=1800000L; long now=System.currentTimeMillis(); int slots=2*store(a).getInt("guideHours",1);
                // The window starts at the current half hour and spans guideHours; with 2 hours, at
                // 10:47 it covers 10:30 to 12:30.
                long start=now/slot*slot; long span=slots*slot; float wide=getWidth();
                // Half-hour labels along the top.
                SimpleDateFormat format=new SimpleDateFormat(clockPattern(a),new Locale("es","MX"));
                for(int i=0;i<slots;i++) words(canvas,format.format(new Date(start+i*slot)),i*wide/slots+3*s,7*s,WHITE,10,wide/slots-5*s);
                canvas.save(); canvas.clipRect(0,19*s,getWidth(),getHeight());
                float top=Float.MAX_VALUE; float bottom=0;
                if(channels instanceof ViewGroup) {
                    ViewGroup list=(ViewGroup)channels;
                    for(int index=0;index<list.getChildCount();index++) {
                        // Converts row positions into this view's coordinates, since both share
                        // the root.
                        View row=list.getChildAt(index); float y=row.getTop()+channels.getTop()-getTop();
                        float end=row.getBottom()+channels.getTop()-getTop();
                        // Rows outside the list are skipped.
                        if(row.getBottom()<=0||row.getTop()>=channels.getHeight()) continue;
                        top=Math.min(top,y); bottom=Math.max(bottom,end); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF111315); canvas.drawRect(1,y,wide-1,end-1,paint);
                        boolean painted=false;
                        try {
                            int position=(Integer)invoke(channels,"getChildAdapterPosition",new Class<?>[]{View.class},row);
                            Object adapter=get(a,"channelAdapter"); List<?> items=(List<?>)get(adapter,"epgChannels");
                            if(position>=0&&position<items.size()) {
                                List<LiveEpg.Event> events=LiveEpg.get(a,str(items.get(position),"getStream_id"),() -> invalidate());
                                if(events!=null) {
                                    for(LiveEpg.Event event:events) {
                                        // Programmes outside the window, or 24 h or longer, are
                                        // skipped.
                                        if(event.ends<=start||event.begins>=start+span||event.ends-event.begins>=86400000L) continue; painted=true;
                                        // With a window of 10:30 to 12:30 and 432 units, 11:00 to
                                        // 11:30 maps to 108 to 216.
                                        float left=Math.max(0,(event.begins-start)/(float)span)*wide;
                                        float right=Math.min(1,(event.ends-start)/(float)span)*wide;
                                        paint.setColor(row.hasFocus()?0xFF351719:0xFF18212B); canvas.drawRect(left+1,y+1,right-1,end-1,paint);
                                        canvas.save(); canvas.clipRect(left+3,y,right-3,end); words(canvas,event.title,left+6*s,(y+end)/2f+4*s,WHITE,10,Math.max(1,right-left-12*s)); canvas.restore();
                                    }
                                }
                            }
                        } catch(Exception ignored) { }
                        // Rows without data show a note.
                        if(!painted) words(canvas,"Información no disponible",7*s,(y+end)/2f+4*s,WHITE,10,wide-14*s);
                    }
                }
                // A red line marks the current time.
                float x=(System.currentTimeMillis()-start)/(float)span*wide; paint.setColor(RED); paint.setStrokeWidth(1.5f*s); if(bottom>top) canvas.drawLine(x,top,x,bottom,paint);
                canvas.restore();
            }
        }
    }

    /**
     * Device activation screen: issues a code, polls for approval and links the account. serial
     * acts as a token, so callbacks from replaced flows are ignored.
     */
    static class Login {
        final Activity activity, a;
        FrameLayout frame;
        TextView code, status, expiry;
        Button manualButton;
        EditText user, pass;
        float scale;
        long deadline;
        int serial = 1;
        boolean linking, manualAllowed, nativeCheckAllowed, manualMode;
        /**
         * verifier stays on the device; only its hash is sent.
         */
        String verifier = "", linkCode = "";

        Login(Activity a){
            activity = this.a = a;
            DisplayMetrics m = a.getResources().getDisplayMetrics();
            scale = Math.min(m.widthPixels / 960f, m.heightPixels / 540f);
        }

        void add(View v, float x, float y, float w, float h) {
            frame.addView(v, pos(x, y, w, h, scale));
        }

        TextView label(String s, float size, int color) {
            TextView t = text(activity, s, 16, color);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
            return t;
        }

        Button btn(String s, Runnable action) {
            Button b = button(activity, s, new View.OnClickListener(){public void onClick(View v){action.run();}});
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scale);
            return b;
        }

        void base() {
            frame = new FrameLayout(activity);
            frame.setBackgroundColor(BG);
            add(asset(activity, "logo.png"), 820, 22, 95, 90);
        }

        void show() throws Exception {
            // Resets manual state and rebuilds the screen.
            manualMode = false;
            manualAllowed = false;
            manualButton = null;
            base();
            add(label("Activa tu dispositivo", 34, WHITE), 65, 52, 740, 60);
            add(label("1. Proporciona el código a tu vendedor.", 19, WHITE), 65, 125, 820, 35);
            add(label("2. Espera el inicio de sesión y disfruta del contenido de Atv_20M.", 19, WHITE), 65, 165, 820, 38);
            code = label("--------", 65, WHITE); code.setGravity(Gravity.CENTER); code.setLetterSpacing(0.22f);
            add(code, 90, 245, 780, 95);
            status = label("Solicitando código de activación…", 16, SOFT); status.setGravity(Gravity.CENTER);
            add(status, 120, 355, 720, 30);
            expiry = label("", 15, SOFT); expiry.setGravity(Gravity.CENTER);
            add(expiry, 120, 389, 720, 28);
            add(btn("Generar nuevo código", new Runnable(){public void run(){issue();}}), 255, 437, 450, 40);
            manualAccess(null);
            MobileSkin.login(this);
            activity.setContentView(frame);
            set(activity, "status", status);
            issue();
        }

        void manual() {
            // Manual login needs the server's permission.
            if(!manualAllowed){ toast(activity,"El acceso manual no está autorizado para este dispositivo"); return; }
            // Increments the serial, ending the code polling.
            manualMode = true; serial++; linking = false;
            base();
            add(label("Inicia sesión con tu usuario de Atv_20M", 30, WHITE), 65, 45, 750, 60);
            add(label("Acceso alternativo con la cuenta de tu proveedor.", 17, SOFT), 65, 113, 790, 35);
            add(label("Usuario", 17, WHITE), 65, 166, 650, 25);
            add(label("Contraseña", 17, WHITE), 65, 266, 650, 25);
            user = new EditText(activity); user.setSingleLine(true); user.setTextColor(WHITE); user.setTypeface(type(activity)); user.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * scale); user.setBackground(focus());
            add(user, 65, 197, 650, 53);
            pass = new EditText(activity); pass.setSingleLine(true); pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setTextColor(WHITE); pass.setTypeface(type(activity)); pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * scale); pass.setBackground(focus());
            add(pass, 65, 298, 650, 53);
            status = label("", 15, SOFT); add(status, 65, 363, 770, 35);
            Button enter = btn("Entrar", new Runnable(){public void run(){enterManual();}});
            add(enter, 65, 420, 250, 45);
            add(btn("Volver a activación", new Runnable(){public void run(){try{show();}catch(Exception e){toast(activity,"No se pudo abrir la activación.");}}}), 340, 420, 375, 45);
            try {
                set(activity,"username",user); set(activity,"password",pass); set(activity,"userConnect",enter); set(activity,"status",status);
            } catch(Exception ignored) {}
            MobileSkin.login(this);
            activity.setContentView(frame); user.requestFocus();
        }

        void enterManual() {
            if(linking || !manualAllowed) return;
            // Polls again to confirm manual access before the host login.
            linking = true; final int token = serial; status.setText("Comprobando permiso de acceso…");
            new Thread(new Runnable(){public void run(){
                JSONObject result = null;
                try{result=postLink(activity,new JSONObject().put("op","poll").put("code",linkCode).put("verifier",verifier));}catch(Exception ignored){}
                final boolean allowed = result!=null&&result.optBoolean("manual_allowed",false);
                main.post(new Runnable(){public void run(){
                    linking=false; if(token!=serial||activity.isFinishing()) return;
                    manualAllowed=allowed;
                    if(!allowed){status.setText("Tu proveedor ocultó el acceso por usuario. Vuelve a la activación por código.");return;}
                    // Allowing the native check hands the login to the host.
                    try{nativeCheckAllowed=true; privateCall(activity,"loginUser");}catch(Exception e){status.setText("No se pudo validar la cuenta.");}
                }});
            }}, "ATV-Manual-Policy").start();
        }

        void manualAccess(JSONObject response) {
            // The button shows only when the server allows manual access.
            manualAllowed = response!=null&&response.optBoolean("manual_allowed",false);
            if(manualButton==null){manualButton=btn("Entrar con usuario y contraseña", new Runnable(){public void run(){manual();}});add(manualButton,255,485,450,36);}
            manualButton.setVisibility(manualAllowed?View.VISIBLE:View.GONE);
        }

        void issue() {
            if(linking || activity.isFinishing()) return;
            // A new serial starts a new flow and cancels the old one.
            manualAllowed=false; if(manualButton!=null)manualButton.setVisibility(View.GONE); linking = true; final int token = ++serial;
            code.setText("--------"); expiry.setText(""); status.setText("Solicitando código de activación…");
            new Thread(new Runnable(){public void run(){
                // The secret is 64 hex characters; the server receives its hash.
                final String secret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                JSONObject result = null;
                try {
                    String id = String.valueOf(get(activity,"deviceId"));
                    result = postLink(activity, new JSONObject()
                        .put("op","issue")
                        .put("device", hash("android-atv20m:" + id))
                        .put("challenge", hash(secret))
                        .put("model", "Atv_20M · " + Build.MODEL));
                } catch(Exception ignored) {}
                final JSONObject response = result;
                main.post(new Runnable(){public void run(){
                    linking = false; if(token != serial || activity.isFinishing()) return;
                    String next = response == null ? "" : response.optString("code");
                    // A code must be eight letters or digits.
                    if(!next.matches("[A-Za-z0-9]{8}")) {
                        code.setText("--------");
                        status.setText(androidActivationConfigured(activity) ? "No se pudo obtener un código. Genera uno nuevo." : "Activación Android pendiente de configurar en el panel.");
                        return;
                    }
                    // The code is valid for 15 minutes.
                    verifier = secret; linkCode = next; code.setText(next); manualAccess(response); deadline = SystemClock.elapsedRealtime() + 15L * 60L * 1000L;
                    status.setText("Esperando activación…"); tick(token); poll(token);
                }});
            }}, "ATV-Link-Issue").start();
        }

        void tick(final int token) {
            if(token != serial || activity.isFinishing()) return;
            // Counts down to 0; at 0 the serial is increased, ending the poll.
            long seconds = Math.max(0, (deadline - SystemClock.elapsedRealtime()) / 1000L);
            expiry.setText("Tu código expira en 15 minutos · " + String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L));
            if(seconds == 0L) {
                status.setText("El código ha vencido. Genera uno nuevo.");
                serial++;
                return;
            }
            main.postDelayed(new Runnable(){public void run(){tick(token);}}, 1000L);
        }

        void poll(final int token) {
            // Polls stop once the serial changes or the deadline passes.
            if(token != serial || activity.isFinishing() || SystemClock.elapsedRealtime() >= deadline) return;
            new Thread(new Runnable(){public void run(){
                JSONObject poll = null;
                try {
                    poll = postLink(activity, new JSONObject().put("op", "poll").put("code", linkCode).put("verifier", verifier));
                } catch(Exception ignored) {}
                final JSONObject response = poll;
                main.post(new Runnable(){public void run(){
                    if(token != serial || activity.isFinishing()) return;
                    if(response!=null)manualAccess(response);
                    if(response != null && "success".equals(response.optString("status"))) linkAccount(response, token);
                    else if(response != null && ("trial_used".equals(response.optString("status")) || "update_required".equals(response.optString("status")))) {
                        status.setText("trial_used".equals(response.optString("status")) ? "Demo ya utilizado. Contacta a tu vendedor." : "El panel solicita actualizar la aplicación.");
                        serial++;
                    } else main.postDelayed(new Runnable(){public void run(){poll(token);}}, 5000L);
                }});
            }}, "ATV-Link-Poll").start();
        }

        void linkAccount(final JSONObject response, final int token) {
            status.setText("Validando activación…");
            new Thread(new Runnable(){public void run(){
                boolean saved = false;
                try {
                    String server = response.getString("server").replaceAll("/+$","");
                    String username = response.getString("name"), password = response.getString("passw");
                    // Only http or https server addresses are accepted.
                    URL url = new URL(server); if(!url.getProtocol().matches("https?")) throw new IOException();
                    String query = "username=" + URLEncoder.encode(username,"UTF-8") + "&password=" + URLEncoder.encode(password,"UTF-8");
                    JSONObject auth = new JSONObject(read(server + "/player_api.php?" + query)).getJSONObject("user_info");
                    long expiry = auth.optLong("exp_date");
                    // The account must be authorised, active and not expired.
                    if(auth.optInt("auth") != 1 || !"Active".equalsIgnoreCase(auth.optString("status")) || (expiry > 0L && expiry * 1000L <= System.currentTimeMillis())) throw new IOException();
                    Class<?> panel = Class.forName("com.garlafen.ibo.PanelManual");
                    Method post = panel.getDeclaredMethod("post", String.class, String.class, boolean.class);
                    post.setAccessible(true);
                    JSONObject value = new JSONObject().put("mac", String.valueOf(get(activity, "mac"))).put("url", server + "/get.php?" + query + "&type=m3u_plus&output=ts");
                    // Submits the playlist address; success needs status "ok".
                    saved = "ok".equals(new JSONObject((String) post.invoke(null, "submit_url", value.toString(), false)).optString("status"));
                    if(!saved) throw new IOException();
                } catch(Exception e) { Log.w("ATV-Skin", "Account linking failed"); }
                final boolean accepted = saved;
                main.post(new Runnable(){public void run(){
                    if(token != serial || activity.isFinishing()) return;
                    if(accepted) {
                        // On success the host check runs with the stored link.
                        nativeCheckAllowed=true; status.setText("Cuenta vinculada. Preparando acceso…"); serial++;
                        try { Method check = activity.getClass().getDeclaredMethod("check", boolean.class); check.setAccessible(true); check.invoke(activity, true); }
                        catch(Exception e) { toast(activity, "Cierra y vuelve a abrir para consultar tu activación."); }
                    } else { status.setText("No se pudo vincular. Contacta a tu vendedor."); serial++; }
                }});
            }}, "ATV-Link-Account").start();
        }
    }

    /**
     * Round live control drawn on a 32-unit canvas scaled to the button.
     */
    static class PlayerControl extends Button {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int icon;
        PlayerControl(Context c, int i){super(c); icon=i; setText(""); setFocusable(true);
            setElevation(0); setStateListAnimator(null); }
        @Override protected void onDraw(Canvas c){
            // Scales so 32 units fill the smaller side.
            super.onDraw(c); c.save(); float s=Math.min(getWidth(),getHeight())/32f; c.translate(getWidth()/2f,getHeight()/2f); c.scale(s,s);
            p.setStyle(Paint.Style.FILL); p.setColor(isFocused() ? RED : PANEL); c.drawCircle(0,0,13,p);
            if(!isFocused()){p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(0xff39424a); c.drawCircle(0,0,13,p);}
            // Corner brackets marking the focused control.
            if(isFocused()){p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(RED); Path focus=new Path(); focus.moveTo(-16,-10); focus.lineTo(-16,-16); focus.lineTo(-10,-16); focus.moveTo(16,10); focus.lineTo(16,16); focus.lineTo(10,16); c.drawPath(focus,p);}
            p.setColor(WHITE); p.setStrokeWidth(1.5f); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND); p.setStyle(Paint.Style.STROKE);
            // Icons 0 and 1 draw two arrows pointing left or right.
            if(icon<2){p.setStyle(Paint.Style.FILL);Path arrows=new Path();for(int i=0;i<2;i++){float x=i*6-6;if(icon==0){arrows.moveTo(x-3,0);x+=2;}else{arrows.moveTo(x+6,0);x+=1;}arrows.lineTo(x,-4);arrows.lineTo(x,4);arrows.close();}c.drawPath(arrows,p);}
            else if(icon==2){c.drawRect(-7,-6,7,6,p);c.drawRect(-5,-4,5,4,p);for(int y=-2;y<=2;y+=2)c.drawLine(-3,y,3,y,p);}
            else if(icon==3){Path speaker=new Path();speaker.moveTo(-7,-2);speaker.lineTo(-4,-2);speaker.lineTo(0,-6);speaker.lineTo(0,6);speaker.lineTo(-4,2);speaker.lineTo(-7,2);speaker.close();p.setStyle(Paint.Style.FILL);c.drawPath(speaker,p);p.setStyle(Paint.Style.STROKE);c.drawArc(0,-4,6,4,-65,130,false,p);c.drawArc(-1,-7,11,7,-60,120,false,p);}
            else if(icon==4){c.drawRoundRect(-7,-5,7,5,1,1,p);p.setTextSize(7);p.setTypeface(Typeface.DEFAULT_BOLD);p.setTextAlign(Paint.Align.CENTER);p.setStyle(Paint.Style.FILL);c.drawText("CC",0,2.5f,p);}
            else if(icon==5){Path heart=new Path();heart.moveTo(0,6);heart.cubicTo(-3,3,-8,0,-6,-4);heart.cubicTo(-4,-7,-1,-5,0,-3);heart.cubicTo(2,-6,5,-7,7,-4);heart.cubicTo(9,0,3,4,0,6);c.drawPath(heart,p);}
            else{c.drawArc(-6,-6,6,6,-40,300,false,p);Path arrowHead=new Path();arrowHead.moveTo(6,-7);arrowHead.lineTo(6,-1);arrowHead.lineTo(1,-2);p.setStyle(Paint.Style.FILL);arrowHead.close();c.drawPath(arrowHead,p);}
            c.restore();
        }
    }

    /** Red rounded outline drawn over a wider light rim. */
    static class PosterCorners extends Drawable {
        /**
         * u is the design scale; the rim is 5 units wide with a 2-unit accent line.
         */
        final float u; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        PosterCorners(float unit){u=unit;}
        @Override public void draw(Canvas c){ Rect r=getBounds(); float inset=u*2.5f, radius=u*8f;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(u*5f); p.setColor(WHITE); c.drawRoundRect(r.left+inset,r.top+inset,r.right-inset,r.bottom-inset,radius,radius,p);
            p.setStrokeWidth(u*2f); p.setColor(RED); c.drawRoundRect(r.left+inset,r.top+inset,r.right-inset,r.bottom-inset,radius,radius,p); }
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);} }


}

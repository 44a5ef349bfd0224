package com.garlafen.ibo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RokuSkin {
    static int RED = 0xFFC21807;
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The cache is measured in bytes because sizeOf returns the bitmap byte count. At 4 bytes per
     * pixel a 1280x720 bitmap takes 3,686,400 bytes, so about five fit.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Keyed weakly by Activity so a destroyed activity and its screen can be collected without
     * explicit removal.
     */
    static final WeakHashMap<Activity, Screen> screens = new WeakHashMap<>();
    static final WeakHashMap<Activity, Long> exitBackTimes = new WeakHashMap<>();
    static final WeakHashMap<Activity, LiveScreen> liveScreens = new WeakHashMap<>();
    /**
     * One-shot handoff read by movieStartPosition: it applies only to nextMovieId and only until
     * nextMovieDeadline in elapsedRealtime milliseconds.
     */
    static boolean nextMovieContinue;
    static long nextMovieDeadline;
    static String nextMovieId = "";

    // Featured items are stored per server/user combination.
    static String featuredKey(Activity activity) {
        try {
            // Hashing gives a fixed-length key without the server URL or user name in it. Any
            // failure puts every account under one shared "featured-none" key.
            return "featured-" + hash(str(prefs(activity), "getSharedPreferenceServerUrl") + ":" + str(prefs(activity), "getSharedPreferenceUsername") + ":" + str(prefs(activity), "getSharedPreferenceUserId"));
        } catch (Exception e) { return "featured-none"; }
    }

    static List<Item> savedFeatured(Activity activity) {
        List<Item> list = new ArrayList<>();
        try {
            // A missing key reads as an empty list. A parse error returns the entries read before
            // it.
            JSONArray saved = new JSONArray(store(activity).getString(featuredKey(activity), "[]"));
            for (int index = 0; index < saved.length(); index++) {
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
            // If building the JSON fails, nothing is written and the previously saved list stays.
            for (Item item : list) saved.put(new JSONObject().put("id", item.id).put("name", item.name).put("art", item.art).put("backdrop", item.backdrop).put("plot", item.plot).put("director", item.director)
                    .put("cast", item.cast).put("infoLoaded", item.infoLoaded).put("year", item.year).put("rating", item.rating).put("category", item.category).put("categoryName", item.categoryName));
            store(activity).edit().putString(featuredKey(activity), saved.toString()).apply();
        } catch (Exception ignored) {}
    }

    static File heroFile(Activity activity, String url) {
        File folder = new File(activity.getFilesDir(), "featured-art"); folder.mkdirs();
        // The file name is the SHA-256 of the URL, so the same URL always maps to the same file.
        return new File(folder, hash(url) + ".jpg");
    }

    static Bitmap heroBitmap(Activity activity, String url) {
        if (url == null || url.isEmpty()) return null;
        Bitmap bitmap = cache.get("hero:" + url);
        // Memory first, then the disk copy; a decoded disk copy is put back into the memory cache.
        if (bitmap == null) { bitmap = BitmapFactory.decodeFile(heroFile(activity, url).getPath()); if (bitmap != null) cache.put("hero:" + url, bitmap); }
        return bitmap;
    }

    // Downloads a backdrop (max 8 MB), downsamples it to at most 1280 px wide and keeps a JPEG copy on disk.
    static Bitmap fetchHero(Activity activity, String url) {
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
                    // The limit is checked before writing, so the buffer never exceeds 8 MB; a
                    // larger body returns null and the finally block disconnects.
                    if (output.size() + read > 8 * 1024 * 1024) return null;
                    output.write(buffer, 0, read);
                }
            } finally { connection.disconnect(); }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // A failed bounds decode leaves outWidth/outHeight at -1, so non-images are rejected
            // here, as are images over 10000 px on either side.
            if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 10000 || options.outHeight > 10000) return null;
            // Halve the decode until the width is at most 1280 px, e.g. 3840 wide gives sample
            // sizes 1, 2, 4 and decodes at 960. Height is not considered.
            options.inSampleSize = 1; while (options.outWidth / options.inSampleSize > 1280) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap != null) { FileOutputStream file = new FileOutputStream(heroFile(activity, url)); bitmap.compress(Bitmap.CompressFormat.JPEG, 88, file); file.close(); cache.put("hero:" + url, bitmap); }
            return bitmap;
        } catch (Exception ignored) { return null; }
    }

    static void movieBackdrop(Activity activity, Item item) {
        try {
            // Trailing slashes are stripped so the appended path does not start with "//".
            Object preferences = prefs(activity); String server = str(preferences, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
            JSONObject info = new JSONObject(read(server + "/player_api.php?action=get_vod_info&username=" + URLEncoder.encode(str(preferences, "getSharedPreferenceUsername"), "UTF-8")
                    + "&password=" + URLEncoder.encode(str(preferences, "getSharedPreferencePassword"), "UTF-8") + "&vod_id=" + URLEncoder.encode(item.id, "UTF-8"))).optJSONObject("info");
            if (info == null) return;
            // infoLoaded is only set when the response has an "info" object; plot and cast fall
            // back to alternative field names.
            item.plot = info.optString("plot", info.optString("description")); item.director = info.optString("director"); item.cast = info.optString("cast", info.optString("actors")); item.infoLoaded = true;
            Object backdrop = info.opt("backdrop_path");
            // backdrop_path may be an array (first entry used) or a string; any other type keeps
            // the current backdrop.
            if (backdrop instanceof JSONArray) item.backdrop = ((JSONArray) backdrop).optString(0); else if (backdrop instanceof String) item.backdrop = (String) backdrop;
            // A relative path becomes an absolute image URL at width 1280, matching the decode
            // limit.
            if (item.backdrop.startsWith("/")) item.backdrop = "https://image.tmdb.org/t/p/w1280" + item.backdrop;
            // The year is the first four characters of the release date; shorter values keep the
            // current year.
            String released = info.optString("releasedate", info.optString("releaseDate")); if (released.length() >= 4) item.year = released.substring(0, 4);
            // An empty rating keeps the current one.
            String rating = info.optString("rating"); if (!rating.isEmpty()) item.rating = rating;
        } catch (Exception ignored) {}
    }

    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); StringBuilder builder = new StringBuilder();
            // Lowercase hex, 64 characters for SHA-256.
            for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return builder.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static boolean exitOnDoubleBack(Activity activity) {
        long now = SystemClock.elapsedRealtime(); Long last = exitBackTimes.get(activity);
        // Two Back presses within 2000 ms exit. elapsedRealtime is not affected by wall-clock
        // changes.
        if (last != null && now - last <= 2000L) {
            exitBackTimes.remove(activity); Log.i("ATV-Exit", "Double Back: closing own task");
            // finishAndRemoveTask also takes the task out of recents after finishAffinity closes
            // the stack.
            activity.finishAffinity(); activity.finishAndRemoveTask(); return true;
        }
        exitBackTimes.put(activity, now); toast(activity, "Pulsa Atr\u00e1s otra vez para salir"); Log.i("ATV-Exit", "First Back: waiting confirmation");
        // The first press is consumed too, so Back never falls through to the default handler
        // here.
        return true;
    }

    public static boolean back(Activity activity) {
        if (StartupScreens.running) return exitOnDoubleBack(activity);
        Screen screen = screens.get(activity);
        if (screen == null) return false;
        if (screen.route.equals("profiles") || screen.route.equals("home")) return exitOnDoubleBack(activity);
        // The screen's own back handling runs first; the exit prompt is used only when it has
        // nothing to go back to.
        return screen.backNavigation() || exitOnDoubleBack(activity);
    }
    public static boolean active(Activity activity) { return screens.containsKey(activity); }
    public static boolean key(Activity activity, KeyEvent event) {
        // All keys are swallowed while the startup screens run.
        if (StartupScreens.running) return true;
        if (AtvSidebarProfile.handleKey(activity, event)) return true;
        // Any other key pressed resets the window, so Back, another key, Back needs a third Back
        // to exit.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) exitBackTimes.remove(activity);
        if (MultiSkin.nativeHome(activity)) return false;
        Screen screen = screens.get(activity); if (screen == null) return false;
        int code = event.getKeyCode(); if (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Both down and up of the D-pad keys are consumed, but only the down event moves focus.
        if (event.getAction() == KeyEvent.ACTION_DOWN) screen.move(code); return true;
    }

    // Logs the main thread stack of the most recent ANR among the last process exits.
    static void diagnostic(final Activity activity) {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return;
        // Runs off the main thread because reading the trace can block.
        new Thread(new Runnable() { public void run() {
            try {
                ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // Looks at no more than the 3 most recent exits.
                List<ApplicationExitInfo> reasons = manager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 3);
                for (ApplicationExitInfo reason : reasons) {
                    if (reason.getReason() != ApplicationExitInfo.REASON_ANR) continue;
                    InputStream stream = reason.getTraceInputStream();
                    if (stream == null) continue;
                    String trace = readStream(stream, 8 * 1024 * 1024);
                    int start = trace.indexOf("\"main\""); if (start >= 0) {
                        // The main thread's section runs from its header to the next line starting
                        // with a quote, capped at 8000 characters. start + 6 skips the "\"main\""
                        // token itself.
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
            // Scale against a 960x540 reference, e.g. 1920x1080 gives 2.0 and 1280x800 gives
            // min(1.333, 1.481) = 1.333.
            float scale = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 960f, activity.getResources().getDisplayMetrics().heightPixels / 540f);
            window.setBackgroundDrawable(shape(0xF0090A0B, 0xFF111315, 12 * scale));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // At scale 2.0 the dialog is 840 px wide.
            WindowManager.LayoutParams params = window.getAttributes(); params.dimAmount = 0.30f; params.width = (int) (420 * scale); window.setAttributes(params);
            styleTrackTree(activity, window.getDecorView());
        } catch (Exception ignored) {}
    }

    static void styleTrackTree(Activity activity, View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view; text.setTextColor(0xFFF4F5F7); text.setTypeface(type(activity));
            if (view.isClickable() || view.isFocusable()) {
                // StateListDrawable uses the first matching state, so focused and checked come
                // before the empty catch-all state.
                StateListDrawable states = new StateListDrawable(); states.addState(new int[]{android.R.attr.state_focused}, shape(0xFF221112, RED, 8));
                states.addState(new int[]{android.R.attr.state_checked}, shape(0xFF221112, RED, 8));
                states.addState(new int[0], shape(0x00000000, 0, 8)); view.setBackground(states);
            }
        }
        if (view instanceof CheckedTextView) ((CheckedTextView) view).setCheckMarkTintList(ColorStateList.valueOf(RED));
        if (view instanceof CompoundButton) ((CompoundButton) view).setButtonTintList(ColorStateList.valueOf(RED));
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int index = 0; index < group.getChildCount(); index++) styleTrackTree(activity, group.getChildAt(index)); }
    }

    static boolean inside(View target, View parent) {
        // The target itself counts; the walk stops at the first parent that is not a View.
        for (View node = target; node != null; node = node.getParent() instanceof View ? (View) node.getParent() : null) if (node == parent) return true;
        return false;
    }

    // Hides the profile's hidden live categories and applies its saved order, keeping fixed entries first.
    static void applyLiveLibrary(Activity activity) {
        try {
            String profile = store(activity).getString("profile", "principal");
            Set<String> hidden = store(activity).getStringSet("hidden-" + profile, new HashSet<>());
            Map<String, Integer> orderIndex = new HashMap<>();
            JSONArray saved = new JSONArray(store(activity).getString("category-order-" + profile + "-live", "[]"));
            // Each id maps to its position in the saved order; a duplicated id keeps its last
            // position.
            for (int item = 0; item < saved.length(); item++) orderIndex.put(saved.optString(item), item);
            List<Object> categories = (List<Object>) get(activity, "categoryModels"); if (categories == null || categories.isEmpty()) return;
            // The selected id is captured before reordering so the selection follows the same
            // category.
            int selected = (int) get(activity, "pre_category_pos"); String selectedId = selected >= 0 && selected < categories.size() ? str(categories.get(selected), "getId") : "";
            List<Object> filtered = new ArrayList<>();
            for (Object category : categories) if (!hidden.contains("live:" + str(category, "getId"))) filtered.add(category);
            Collections.sort(filtered, new Comparator<Object>() { @Override public int compare(Object left, Object right) {
                // Entries with an empty id, "all" or an id starting with "-" always sort before
                // the rest.
                String leftId = str(left, "getId"), rightId = str(right, "getId"); boolean leftFixed = leftId.isEmpty() || leftId.equals("all") || leftId.startsWith("-"),
                rightFixed = rightId.isEmpty() || rightId.equals("all") || rightId.startsWith("-");
                // Ids missing from the saved order sort last. Collections.sort is stable, so ties
                // keep their original order.
                if (leftFixed != rightFixed) return leftFixed ? -1 : 1; return Integer.compare(orderIndex.containsKey(leftId) ? orderIndex.get(leftId) : Integer.MAX_VALUE, orderIndex.containsKey(rightId) ? orderIndex.get(rightId) : Integer.MAX_VALUE);
            }});
            // The list is changed in place so every holder of it sees the new order. If the
            // selected category was hidden, selection falls back to 0.
            categories.clear(); categories.addAll(filtered); selected = 0;
            for (int item = 0; item < categories.size(); item++) if (selectedId.equals(str(categories.get(item), "getId"))) selected = item;
            set(activity, "category_pos", selected); set(activity, "pre_category_pos", selected); Object adapter = get(activity, "categoryAdapter"); if (adapter != null) { set(adapter, "categoryModels", categories); set(adapter, "selected_position", selected); call(adapter, "notifyDataSetChanged"); }
        } catch (Exception e) { Log.w("ATV-Library", "Live category preferences", e); }
    }

    public static void liveCreated(Activity activity) {
        MobilePanels.coverLiveEntry(activity);
        AtvAdultChannels.prepare(activity);
        PortraitMobile.orient(activity);
        if (MultiSkin.isIbo(activity)) return;
        main.post(new Runnable() { public void run() {
            // Checked again inside the posted runnable because the activity may finish, or a
            // screen may already be made, before it runs. liveReady runs either way.
            if (!activity.isFinishing() && !liveScreens.containsKey(activity)) try { LiveScreen screen = new LiveScreen(activity); liveScreens.put(activity, screen); screen.start(); } catch (Exception exception) { Log.e("ATV-Live", "Live layout", exception); }
            MobilePanels.liveReady(activity);
        }});
    }

    public static boolean liveKey(Activity activity, KeyEvent event) {
        if (AtvSidebarProfile.handleKey(activity, event)) return true;
        LiveScreen screen = liveScreens.get(activity); return screen != null && screen.key(event);
    }

    public static void categoryVisualChanged(Context context) {
        if (!(context instanceof Activity)) return; LiveScreen screen = liveScreens.get((Activity) context);
        if (screen != null && !screen.a.isFinishing()) screen.styleRows();
    }

    public static void liveChannelFocused(Activity activity, Object adapter, Integer position) {
        LiveScreen screen = liveScreens.get(activity); if (screen != null) screen.channelFocused(adapter, position);
    }

    public static void liveCategoryConfirmed(final Activity activity) {
        if (AtvLiveChrome.waitForAdultCategory(activity)) return;
        main.post(new Runnable() { public void run() {
            // Nothing changes while the player is full screen.
            LiveScreen screen = liveScreens.get(activity); if (screen != null && !screen.full()) { if (screen.timelineGuide != null) screen.timelineGuide.categoryChanged(); else screen.toggleGroups(false, true); }
        }});
    }

    public static void prepareLiveChannelRow(View row) {
        if (Atv4kSkin.prepareChannelRow(row)) return;
        if (MultiSkin.isIboView(row)) return;
        float scale = Math.min(row.getResources().getDisplayMetrics().widthPixels / 960f, row.getResources().getDisplayMetrics().heightPixels / 540f);
        ViewGroup.LayoutParams rowParams = row.getLayoutParams(); if (rowParams != null) {
            // A row is 30 reference units tall, 60 px at scale 2.0.
            rowParams.height = (int) (30 * scale); if (rowParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) rowParams; margins.topMargin = margins.bottomMargin = (int) (1 * scale);
            } row.setLayoutParams(rowParams);
        } row.setPadding(row.getPaddingLeft(), 0, row.getPaddingRight(), 0);
        String[] ids = {"image_channel", "image_logo"}; for (String id : ids) {
            // Rows without either image view are skipped.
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
        int custom = activity.getResources().getIdentifier("activity_ibo_atv_home", "layout", activity.getPackageName());
        // getIdentifier returns 0 when the layout does not exist, and then the original layout is
        // used.
        return custom != 0 ? custom : original;
    }

    public static void homeCreated(Activity activity) {
        PortraitMobile.orient(activity); install(activity);
        // Only one Screen is made per activity.
        if (!activity.isFinishing() && !screens.containsKey(activity)) { Screen screen = new Screen(activity); screens.put(activity, screen); screen.start(); StartupScreens.homeReady(activity); }
    }

    static String positionKey(Activity activity, String id) {
        // Positions are kept per profile; without a stored profile, "principal" is used.
        return "position-" + store(activity).getString("profile", "principal") + "-" + id;
    }

    // Saved position for the current profile; the main profile falls back to the player's own stored time.
    static long storedMoviePosition(Activity activity, String id, Object movie) {
        String key = positionKey(activity, id); boolean contains = store(activity).contains(key); SharedPreferences preferences = store(activity);
        // A stored negative value is clamped to 0.
        if (contains) return Math.max(0L, preferences.getLong(key, 0L));
        // Other profiles with no saved entry start from the beginning instead of using the
        // player's shared time.
        if (!preferences.getString("profile", "principal").equals("principal")) return 0L;
        // A null or non-Long result from getTime ends up as 0.
        try { return Math.max(0L, (Long) call(movie, "getTime")); } catch (Exception ignored) { return 0L; }
    }

    public static long movieStartPosition(Activity activity, long original) {
        try {
            Object movie = get(activity, "currentMovie"); String id = str(movie, "getStream_id");
            // A stale or different movie keeps the player's own start position.
            if (SystemClock.elapsedRealtime() > nextMovieDeadline || !nextMovieId.equals(id)) return original;
            long position = nextMovieContinue ? storedMoviePosition(activity, id, movie) : 0L;
            // Cleared after use so the override applies to a single start only.
            nextMovieDeadline = 0L; nextMovieId = "";
            return position;
        } catch (Exception ignored) { return original; }
    }
}

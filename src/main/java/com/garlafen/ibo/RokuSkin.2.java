package com.garlafen.ibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RokuSkin {
    static final Handler main = new Handler(Looper.getMainLooper());
    static final ExecutorService images = Executors.newFixedThreadPool(4);
    // In-memory poster cache bounded to 20 MB of bitmap bytes.
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20971520) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    static final WeakHashMap<Activity, Screen> screens = new WeakHashMap<>();
    static final ThreadLocal<Object> workerRealm = new ThreadLocal<>();
    static final WeakHashMap<Activity, Map<String, Long>> catalogTimes = new WeakHashMap<>();
    static final WeakHashMap<Activity, Map<String, List<Item>>> catalogs = new WeakHashMap<>();
    static final WeakHashMap<Activity, Set<String>> pendingCatalogs = new WeakHashMap<>();
    static final Map<String, List<WeakReference<ImageView>>> imageRequests = new HashMap<>();
    static final Map<String, Map<String, List<Item>>> retainedCatalogs = new LinkedHashMap<>();
    static final ConcurrentHashMap<String, LinkedHashMap<String, String>> providerCategoryMaps = new ConcurrentHashMap<>();
    static final Set<String> categoryAudits = Collections.newSetFromMap(new ConcurrentHashMap<>());

    static Button button(Activity activity, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(15.0F);
        button.setElevation(0.0F);
        // Removing the state list animator stops the default press and focus elevation animation.
        button.setStateListAnimator(null);
        button.setTextColor(-723465);
        button.setTypeface(type(activity));
        button.setAllCaps(false);
        button.setBackground(roundedAction(activity));
        button.setPadding(14, 9, 14, 9);
        button.setOnClickListener(listener);
        button.setFocusable(true);
        return button;
    }

    /**
     * Design coordinates are multiplied by scale and truncated. For example, width 33 at scale 1.5
     * gives 49.
     */
    static FrameLayout.LayoutParams pos(float left, float top, float width, float height, float scale) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale));
        params.leftMargin = (int) (left * scale);
        params.topMargin = (int) (top * scale);
        return params;
    }

    static ImageView asset(Activity activity, String name) {
        ImageView view = new ImageView(activity);
        try {
            // A missing or unreadable asset leaves the view empty rather than failing.
            InputStream stream = activity.getAssets().open("roku/" + name);
            view.setImageDrawable(Drawable.createFromStream(stream, null));
            stream.close();
        } catch (Exception ignored) {
        }
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    static void image(ImageView view, String url, int size) {
        // Only http and https URLs are handled. Anything else returns before the tag or image
        // change.
        if (url == null || !url.matches("https?://.*")) return;
        view.setTag(url);
        // Size and the logo suffix are part of the key, so each width and the logo variant get
        // separate memory and disk entries. The trailing ":logo" also selects PNG output when the
        // file is written.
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
                if (started) return true;
                Rect bounds = new Rect();
                // Both checks are needed: isShown covers visibility of the view and its ancestors,
                // and getGlobalVisibleRect requires part of the view to lie inside the window.
                if (view.isShown() && view.getGlobalVisibleRect(bounds)) {
                    started = true;
                    // The started flag still blocks a second request when the observer is no
                    // longer alive and the listener cannot be removed.
                    if (view.getViewTreeObserver().isAlive()) view.getViewTreeObserver().removeOnPreDrawListener(this);
                    requestImage(view, url, size, key);
                }
                // Drawing always proceeds, whether or not the request has started.
                return true;
            }
        });
    }

    static void requestImage(final ImageView view, final String url, final int size, final String key) {
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            PosterArt.loaded(view, cached);
            return;
        }
        // imageRequests is only read and changed on the main thread, from onPreDraw and from the
        // posted completion, so a plain HashMap is enough. Requests for the same key share one
        // download: later views join the waiting list and only raise the queue priority.
        List<WeakReference<ImageView>> waiting = imageRequests.get(key);
        if (waiting != null) {
            waiting.add(new WeakReference<>(view));
            AtvPosterQueue.promote(key);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(new WeakReference<>(view));
        imageRequests.put(key, waiting);
        // The application context is captured so the queued job does not hold the Activity.
        final Context context = view.getContext().getApplicationContext();
        AtvPosterQueue.submit(context, key, new Runnable() { @Override public void run() {
            long started = SystemClock.elapsedRealtime();
            String source = "disk";
            Bitmap bitmap = null;
            try {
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
                        if (connection.getResponseCode() != 200) throw new IOException();
                        InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1;) {
                            // The download stops with a failure once the body would pass 8,388,608
                            // bytes (8 MB).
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
                    BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
                    // outWidth and outHeight stay below 1 when the bytes are not an image. Images
                    // over 10,000 px on either side are rejected before any pixels are decoded.
                    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 10_000 || bounds.outHeight > 10_000) {
                        throw new IOException();
                    }
                    // Downsample by powers of two until the width fits the requested size.
                    bounds.inSampleSize = 1;
                    while (bounds.outWidth / bounds.inSampleSize > size) bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
                    if (bitmap != null) {
                        // The bitmap is written to a .tmp file and then renamed, so the decode of
                        // the final file never sees a half-written poster.
                        File part = new File(dir, hash(key) + ".tmp");
                        FileOutputStream output = new FileOutputStream(part);
                        try {
                            bitmap.compress(key.endsWith(":logo") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 88, output);
                        } finally {
                            output.close();
                        }
                        part.renameTo(file);
                        trimPosters(dir);
                    }
                } else file.setLastModified(System.currentTimeMillis());
                // Android's LruCache is synchronized, so this put from the worker thread is
                // allowed.
                if (bitmap != null) cache.put(key, bitmap);
            } catch (Exception ignored) {
            }
            final Bitmap ready = bitmap;
            final String origin = source;
            main.post(new Runnable() { @Override public void run() {
                // The waiting list is removed before it is delivered, so a later request for the
                // same key starts a new job. Views that have been collected, or whose tag now
                // holds a different URL because they were reused, are skipped.
                List<WeakReference<ImageView>> targets = imageRequests.remove(key);
                if (targets != null) for (WeakReference<ImageView> reference : targets) {
                    ImageView target = reference.get();
                    if (target == null || !url.equals(target.getTag())) continue;
                    if (ready != null) {
                        AtvNavigationMotion.showArtwork(target, ready);
                        PosterArt.loaded(target, ready);
                    } else {
                        PosterArt.failed(target);
                    }
                }
                Log.i("ATV-Images", "source=" + origin + " ok=" + (ready != null)
                        + " ms=" + (SystemClock.elapsedRealtime() - started));
            }});
        }});
    }

    static Object realm() throws Exception {
        Object worker = workerRealm.get();
        if (worker != null) return worker;
        return Class.forName("com.flextv.livestore.helper.RealmController").getMethod("with").invoke(null);
    }

    static List<Item> items(final Activity activity, final String kind, final String query) {
        String catalogKey = kind + ":" + query;
        Map<String, List<Item>> byProvider = catalogs.get(activity);
        if (byProvider == null) {
            Map<String, List<Item>> retained = retainedCatalogs.get(featuredKey(activity));
            if (retained != null) {
                // The retained map is copied so entries added for this activity do not change the
                // retained map. The item lists themselves are shared.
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
            // Set.add returns false while a load for this key is running, so each activity runs at
            // most one thread per kind and query. The key is cleared again on the main thread
            // after the result is stored.
            if (pending.add(catalogKey)) new Thread(new Runnable() { @Override public void run() {
                List<Item> loaded = new ArrayList<>();
                Object worker = null;
                try {
                    // Each catalog thread makes its own controller and publishes it through
                    // workerRealm, so realm() inside loadItems uses it rather than the shared
                    // instance.
                    worker = Class.forName("com.flextv.livestore.helper.RealmController").getConstructor().newInstance();
                    workerRealm.set(worker);
                    loaded = loadItems(activity, kind, query);
                } catch (Exception failure) {
                    Log.w("ATV-Skin", "Catalog worker unavailable");
                } finally {
                    // The thread-local is cleared and the controller's realm closed even when
                    // loading failed.
                    workerRealm.remove();
                    if (worker != null) try { call(worker.getClass().getField("realm").get(worker), "close"); }
                        catch (Exception ignored) { }
                }
                final List<Item> result = loaded;
                main.post(new Runnable() { @Override public void run() {
                    // Results for a finishing or destroyed activity are dropped without being
                    // stored.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Map<String, List<Item>> cache = catalogs.get(activity);
                    if (cache == null) {
                        cache = new HashMap<>();
                        catalogs.put(activity, cache);
                    }
                    cache.put(catalogKey, result);
                    if (query.isEmpty()) {
                        // Keep unfiltered catalogs for at most two providers across activities.
                        String provider = featuredKey(activity);
                        Map<String, List<Item>> retained = retainedCatalogs.get(provider);
                        if (retained == null) {
                            retained = new HashMap<>();
                            retainedCatalogs.put(provider, retained);
                            // LinkedHashMap keeps insertion order, so the first key is the oldest
                            // provider. Adding a third provider evicts it.
                            if (retainedCatalogs.size() > 2) retainedCatalogs.remove(retainedCatalogs.keySet().iterator().next());
                        }
                        retained.put(catalogKey, result);
                    }
                    Map<String, Long> fetchTimes = catalogTimes.get(activity);
                    if (fetchTimes == null) {
                        fetchTimes = new HashMap<>();
                        catalogTimes.put(activity, fetchTimes);
                    }
                    fetchTimes.put(catalogKey, SystemClock.elapsedRealtime());
                    Set<String> loading = pendingCatalogs.get(activity);
                    if (loading != null) loading.remove(catalogKey);
                    Screen screen = screens.get(activity);
                    if (screen == null) return;
                    if (kind.equals("movie") && query.isEmpty() && !MultiSkin.isFourK(activity)) {
                        screen.prepareFeatured(result);
                    }
                    // Only the screen currently shown is refreshed. A catalog route is redrawn
                    // only when both kind and query match.
                    if (screen.route.equals("search") && screen.searchScreen != null) {
                        screen.searchScreen.schedule();
                    } else if (screen.route.equals("home")) {
                        screen.home();
                    } else if (screen.route.equals(kind) && screen.query.equals(query)) {
                        if (screen.catalogAwaitingData) screen.firstCatalogSelection = true;
                        screen.catalog(kind, query);
                    }
                }});
            }}, "ATV-Catalog").start();
        }
        // The current cached list is returned, filtered by allowedItem, and may be empty on the
        // first call. Fresh data reaches the user through the screen refresh posted above.
        List<Item> result = new ArrayList<>();
        if (byProvider != null && byProvider.containsKey(catalogKey)) for (Item item : byProvider.get(catalogKey)) {
            if (allowedItem(activity, item)) result.add(item);
        }
        return result;
    }

    static List<Item> loadItems(Activity activity, String kind, String query) {
        List<Item> result = new ArrayList<>();
        try {
            Object rows = kind.equals("series")
                    ? invoke(realm(), "getSeriesByKey", new Class[] { String.class }, query)
                    : invoke(realm(), kind.equals("movie") ? "getMoviesByKey" : "getLiveChannelsByKey",
                    new Class[] { String.class, boolean.class }, query, true);
            Object hiddenValue = call(prefs(activity), kind.equals("movie")
                    ? "getSharedPreferenceInvisibleVodCategories"
                    : kind.equals("series")
                    ? "getSharedPreferenceInvisibleSeriesCategories"
                    : "getSharedPreferenceInvisibleLiveCategories");
            Set<String> hidden = new HashSet<>();
            if (hiddenValue instanceof Iterable) for (Object value : (Iterable<?>) hiddenValue) {
                // Hidden entries may be plain id strings or objects exposing getId.
                hidden.add(value instanceof String ? (String) value : str(value, "getId"));
            }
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
                item.categoryName.toLowerCase(Locale.ROOT);
                // Rows with a blank id or name, or in a hidden category, are dropped.
                if (item.id.trim().isEmpty() || item.name.trim().isEmpty()
                        || hidden.contains(item.category)) continue;
                result.add(item);
            }
            auditCategories(activity, kind, result);
        } catch (Exception ex) {
            Log.w("ATV-Skin", "Catalog unavailable", ex);
        }
        return result;
    }

    static String categoryKey(Activity activity, String kind) {
        return featuredKey(activity) + ":" + kind;
    }

    static Set<String> hiddenCategories(Activity activity, String kind) {
        Set<String> hidden = new HashSet<>();
        try {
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
        // Categories from the last provider audit come first, so their order and names win. Saved
        // categories only add ids not already present.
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
            // With no saved profile and kind "movie", the key is "category-order-principal-movie".
            // Ids in the saved order that are no longer declared are ignored.
            JSONArray order = new JSONArray(store(activity)
                    .getString("category-order-" + store(activity).getString("profile", "principal") + "-" + kind, "[]"));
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
            // Unparseable saved order JSON falls back to the filtered, unsorted map.
            return declared;
        }
    }

    static void auditCategories(final Activity activity, final String kind, final List<Item> items) {
        // Only movie and series catalogs are compared with the provider.
        if (!kind.equals("movie") && !kind.equals("series")) return;
        final String key = categoryKey(activity, kind);
        // Only the first call for a provider and kind proceeds. A failed comparison is not retried
        // from here.
        if (!categoryAudits.add(key)) return;
        final LinkedHashMap<String, String> local = declaredCategories(activity, kind);
        final Map<String, Integer> counts = new HashMap<>();
        // Counts are built on the calling thread before the comparison thread starts.
        for (Item item : items) {
            Integer previous = counts.get(item.category);
            counts.put(item.category, previous == null ? 1 : 1 + previous);
        }
        // Compare the provider's category list with the locally stored one.
        new Thread(new Runnable() { @Override public void run() {
            try {
                Object preferences = prefs(activity);
                // Trailing slashes are stripped so the path is not joined with "//".
                String server = str(preferences, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
                String address = server + "/player_api.php?action="
                        + (kind.equals("movie") ? "get_vod_categories" : "get_series_categories")
                        + "&username=" + URLEncoder.encode(str(preferences, "getSharedPreferenceUsername"), "UTF-8")
                        + "&password=" + URLEncoder.encode(str(preferences, "getSharedPreferencePassword"), "UTF-8");
                JSONArray categories = new JSONArray(read(address));
                LinkedHashMap<String, String> serverMap = new LinkedHashMap<>();
                JSONArray audit = new JSONArray();
                Set<String> hidden = hiddenCategories(activity, kind);
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    if (category == null) continue;
                    String id = category.optString("category_id");
                    String name = category.optString("category_name");
                    // optString returns "" for a missing category_id, so such entries are skipped.
                    if (id.isEmpty()) continue;
                    serverMap.put(id, name);
                    int localCount = counts.containsKey(id) ? counts.get(id) : 0;
                    audit.put(new JSONObject().put("id", id).put("name", name).put("local_count", localCount)
                            .put("in_saved_categories", local.containsKey(id))
                            .put("hidden", hidden.contains(id)));
                    Log.i("ATV-Categories", kind + " id=" + id + " name=" + name + " local=" + localCount
                            + " saved=" + local.containsKey(id) + " hidden=" + hidden.contains(id));
                }
                // The provider map is stored only after the whole list is read, so
                // declaredCategories picks it up on later calls. The redraw below applies it at
                // once if that kind is still on screen.
                providerCategoryMaps.put(key, serverMap);
                // Each kind keeps a single audit entry, overwritten on every run.
                store(activity).edit().putString("category-audit-" + kind, audit.toString()).apply();
                Log.i("ATV-Categories",
                        kind + " server=" + serverMap.size() + " saved=" + local.size() + " titles=" + items.size());
                main.post(new Runnable() { @Override public void run() {
                    Screen screen = screens.get(activity);
                    if (screen != null && screen.route.equals(kind)) screen.drawCatalog(kind);
                }});
            } catch (Exception ex) {
                Log.w("ATV-Categories", kind + " provider comparison unavailable");
            }
        }}, "ATV-Category-audit").start();
    }
}

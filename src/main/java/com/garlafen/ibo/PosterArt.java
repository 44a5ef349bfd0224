/*
 * Loads poster bitmaps into image views and, when a load fails, runs at most one background
 * recovery per item key. Recovery queries the server's player_api metadata, collects candidate
 * image URLs, downloads the first one that decodes, caches it in memory and on disk, and saves its
 * URL as the item's resolved poster. The static maps are shared state: load registers a Target per
 * view, and loaded and failed look that Target up, so they do nothing for a view that never went
 * through load. Results are applied on the main handler only to views still bound to the same
 * request.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads catalog posters and, when one fails, recovers alternative art from the
 * server's VOD/series metadata and caches the result.
 */
final class PosterArt {
    /**
     * Decoded bitmaps by key(), held weakly so they can be reclaimed; valid treats a cleared
     * reference as not ready.
     */
    static final Map<String, WeakReference<Bitmap>> readyImages = new HashMap<>();
    /**
     * Keys whose recovery ended without a bitmap; loaded removes a key again if a bitmap later
     * arrives.
     */
    static final Set<String> unavailable = new HashSet<>();
    /**
     * Keyed weakly by view, so an entry goes away with its view; each load call replaces the
     * view's Target.
     */
    static final Map<ImageView, Target> targets = new WeakHashMap<>();
    /**
     * Recoveries in progress, by key; an entry is removed on the main handler when its recovery
     * finishes.
     */
    static final Map<String, Job> jobs = new HashMap<>();
    /**
     * Keys that already started a recovery; once a key is here, failed will not start another job
     * for it.
     */
    static final Set<String> attempted = new HashSet<>();

    /**
     * Snapshot of one load request; tag is the normalized URL that is also set as the view's tag,
     * and it is used later to check that the view still shows this request.
     */
    static class Target {
        final Activity a; final RokuSkin.Item item; final int max; final String tag;
        Target(Activity a, RokuSkin.Item i, int m, String t) { this.a=a; item=i; max=m; tag=t; }
    }
    /**
     * The first failing request's Target drives the download; views that fail later for the same
     * key are only added to targets.
     */
    static class Job {
        final Target source;
        final List<WeakReference<ImageView>> targets = new ArrayList<>();
        Job(Target t) { source = t; }
    }

    static boolean valid(Activity a, RokuSkin.Item i) {
        WeakReference<Bitmap> ref = readyImages.get(key(a, i));
        return ref != null && ref.get() != null;
    }

    /**
     * True when a bitmap is still held or recovery has already given up, so no further change is
     * expected.
     */
    static boolean done(Activity a, RokuSkin.Item i) {
        return valid(a, i) || unavailable.contains(key(a, i));
    }

    static void loaded(ImageView view, Bitmap bitmap) {
        Target target = targets.get(view);
        if (target == null) return;
        // Stores the bitmap under the item's key rather than the URL, so a recovered image and a
        // direct load share one entry.
        readyImages.put(key(target.a, target.item), new WeakReference<>(bitmap));
        unavailable.remove(key(target.a, target.item));
        TopPicks.imageReady(target.a);
    }

    /**
     * Example: featured key F, kind "series", id "42" gives "F:series:42"; pending relies on the
     * "F:" prefix.
     */
    static String key(Activity a, RokuSkin.Item i) {
        return RokuSkin.featuredKey(a) + ":" + i.kind + ":" + i.id;
    }

    static String normalize(String value) {
        if (value == null) return "";
        String url = value.trim();
        if (url.startsWith("//")) url = "https:" + url;
        if (url.matches("/[A-Za-z0-9_-]+\\.(jpg|png|webp)")) {
            url = "https://image.tmdb.org/t/p/w500" + url;
        }
        return url.replace(" ", "%20");
    }

    static void load(
        Activity a, ImageView view, RokuSkin.Item item, int max, boolean cardSized
    ) {
        // A URL saved by an earlier successful recovery overrides item.art, so a recovered poster
        // is fetched directly next time.
        String url = normalize(RokuSkin.store(a).getString(
            "poster-resolved-" + item.kind + ":" + item.id, item.art));
        // The placeholder is set only on an empty view, so a reused view keeps its old drawable
        // until the new image arrives.
        if (view.getDrawable() == null) view.setImageDrawable(new Placeholder(item.name));
        // Tag and Target are set before any early return so that failed and the recovery callback
        // can match this view to this request.
        view.setTag(url);
        targets.put(view, new Target(a, item, max, url));
        WeakReference<Bitmap> ref = readyImages.get(key(a, item));
        Bitmap known = ref == null ? null : ref.get();
        // A bitmap still held for this item skips the network entirely.
        if (known != null) { view.setImageBitmap(known); return; }
        // Anything that is not http(s), including an empty string, goes straight to recovery.
        if (url.matches("https?://.*")) {
            if (cardSized) {
                // The cache key url + ":" + max has the same form as the keys recovery writes into
                // RokuSkin.cache.
                RokuSkin.requestImage(view, url, max, url + ":" + max);
            } else {
                RokuSkin.image(view, url, max);
            }
        } else failed(view);
    }

    /**
     * Reports whether any recovery is still running for this activity's featured key, by matching
     * the key prefix.
     */
    static boolean pending(Activity a) {
        String prefix = RokuSkin.featuredKey(a) + ":";
        for (String key : jobs.keySet()) {
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    static void failed(ImageView view) {
        final Target target = targets.get(view);
        if (target == null) return;
        final String key = key(target.a, target.item);
        // A recovery already running for this key adopts the view instead of starting a second
        // download.
        Job existing = jobs.get(key);
        if (existing != null) {
            existing.targets.add(new WeakReference<>(view));
            return;
        }
        if (!attempted.add(key)) return;
        final Job job = new Job(target);
        job.targets.add(new WeakReference<>(view));
        jobs.put(key, job);
        // Runs off the main thread and touches no shared maps here; all shared state is updated in
        // the runnable posted to main.
        RokuSkin.images.execute(new Runnable() { public void run() {
            String best = ""; Bitmap bitmap = null;
            LinkedHashSet<String> candidates = new LinkedHashSet<>();
            LinkedHashSet<String> backgrounds = new LinkedHashSet<>();
            try {
                Object p = RokuSkin.prefs(target.a);
                String server = RokuSkin.str(p, "getSharedPreferenceServerUrl")
                    .replaceAll("/+$", "");
                String action = target.item.kind.equals("series")
                    ? "get_series_info" : "get_vod_info";
                String key = target.item.kind.equals("series") ? "series_id" : "vod_id";
                String metadataUrl = server + "/player_api.php?action=" + action
                    + "&username=" + URLEncoder.encode(
                        RokuSkin.str(p, "getSharedPreferenceUsername"), "UTF-8")
                    + "&password=" + URLEncoder.encode(
                        RokuSkin.str(p, "getSharedPreferencePassword"), "UTF-8")
                    + "&" + key + "=" + URLEncoder.encode(target.item.id, "UTF-8");
                HttpURLConnection c = (HttpURLConnection) new URL(metadataUrl).openConnection();
                try {
                    c.setConnectTimeout(5000); c.setReadTimeout(7000);
                    // Any other status leaves the metadata candidates empty, and only the item's
                    // own URLs are tried.
                    if (c.getResponseCode() == 200) {
                        JSONObject root = new JSONObject(RokuSkin.readStream(
                            c.getInputStream(), 4 * 1024 * 1024));
                        // Both sections are scanned; LinkedHashSet keeps the first insertion
                        // position, so field order sets download priority.
                        for (String section : new String[] {"info", "movie_data"}) {
                            JSONObject v = root.optJSONObject(section);
                            if (v == null) continue;
                            for (String field : new String[] {
                                "cover", "movie_image", "cover_big", "stream_icon",
                                "poster_path", "poster"
                            }) add(candidates, v.optString(field));
                            JSONArray backdrop = v.optJSONArray("backdrop_path");
                            if (backdrop != null) {
                                // At most the first two backdrop entries are taken.
                                for (int i = 0; i < Math.min(2, backdrop.length()); i++) {
                                    add(backgrounds, backdrop.optString(i));
                                }
                            }
                            Log.i("ATV-PosterRecovery", "metadata kind="
                                + target.item.kind + " id=" + target.item.id
                                + " title=" + v.optString("name", target.item.name)
                                + " backgrounds=" + backgrounds.size());
                        }
                    }
                } finally { c.disconnect(); }
            } catch (Exception ignored) {}
            // The item's own art and the originally requested URL come after the metadata posters.
            add(candidates, target.item.art);
            add(candidates, target.tag);
            // Iterates over a copy because new entries are added to the set. Example:
            // ".../t/p/original/a.jpg" also yields ".../t/p/w500/a.jpg".
            for (String raw : new ArrayList<>(candidates)) {
                if (raw.contains("image.tmdb.org/t/p/")) {
                    add(candidates, raw.replaceAll("/t/p/[^/]+/", "/t/p/w500/"));
                }
            }
            // Backdrops go last, so they are used only if every poster candidate fails.
            candidates.addAll(backgrounds);
            int tries = 0;
            for (String url : new LinkedHashSet<>(candidates)) {
                // The counter is checked before each download, so at most six URLs are tried.
                if (tries++ >= 6) break;
                bitmap = download(url, target.max);
                if (bitmap != null) { best = url; break; }
            }
            final Bitmap ready = bitmap;
            final String recovered = best;
            if (ready != null) {
                // The image is cached under both the requested tag and the winning URL, matching
                // the url:max keys that load passes to requestImage.
                RokuSkin.cache.put(target.tag + ":" + target.max, ready);
                RokuSkin.cache.put(best + ":" + target.max, ready);
                try {
                    // The disk file is named by the hash of url:max; any I/O failure is ignored
                    // because the memory cache already holds the image.
                    File dir = new File(target.a.getCacheDir(), "atv-posters-v1");
                    dir.mkdirs();
                    File out = new File(dir, RokuSkin.hash(best + ":" + target.max) + ".jpg");
                    FileOutputStream stream = new FileOutputStream(out);
                    try { ready.compress(Bitmap.CompressFormat.JPEG, 88, stream); }
                    finally { stream.close(); }
                } catch (Exception ignored) {}
            }
            RokuSkin.main.post(new Runnable() { public void run() {
                jobs.remove(key);
                // Only a failed recovery marks the key unavailable; a success is recorded through
                // loaded for each view below.
                if (ready == null) unavailable.add(key);
                // Persisting the recovered URL lets the next load call use it directly.
                if (ready != null) RokuSkin.store(target.a).edit()
                    .putString("poster-resolved-" + target.item.kind + ":" + target.item.id, recovered).apply();
                // A queued view gets the bitmap only if it still exists, is still registered for
                // this key, and its tag still equals the Target's URL, which rules out views
                // rebound to another item meanwhile.
                for (WeakReference<ImageView> reference : job.targets) {
                    ImageView viewRef = reference.get();
                    Target current = viewRef == null ? null : targets.get(viewRef);
                    if (viewRef != null
                        && current != null
                        && key.equals(key(current.a, current.item))
                        && current.tag.equals(viewRef.getTag())
                        && ready != null) {
                        viewRef.setImageBitmap(ready);
                        loaded(viewRef, ready);
                    }
                }
                // Notified whether or not recovery succeeded, so a waiting screen can stop waiting
                // on this item.
                TopPicks.imageReady(target.a);
                Log.i("ATV-PosterRecovery", "kind=" + target.item.kind
                    + " id=" + target.item.id + " recovered=" + (ready != null));
            }});
        }});
    }

    /**
     * Normalizes the value and keeps it only if it is an http or https URL; blank or relative
     * values are dropped.
     */
    static void add(Set<String> values, String raw) {
        String value = normalize(raw);
        if (value.matches("https?://.*")) values.add(value);
    }

    static Bitmap download(String url, int max) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            byte[] bytes;
            try {
                // Timeouts are shorter than the metadata request's because up to six of these run
                // one after another.
                c.setConnectTimeout(4000); c.setReadTimeout(5000);
                int code = c.getResponseCode();
                if (code != 200) {
                    Log.i("ATV-PosterRecovery", "image HTTP=" + code
                        + " host=" + new URL(url).getHost());
                    return null;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[8192]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Bodies larger than 8 MiB are abandoned with null.
                    if (data.size() + read > 8 * 1024 * 1024) return null;
                    data.write(buffer, 0, read);
                }
                in.close(); bytes = data.toByteArray();
            } finally { c.disconnect(); }
            BitmapFactory.Options b = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels; images outside
            // 1 to 10000 on either side are rejected.
            b.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, b);
            if (b.outWidth < 1 || b.outHeight < 1 || b.outWidth > 10000 || b.outHeight > 10000) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 1;
            while (b.outWidth / o.inSampleSize > max) o.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Drawn while no poster is available: a background fill, the title near the center and a fixed
     * "Sin portada" line below it, with a 300x432 intrinsic size.
     */
    static class Placeholder extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String title;
        Placeholder(String value) { title = value == null ? "Portada no disponible" : value; }
        @Override public void draw(Canvas canvas) {
            Rect r = getBounds();
            paint.setStyle(Paint.Style.FILL); paint.setColor(RokuSkin.BG); canvas.drawRect(r, paint);
            paint.setColor(RokuSkin.SOFT); paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The text scales with the width, with a 12 px minimum: a width of 300 gives 27 px.
            paint.setTextSize(Math.max(12f, r.width() * 0.09f)); paint.setTextAlign(Paint.Align.CENTER);
            // Titles longer than 18 characters are cut to 18 and followed by an ellipsis.
            int count = Math.min(18, title.length());
            canvas.drawText(title.substring(0, count) + (count < title.length() ? "…" : ""),
                r.centerX(), r.centerY(), paint);
            paint.setTextSize(Math.max(10f, r.width() * 0.065f));
            // The second line sits two of its own text sizes below the center.
            canvas.drawText("Sin portada", r.centerX(), r.centerY() + paint.getTextSize() * 2f, paint);
        }
        @Override public int getIntrinsicWidth() { return 300; }
        @Override public int getIntrinsicHeight() { return 432; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Opaque because draw fills the whole bounds.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}

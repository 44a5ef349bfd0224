/*
 * Fetches program guide listings for a stream from the server's player_api.php on a three-thread
 * pool and caches them for five minutes per key(activity, stream), with a separate entry for the
 * day view. fetch() answers from the cache and, when the entry is missing or stale, starts at most
 * one background load per key, tracked in pending. The load tries two API actions in an order set
 * by the view, keeps the batch that covers the current time, sorts it by start, stores it, and
 * posts the refresh callback on the main handler if the activity is still alive. now(),
 * nextTitle(), timestamp(), format() and decode() interpret the parsed events.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads Xtream EPG listings per stream with a short-lived cache. */
final class LiveEpg {
    /**
     * Keys come from key(activity, id), with ":day" appended for the day view, so both views of a
     * stream are cached apart.
     */
    static final Map<String, Entry> cache = new ConcurrentHashMap<>();
    /**
     * Keys with a load in flight; add() failing is what stops a second request for the same key.
     */
    static final Set<String> pending = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    /** Limits concurrent EPG requests. */
    static final ExecutorService pool = Executors.newFixedThreadPool(3);

    static class Entry {
        /**
         * time is the wall-clock creation time; an entry is fresh for 300 000 ms, that is 5
         * minutes.
         */
        List<Event> events; long time;
        Entry(List<Event> events) { this.events = events; time = System.currentTimeMillis(); }
    }
    /**
     * begins and ends are epoch milliseconds; start and end are the display strings built by
     * format().
     */
    static class Event { String title, description, start, end; long begins, ends; }

    static String key(Activity activity, String id) {
        return RokuSkin.featuredKey(activity) + ":" + id;
    }

    static List<Event> day(Activity activity, String stream, final Runnable refresh) {
        return fetch(activity, stream, refresh, true);
    }

    static List<Event> get(Activity activity, String stream, final Runnable refresh) {
        return fetch(activity, stream, refresh, false);
    }

    static List<Event> fetch(final Activity activity, final String streamId,
            final Runnable refresh, final boolean day) {
        // A missing stream id yields an empty list rather than null, and nothing is cached or
        // requested.
        if (streamId == null || streamId.isEmpty()) return Collections.emptyList();
        final String key = key(activity, streamId) + (day ? ":day" : "");
        Entry hit = cache.get(key);
        if (hit != null && System.currentTimeMillis() - hit.time < 300_000L) {
            return hit.events;
        }
        // While a load is running, callers get the stale list or null, so they must handle a null
        // result.
        if (!pending.add(key)) return hit == null ? null : hit.events;
        pool.execute(new Runnable() {
            @Override public void run() {
                List<Event> events = new ArrayList<>();
                try {
                    Object prefs = RokuSkin.prefs(activity);
                    String api = RokuSkin.str(prefs, "getSharedPreferenceServerUrl")
                            .replaceAll("/+$", "") + "/player_api.php?username="
                            + URLEncoder.encode(RokuSkin.str(prefs, "getSharedPreferenceUsername"), "UTF-8")
                            + "&password=" + URLEncoder.encode(RokuSkin.str(prefs,
                            "getSharedPreferencePassword"), "UTF-8") + "&stream_id="
                            + URLEncoder.encode(streamId, "UTF-8");
                    // The day view tries the full data table first and then up to 96 short
                    // entries; the short view tries 12 short entries first and then the full
                    // table.
                    String[] targets = day
                            ? new String[]{"get_simple_data_table", "get_short_epg&limit=96"}
                            : new String[]{"get_short_epg&limit=12", "get_simple_data_table"};
                    for (String target : targets) {
                        List<Event> batch = new ArrayList<>();
                        HttpURLConnection connection = (HttpURLConnection)
                                new URL(api + "&action=" + target).openConnection();
                        try {
                            connection.setConnectTimeout(6000);
                            connection.setReadTimeout(8000);
                            // A non-200 answer moves on to the next action; the finally block
                            // still disconnects.
                            if (connection.getResponseCode() != 200) continue;
                            JSONObject response = new JSONObject(
                                    RokuSkin.readStream(connection.getInputStream(), 8 << 20));
                            JSONArray listings = response.optJSONArray("epg_listings");
                            if (listings == null) continue;
                            // Reads at most 8192 listings from one response.
                            for (int i = 0; i < Math.min(8192, listings.length()); i++) {
                                JSONObject raw = listings.optJSONObject(i);
                                if (raw == null) continue;
                                Event event = new Event();
                                event.title = decode(raw.optString("title"));
                                event.description = decode(raw.optString("description"));
                                event.begins = timestamp(raw, "start_timestamp", "start");
                                event.ends = timestamp(raw, "stop_timestamp", "end");
                                event.start = format(activity, event.begins,
                                        raw.optString("start"));
                                event.end = format(activity, event.ends, raw.optString("end"));
                                // Keeps events that end later than one day (86 400 000 ms) ago and
                                // begin earlier than two days (172 800 000 ms) from now.
                                if (event.begins > 0 && event.ends > event.begins
                                        && event.ends > System.currentTimeMillis() - 86_400_000L
                                        && event.begins < System.currentTimeMillis() + 172_800_000L) {
                                    batch.add(event);
                                }
                            }
                        } finally {
                            connection.disconnect();
                        }
                        // A later batch replaces an earlier one only if nothing was kept yet or it
                        // contains the current program.
                        if (!batch.isEmpty() && (events.isEmpty() || now(batch) != null)) {
                            events = batch;
                        }
                        // Since && binds tighter than ||, the day view stops at the first
                        // non-empty result and the short view stops once a current program is
                        // found.
                        if (day && !events.isEmpty() || !day && now(events) != null) break;
                    }
                    // Sorted by start time, which nextTitle relies on when it returns the first
                    // later event.
                    Collections.sort(events, new Comparator<Event>() {
                        @Override public int compare(Event left, Event right) {
                            return Long.compare(left.begins, right.begins);
                        }
                    });
                } catch (Exception failure) {
                    // A failed load keeps the listings cached before it.
                    if (events.isEmpty() && hit != null) events = hit.events;
                }
                // Bound the cache size.
                if (cache.size() > 200) cache.clear();
                // Empty results are cached too, so a stream with no listings is not asked again
                // for 5 minutes.
                cache.put(key, new Entry(events));
                // Cleared only after the put, so a caller that gets past pending finds the new
                // entry.
                pending.remove(key);
                Log.i("ATV-EPG", "stream=" + streamId + " programs=" + events.size());
                RokuSkin.main.post(new Runnable() {
                    @Override public void run() {
                        if (!activity.isFinishing() && !activity.isDestroyed()) refresh.run();
                    }
                });
            }
        });
        return hit == null ? null : hit.events;
    }

    /**
     * Returns the first event that covers the current time, skipping events lasting a day or more,
     * or null.
     */
    static Event now(List<Event> events) {
        if (events == null) return null;
        long time = System.currentTimeMillis();
        for (Event event : events) {
            if (event.begins > 0 && event.begins <= time && event.ends > time
                    && event.ends - event.begins < 86_400_000L) {
                return event;
            }
        }
        return null;
    }

    static String nextTitle(List<Event> events, Event current) {
        if (events != null) for (Event event : events) {
            // Returns the title of the first event starting at or after the current one ends, or
            // an empty string if none does.
            if (event.begins >= current.ends) return event.title;
        }
        return "";
    }

    static long timestamp(JSONObject item, String numeric, String fallback) {
        long value = item.optLong(numeric, 0);
        // Values below 100 000 000 000 are taken as seconds, so 1 700 000 000 becomes 1 700 000
        // 000 000 ms; larger values are already milliseconds.
        if (value > 0) return value < 100_000_000_000L ? value * 1000L : value;
        try {
            // The text fallback is parsed in the device's default time zone; a missing or
            // unparseable value gives 0, which the filter above rejects.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .parse(item.optString(fallback)).getTime();
        } catch (Exception ignore) { return 0; }
    }

    static String format(Activity activity, long time, String fallback) {
        // Without a timestamp it drops the first 11 characters, so a "yyyy-MM-dd HH:mm:ss" string
        // becomes "HH:mm:ss".
        if (time <= 0) return fallback.length() > 10 ? fallback.substring(11) : fallback;
        return new SimpleDateFormat(RokuSkin.clockPattern(activity), new Locale("es", "MX"))
                .format(new Date(time));
    }

    static String decode(String value) {
        try {
            // Only strings of at least four Base64 alphabet characters are tried, and a decoded
            // result containing U+FFFD is rejected, so such text stays as given.
            if (value.length() >= 4 && value.matches("[A-Za-z0-9+/\\r\\n]+={0,2}")) {
                String decoded = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
                if (decoded.indexOf('\uFFFD') < 0) return decoded;
            }
        } catch (Exception ignore) { }
        return value;
    }
}

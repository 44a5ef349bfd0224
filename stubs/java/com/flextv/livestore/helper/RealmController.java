// Stands in for the host app (com.flextv.livestore): its catalog store, kept in memory as plain objects
// and loaded from the provider's player_api.
package com.flextv.livestore.helper;

import android.net.Uri;
import android.util.Log;

import com.flextv.livestore.apps.Constants;
import com.flextv.livestore.models.CategoryModel;
import com.flextv.livestore.models.EPGChannel;
import com.flextv.livestore.models.MovieModel;
import com.flextv.livestore.models.SeriesModel;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RealmController {
    static final Object LOCK = new Object();
    static RealmController instance;
    // Replaced as a whole by each load, so readers always see one consistent catalog.
    static Catalog catalog = new Catalog();
    static boolean loaded;
    // Loads begun and not finished; worker controllers wait for them.
    static int loading;
    // Recently watched series, newest first, with the season and episode they were left at.
    static final LinkedHashMap<String, int[]> recentSeries = new LinkedHashMap<>();
    static final Map<String, Long> episodePositions = new HashMap<>();

    static class Catalog {
        List<MovieModel> movies = new ArrayList<>();
        List<SeriesModel> series = new ArrayList<>();
        List<EPGChannel> channels = new ArrayList<>();
    }

    // Closing a worker's realm ends its controller.
    public static class Realm {
        volatile boolean closed;
        /**
         * Only sets a flag that makes this controller's later queries throw IllegalStateException;
         * io.realm's Realm.close also releases the instance's native resources, and this stub
         * holds none to release.
         */
        public void close() { closed = true; }
    }

    public Realm realm = new Realm();
    // The shared controller answers at once; a worker's controller first waits for a running load.
    final boolean worker;

    public RealmController() { this(true); }
    RealmController(boolean worker) { this.worker = worker; }

    public static RealmController with() { synchronized (LOCK) { if (instance == null) instance = new RealmController(false); return instance; } }

    public static boolean isLoaded() { synchronized (LOCK) { return loaded; } }
    public static boolean isLoading() { synchronized (LOCK) { return loading > 0; } }
    // Called on the main thread before the load's thread starts, so no worker reads the catalog before it.
    public static void beginLoad() { synchronized (LOCK) { loading++; } }

    Catalog ready() {
        if (realm.closed) throw new IllegalStateException("RealmController cerrado");
        synchronized (LOCK) {
            if (worker) while (loading > 0) try { LOCK.wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            return catalog;
        }
    }

    // Loads categories and streams from the provider; runs off the main thread and ends the load begun by beginLoad.
    public void loadCatalog(PreferenceHelper preferences) throws IOException, JSONException {
        try {
            String base = preferences.getSharedPreferenceServerUrl().replaceAll("/+$", "") + "/player_api.php?username=" + Uri.encode(preferences.getSharedPreferenceUsername())
                    + "&password=" + Uri.encode(preferences.getSharedPreferencePassword()) + "&action=";
            List<CategoryModel> vodCategories = categories(get(base + "get_vod_categories")), seriesCategories = categories(get(base + "get_series_categories")),
                    liveCategories = categories(get(base + "get_live_categories"));
            Catalog next = new Catalog(); Catalog previous; synchronized (LOCK) { previous = catalog; }
            Map<String, Long> times = new HashMap<>(); for (MovieModel movie : previous.movies) times.put(movie.getStream_id(), movie.getTime());
            Map<String, String> names = names(vodCategories); JSONArray rows = get(base + "get_vod_streams");
            for (int i = 0; i < rows.length(); i++) { MovieModel movie = MovieModel.fromJson(rows.getJSONObject(i)); movie.setCategory_name(name(names, movie.getCategory_id())); if (times.containsKey(movie.getStream_id())) movie.setTime(times.get(movie.getStream_id())); next.movies.add(movie); }
            names = names(seriesCategories); rows = get(base + "get_series");
            for (int i = 0; i < rows.length(); i++) { SeriesModel series = SeriesModel.fromJson(rows.getJSONObject(i)); series.setCategory_name(name(names, series.getCategory_id())); next.series.add(series); }
            names = names(liveCategories); rows = get(base + "get_live_streams"); Set<String> favorites = preferences.getSharedPreferenceFavoriteChannels();
            for (int i = 0; i < rows.length(); i++) { EPGChannel channel = EPGChannel.fromJson(rows.getJSONObject(i)); channel.setCategory_name(name(names, channel.getCategory_id())); channel.setIs_favorite(favorites.contains(channel.getStream_id())); next.channels.add(channel); }
            preferences.setSharedPreferenceVodCategory(vodCategories); preferences.setSharedPreferenceSeriesCategoryModel(seriesCategories); preferences.setSharedLiveCategoryModels(liveCategories);
            synchronized (LOCK) {
                catalog = next; loaded = true;
                if (recentSeries.isEmpty()) for (String name : preferences.getSharedPreferenceRecentSeriesNames()) recentSeries.put(name, new int[]{0, 0});
            }
            Log.i("ATV-Host", "Catalog movies=" + next.movies.size() + " series=" + next.series.size() + " channels=" + next.channels.size());
        } finally {
            synchronized (LOCK) { if (loading > 0) loading--; LOCK.notifyAll(); }
        }
    }

    static JSONArray get(String address) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new JSONArray(out.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }
    static List<CategoryModel> categories(JSONArray rows) throws JSONException { List<CategoryModel> list = new ArrayList<>(); for (int i = 0; i < rows.length(); i++) list.add(CategoryModel.fromJson(rows.getJSONObject(i))); return list; }
    static Map<String, String> names(List<CategoryModel> categories) { Map<String, String> names = new HashMap<>(); for (CategoryModel category : categories) names.put(category.getId(), category.getName()); return names; }
    static String name(Map<String, String> names, String id) { String name = names.get(id); return name == null ? "" : name; }

    // A blank key matches every row; otherwise the name contains the key, or starts with it when contains is false.
    static boolean matches(String name, String key, boolean contains) {
        String n = name.toLowerCase(Locale.ROOT), k = key.trim().toLowerCase(Locale.ROOT);
        return k.isEmpty() || (contains ? n.contains(k) : n.startsWith(k));
    }

    public List<MovieModel> getMoviesByKey(String key, boolean contains) { List<MovieModel> rows = new ArrayList<>(); for (MovieModel movie : ready().movies) if (matches(movie.getName(), key, contains)) rows.add(movie); return rows; }
    public List<SeriesModel> getSeriesByKey(String key) { List<SeriesModel> rows = new ArrayList<>(); for (SeriesModel series : ready().series) if (matches(series.getName(), key, true)) rows.add(series); return rows; }
    public List<EPGChannel> getLiveChannelsByKey(String key, boolean contains) { List<EPGChannel> rows = new ArrayList<>(); for (EPGChannel channel : ready().channels) if (matches(channel.getName(), key, contains)) rows.add(channel); return rows; }
    public MovieModel getMovieByStreamId(String id) { for (MovieModel movie : ready().movies) if (movie.getStream_id().equals(id)) return movie; return null; }

    // Channels of a category whose name contains key. "all" leaves out the adult categories, the favourites
    // category holds the marked channels, and M3U playlists group channels by category name.
    public List<EPGChannel> getLiveChannelsByCategory(CategoryModel category, String key, boolean is_m3u, int order) {
        List<EPGChannel> rows = new ArrayList<>(); String id = category.getId();
        for (EPGChannel channel : ready().channels) {
            boolean inside = id.equals(Constants.all_id) ? !Constants.xxx_live_categories.contains(channel.getCategory_id())
                    : id.equals(Constants.fav_id) ? channel.isIs_favorite()
                    : is_m3u ? category.getName().equals(channel.getCategory_name()) : id.equals(channel.getCategory_id());
            if (inside && matches(channel.getName(), key, true)) rows.add(channel);
        }
        if (order == 1 || order == 2) Collections.sort(rows, new Comparator<EPGChannel>() { public int compare(EPGChannel left, EPGChannel right) {
            int byName = left.getName().compareToIgnoreCase(right.getName()); return order == 1 ? byName : -byName;
        }});
        return rows;
    }

    public Set<String> getFavoriteChannelIds() { Set<String> ids = new HashSet<>(); for (EPGChannel channel : ready().channels) if (channel.isIs_favorite()) ids.add(channel.getStream_id()); return ids; }

    public List<String> getResentSeriesNames() { synchronized (LOCK) { return new ArrayList<>(recentSeries.keySet()); } }
    // Puts the series first among the recent ones with the season and episode it was left at, or removes it.
    public void addToRecentSeries(String name, boolean add, int season_pos, int episode_pos, RealmChangeItemListener listener) {
        synchronized (LOCK) {
            LinkedHashMap<String, int[]> next = new LinkedHashMap<>(); if (add) next.put(name, new int[]{season_pos, episode_pos});
            for (Map.Entry<String, int[]> entry : recentSeries.entrySet()) if (!entry.getKey().equals(name)) next.put(entry.getKey(), entry.getValue());
            recentSeries.clear(); recentSeries.putAll(next);
        }
        if (listener != null) listener.onItemChanged();
    }

    public long getEpisodePosition(String id) { synchronized (LOCK) { Long position = episodePositions.get(id); return position == null ? 0L : position; } }
    public void setEpisodePosition(String id, long position) { synchronized (LOCK) { episodePositions.put(id, position); } }
}

/*
 * Answers the player_api.php actions and stream paths of an Xtream-Codes-style panel from the
 * fixed catalogue in provider.json, with one shared clip behind every stream and flat generated
 * PNGs behind every image; only the single account in the file is accepted, and there is no
 * catch-up or timeshift route.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the IPTV provider's Xtream-Codes-style server, on a loopback port. It answers
 * player_api.php (the account, categories, streams, vod and series info, short EPG and the day's
 * EPG table), serves the stream paths (/live/, /movie/, /series/ and the HLS segments a live
 * playlist names) with the small clip in stubs/data, and the channel logos and posters the data
 * names under /images/. Every answer is computed from stubs/data/provider.json: filters by
 * category_id, lookups by id, EPG times laid from the daily schedule around now.
 */
public final class Provider {
    static final Pattern ADULT = Pattern.compile("adult|\\bxxx\\b|porn|18\\+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern LIVE = Pattern.compile("/live/([^/]+)/([^/]+)/(\\d+)\\.(ts|m3u8)");
    private static final Pattern SEGMENT = Pattern.compile("/hls/([^/]+)/([^/]+)/(\\d+)/(\\d+)\\.ts");
    private static final Pattern FILE = Pattern.compile("/(movie|series)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_-]+)\\.png");
    private static final String TMDB = "https://image.tmdb.org/t/p/";

    private final Loopback http;
    private final Map<String, Object> account;
    private final List<Object> channels, movies, series;
    private final Map<String, String> categoryNames = new HashMap<>();
    private final Map<String, Object> data;
    private final byte[] mp4, ts;
    private final long segmentMs; // clip.ts's length, read from its own timestamps: one HLS segment
    private final Map<String, int[]> imageSizes = new HashMap<>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private final AtomicInteger active = new AtomicInteger();

    private Provider(String dir) throws IOException {
        data = Json.obj(Json.parse(Loopback.text(dir + "/provider.json")));
        account = Json.obj(data.get("account"));
        channels = Json.list(data.get("channels")); movies = Json.list(data.get("movies")); series = Json.list(data.get("series"));
        for (String kind : new String[]{"live_categories", "vod_categories", "series_categories"})
            for (Object c : Json.list(data.get(kind))) categoryNames.put(Json.str(Json.obj(c), "id"), Json.str(Json.obj(c), "name"));
        for (Object c : channels) imageSizes.put(Json.str(Json.obj(c), "icon"), new int[]{256, 256});
        for (Object m : movies) imageSizes.put(Json.str(Json.obj(m), "icon"), new int[]{300, 450});
        for (Object s : series) imageSizes.put(Json.str(Json.obj(s), "cover"), new int[]{300, 450});
        mp4 = Files.readAllBytes(Paths.get(dir, "clip.mp4"));
        ts = Files.readAllBytes(Paths.get(dir, "clip.ts"));
        segmentMs = tsDuration(ts);
        http = new Loopback("Provider", this::handle);
    }

    /** Starts the server on a free loopback port with stubs/data/provider.json (paths from the project root). */
    public static Provider start() throws IOException { return new Provider("stubs/data"); }
    public String url() { return http.url(); }
    public String username() { return Json.str(account, "username"); }
    public String password() { return Json.str(account, "password"); }
    public void stop() { http.stop(); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Matcher m;
        if (path.equals("/player_api.php")) api(x);
        else if ((m = IMAGE.matcher(path)).matches()) image(x, m.group(1));
        else if ((m = LIVE.matcher(path)).matches()) live(x, m);
        else if ((m = SEGMENT.matcher(path)).matches()) segment(x, m);
        else if ((m = FILE.matcher(path)).matches()) file(x, m);
        else Loopback.missing(x);
    }

    // ---- player_api.php

    private void api(HttpExchange x) throws IOException {
        Map<String, String> q = Loopback.query(x);
        // Xtream answers a wrong user or password with auth 0 whatever the action.
        if (!username().equals(q.get("username")) || !password().equals(q.get("password"))) {
            Loopback.json(x, Json.map("user_info", Json.map("auth", 0)));
            return;
        }
        String action = q.getOrDefault("action", ""), category = q.getOrDefault("category_id", "");
        switch (action) {
            case "": Loopback.json(x, login()); break;
            case "get_live_categories": Loopback.json(x, categories("live_categories")); break;
            case "get_vod_categories": Loopback.json(x, categories("vod_categories")); break;
            case "get_series_categories": Loopback.json(x, categories("series_categories")); break;
            case "get_live_streams": { List<Object> out = new ArrayList<>(); for (int i = 0; i < channels.size(); i++) if (in(channels.get(i), category)) out.add(liveRow(i)); Loopback.json(x, out); break; }
            case "get_vod_streams": { List<Object> out = new ArrayList<>(); for (int i = 0; i < movies.size(); i++) if (in(movies.get(i), category)) out.add(vodRow(i)); Loopback.json(x, out); break; }
            case "get_series": { List<Object> out = new ArrayList<>(); for (int i = 0; i < series.size(); i++) if (in(series.get(i), category)) out.add(seriesRow(i)); Loopback.json(x, out); break; }
            case "get_vod_info": { Map<String, Object> v = find(movies, q.get("vod_id")); Loopback.json(x, v == null ? Json.map("info", new ArrayList<>(), "movie_data", new ArrayList<>()) : vodInfo(v)); break; }
            case "get_series_info": { Map<String, Object> s = find(series, q.get("series_id")); Loopback.json(x, s == null ? Json.map("seasons", new ArrayList<>(), "info", new ArrayList<>(), "episodes", new ArrayList<>()) : seriesInfo(s)); break; }
            case "get_short_epg": { Map<String, Object> c = find(channels, q.get("stream_id")); Loopback.json(x, Json.map("epg_listings", c == null ? new ArrayList<>() : shortEpg(c, q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 4))); break; }
            case "get_simple_data_table": { Map<String, Object> c = find(channels, q.get("stream_id")); Loopback.json(x, Json.map("epg_listings", c == null ? new ArrayList<>() : dayTable(c))); break; }
            default: Loopback.json(x, new ArrayList<>());
        }
    }

    private Map<String, Object> login() {
        long now = System.currentTimeMillis() / 1000;
        // exp_date and created_at are counted from the current time on every login, so the account
        // never runs out, unlike a real subscription with a fixed end.
        Map<String, Object> user = Json.map("username", username(), "password", password(), "message", Json.str(account, "message"), "auth", 1,
                "status", Json.str(account, "status"), "exp_date", String.valueOf(now + Json.num(account, "expires_in_days") * 86400), "is_trial", Json.str(account, "is_trial"),
                "active_cons", String.valueOf(active.get()), "created_at", String.valueOf(now - Json.num(account, "created_days_ago") * 86400),
                "max_connections", String.valueOf(Json.num(account, "max_connections")), "allowed_output_formats", account.get("allowed_output_formats"));
        Map<String, Object> server = Json.map("url", "127.0.0.1", "port", String.valueOf(http.port()), "https_port", "", "server_protocol", "http", "rtmp_port", "",
                "timezone", TimeZone.getDefault().getID(), "timestamp_now", now, "time_now", clock(now * 1000), "process", true);
        return Json.map("user_info", user, "server_info", server);
    }

    private List<Object> categories(String kind) {
        List<Object> out = new ArrayList<>();
        for (Object c : Json.list(data.get(kind))) out.add(Json.map("category_id", Json.str(Json.obj(c), "id"), "category_name", Json.str(Json.obj(c), "name"), "parent_id", 0));
        return out;
    }

    private static boolean in(Object item, String category) { return category.isEmpty() || Json.str(Json.obj(item), "category").equals(category); }

    private static Map<String, Object> find(List<Object> items, String id) {
        if (id != null) for (Object o : items) if (Json.str(Json.obj(o), "id").equals(id)) return Json.obj(o);
        return null;
    }

    private String image(String name) { return url() + "/images/" + name + ".png"; }
    /**
     * added and last_modified are recomputed from the clock on each call, so they move with time,
     * where a real panel keeps fixed timestamps.
     */
    private static String ago(Map<String, Object> m) { return String.valueOf(System.currentTimeMillis() / 1000 - Json.num(m, "added_days_ago") * 86400); }
    private int adult(Map<String, Object> m) { return ADULT.matcher(categoryNames.getOrDefault(Json.str(m, "category"), "")).find() ? 1 : 0; }
    private static List<Object> ids(Map<String, Object> m) { List<Object> l = new ArrayList<>(); l.add(Long.parseLong(Json.str(m, "category"))); return l; }
    private static double fiveBased(Map<String, Object> m) { return Math.round(Double.parseDouble(Json.str(m, "rating")) * 5) / 10.0; }
    private static String year(String date) { return date.length() >= 4 ? date.substring(0, 4) : date; }
    private static List<Object> backdrops(Map<String, Object> m) { List<Object> l = new ArrayList<>(); l.add(TMDB + "w1280" + Json.str(m, "backdrop")); return l; }
    private static String hms(long seconds) { return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60); }

    private Map<String, Object> liveRow(int i) {
        Map<String, Object> c = Json.obj(channels.get(i));
        // tv_archive and tv_archive_duration are always 0 here, so no channel offers catch-up,
        // which a real panel can advertise per channel.
        return Json.map("num", i + 1, "name", Json.str(c, "name"), "stream_type", "live", "stream_id", Json.num(c, "id"), "stream_icon", image(Json.str(c, "icon")),
                "epg_channel_id", Json.str(c, "epg"), "added", ago(c), "is_adult", adult(c), "category_id", Json.str(c, "category"), "category_ids", ids(c),
                "custom_sid", "", "tv_archive", 0, "direct_source", "", "tv_archive_duration", 0);
    }

    private Map<String, Object> vodRow(int i) {
        Map<String, Object> v = Json.obj(movies.get(i));
        return Json.map("num", i + 1, "name", Json.str(v, "name"), "title", Json.str(v, "name"), "year", year(Json.str(v, "releasedate")), "releaseDate", Json.str(v, "releasedate"),
                "stream_type", "movie", "stream_id", Json.num(v, "id"), "stream_icon", image(Json.str(v, "icon")), "rating", Json.str(v, "rating"), "rating_5based", fiveBased(v),
                "added", ago(v), "is_adult", adult(v), "category_id", Json.str(v, "category"), "category_ids", ids(v), "container_extension", "mp4", "custom_sid", "", "direct_source", "");
    }

    private Map<String, Object> seriesRow(int i) {
        Map<String, Object> s = Json.obj(series.get(i));
        return Json.map("num", i + 1, "name", Json.str(s, "name"), "title", Json.str(s, "name"), "year", year(Json.str(s, "releaseDate")), "stream_type", "series",
                "series_id", Json.num(s, "id"), "cover", image(Json.str(s, "cover")), "plot", Json.str(s, "plot"), "cast", Json.str(s, "cast"), "director", Json.str(s, "director"),
                "genre", Json.str(s, "genre"), "releaseDate", Json.str(s, "releaseDate"), "release_date", Json.str(s, "releaseDate"), "last_modified", ago(s),
                "rating", Json.str(s, "rating"), "rating_5based", fiveBased(s), "backdrop_path", backdrops(s), "youtube_trailer", "", "episode_run_time", Json.str(s, "episode_run_time"),
                "category_id", Json.str(s, "category"), "category_ids", ids(s));
    }

    private Map<String, Object> vodInfo(Map<String, Object> v) {
        long seconds = Json.num(v, "minutes") * 60;
        Map<String, Object> info = Json.map("kinopoisk_url", "", "tmdb_id", Json.str(v, "tmdb_id"), "name", Json.str(v, "name"), "o_name", Json.str(v, "name"),
                "cover_big", image(Json.str(v, "icon")), "movie_image", image(Json.str(v, "icon")), "releasedate", Json.str(v, "releasedate"),
                "episode_run_time", String.valueOf(Json.num(v, "minutes")), "youtube_trailer", "", "director", Json.str(v, "director"), "actors", Json.str(v, "cast"),
                "cast", Json.str(v, "cast"), "description", Json.str(v, "plot"), "plot", Json.str(v, "plot"), "age", Json.str(v, "age"), "mpaa_rating", "",
                "rating_count_kinopoisk", 0, "country", Json.str(v, "country"), "genre", Json.str(v, "genre"), "backdrop_path", backdrops(v),
                "duration_secs", seconds, "duration", hms(seconds), "video", new ArrayList<>(), "audio", new ArrayList<>(), "bitrate", 0, "rating", Json.str(v, "rating"));
        Map<String, Object> movie = Json.map("stream_id", Json.num(v, "id"), "name", Json.str(v, "name"), "title", Json.str(v, "name"), "year", year(Json.str(v, "releasedate")),
                "added", ago(v), "category_id", Json.str(v, "category"), "category_ids", ids(v), "container_extension", "mp4", "custom_sid", "", "direct_source", "");
        return Json.map("info", info, "movie_data", movie);
    }

    private Map<String, Object> seriesInfo(Map<String, Object> s) {
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = Json.map();
        for (Object o : Json.list(s.get("seasons"))) {
            Map<String, Object> season = Json.obj(o);
            long number = Json.num(season, "number");
            List<Object> list = Json.list(season.get("episodes")), rows = new ArrayList<>();
            seasons.add(Json.map("air_date", Json.str(season, "air_date"), "episode_count", list.size(), "id", Json.num(s, "id") * 100 + number, "name", "Temporada " + number,
                    "overview", Json.str(season, "overview"), "season_number", number, "vote_average", Double.parseDouble(Json.str(s, "rating")),
                    "cover", image(Json.str(s, "cover")), "cover_big", image(Json.str(s, "cover"))));
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> e = Json.obj(list.get(i));
                long seconds = Json.num(e, "minutes") * 60;
                // Episodes aired weekly from the season's air date.
                String aired = LocalDate.parse(Json.str(season, "air_date")).plusWeeks(i).toString();
                Map<String, Object> info = Json.map("tmdb_id", Json.str(s, "tmdb_id"), "releasedate", aired, "plot", Json.str(e, "plot"), "duration_secs", seconds,
                        "duration", hms(seconds), "movie_image", TMDB + "w500" + Json.str(e, "still"), "bitrate", 0, "rating", Json.str(s, "rating"), "season", String.valueOf(number));
                rows.add(Json.map("id", Json.str(e, "id"), "episode_num", i + 1, "title", Json.str(e, "title"), "container_extension", "mp4", "info", info,
                        "custom_sid", "", "added", ago(s), "season", number, "direct_source", ""));
            }
            episodes.put(String.valueOf(number), rows);
        }
        Map<String, Object> info = Json.map("name", Json.str(s, "name"), "title", Json.str(s, "name"), "year", year(Json.str(s, "releaseDate")), "cover", image(Json.str(s, "cover")),
                "plot", Json.str(s, "plot"), "cast", Json.str(s, "cast"), "director", Json.str(s, "director"), "genre", Json.str(s, "genre"),
                "releaseDate", Json.str(s, "releaseDate"), "release_date", Json.str(s, "releaseDate"), "last_modified", ago(s), "rating", Json.str(s, "rating"),
                "rating_5based", fiveBased(s), "backdrop_path", backdrops(s), "youtube_trailer", "", "tmdb", Json.str(s, "tmdb_id"),
                "episode_run_time", Json.str(s, "episode_run_time"), "category_id", Json.str(s, "category"), "category_ids", ids(s));
        return Json.map("seasons", seasons, "info", info, "episodes", episodes);
    }

    // ---- EPG: the channel's schedule laid from each local midnight, repeating until the next.

    private static long midnight(long time, int days) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    // Programmes {start, end, index in schedule} of the days from `from` days to `to` days around today.
    private static List<long[]> programmes(Map<String, Object> channel, long now, int from, int to) {
        List<Object> schedule = Json.list(channel.get("schedule"));
        List<long[]> out = new ArrayList<>();
        for (int day = from; day < to; day++) {
            long t = midnight(now, day), end = midnight(now, day + 1);
            for (int i = 0; t < end && !schedule.isEmpty(); i++) {
                long stop = Math.min(end, t + Json.num(Json.obj(schedule.get(i % schedule.size())), "minutes") * 60000);
                out.add(new long[]{t, stop, i % schedule.size()});
                t = stop;
            }
        }
        return out;
    }

    private static String clock(long time) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT); return f.format(new Date(time)); }
    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private static Map<String, Object> listing(Map<String, Object> channel, long[] p) {
        Map<String, Object> show = Json.obj(Json.list(channel.get("schedule")).get((int) p[2]));
        return Json.map("id", Json.str(channel, "id") + (p[0] / 60000), "epg_id", Json.str(channel, "id"), "title", b64(Json.str(show, "title")), "lang", "es",
                "start", clock(p[0]), "end", clock(p[1]), "description", b64(Json.str(show, "description")), "channel_id", Json.str(channel, "epg"),
                "start_timestamp", String.valueOf(p[0] / 1000), "stop_timestamp", String.valueOf(p[1] / 1000));
    }

    // The programme on now and the ones after it, `limit` in all.
    private static List<Object> shortEpg(Map<String, Object> channel, int limit) {
        long now = System.currentTimeMillis();
        List<Object> out = new ArrayList<>();
        for (long[] p : programmes(channel, now, -1, 2)) if (p[1] > now && out.size() < limit) out.add(listing(channel, p));
        return out;
    }

    // Today's and tomorrow's listings, marking the one on now.
    private static List<Object> dayTable(Map<String, Object> channel) {
        long now = System.currentTimeMillis();
        List<Object> out = new ArrayList<>();
        for (long[] p : programmes(channel, now, 0, 2)) {
            Map<String, Object> l = listing(channel, p);
            l.put("now_playing", p[0] <= now && now < p[1] ? 1 : 0); l.put("has_archive", 0);
            out.add(l);
        }
        return out;
    }

    // ---- streams and images

    private boolean allowed(HttpExchange x, String user, String pass) throws IOException {
        if (user.equals(username()) && pass.equals(password())) return true;
        Loopback.send(x, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private void live(HttpExchange x, Matcher m) throws IOException {
        if (!allowed(x, m.group(1), m.group(2))) return;
        Map<String, Object> c = find(channels, m.group(3));
        // The channel marked broken has no working source: both routes answer 404.
        if (c == null || Boolean.TRUE.equals(c.get("broken"))) { Loopback.missing(x); return; }
        // A live .ts request gets the clip once as a finite body and then the response ends,
        // whereas a real live channel's .ts stream keeps flowing until the client disconnects.
        if (m.group(4).equals("ts")) { stream(x, "video/mp2t", ts); return; }
        // A live media playlist: a sliding window of three segments of clip.ts's length, numbered
        // from the epoch so it advances with the clock; each segment restarts the clip's
        // timestamps, hence a discontinuity between segments.
        long sequence = System.currentTimeMillis() / segmentMs - 2;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (segmentMs + 999) / 1000 + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence
                + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + sequence + "\n");
        for (long n = sequence; n < sequence + 3; n++) {
            if (n > sequence) b.append("#EXT-X-DISCONTINUITY\n");
            b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n/hls/%s/%s/%s/%d.ts\n", segmentMs / 1000.0, m.group(1), m.group(2), m.group(3), n));
        }
        Loopback.send(x, 200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void segment(HttpExchange x, Matcher m) throws IOException {
        if (!allowed(x, m.group(1), m.group(2))) return;
        Map<String, Object> c = find(channels, m.group(3));
        // Segments exist up to the live edge only.
        if (c == null || Boolean.TRUE.equals(c.get("broken")) || Long.parseLong(m.group(4)) > System.currentTimeMillis() / segmentMs) { Loopback.missing(x); return; }
        stream(x, "video/mp2t", ts);
    }

    private void file(HttpExchange x, Matcher m) throws IOException {
        if (!allowed(x, m.group(2), m.group(3))) return;
        boolean found = false;
        if (m.group(1).equals("movie")) found = find(movies, m.group(4)) != null;
        else for (Object s : series) for (Object season : Json.list(Json.obj(s).get("seasons"))) found |= find(Json.list(Json.obj(season).get("episodes")), m.group(4)) != null;
        if (!found || !m.group(5).equals("mp4")) { Loopback.missing(x); return; }
        // Every movie and episode that exists gets the same clip.mp4, whatever title was asked
        // for; a real panel sends that title's own file.
        stream(x, "video/mp4", mp4);
    }

    // Sends a media body, honouring a single "Range: bytes=a-b" as players ask for it; the
    // account's active connections count the transfers under way.
    private void stream(HttpExchange x, String type, byte[] body) throws IOException {
        active.incrementAndGet();
        try {
            x.getResponseHeaders().set("Content-Type", type);
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            long from = 0, to = body.length - 1; int code = 200;
            String range = x.getRequestHeaders().getFirst("Range");
            Matcher r = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
            if (r != null && r.matches()) {
                if (r.group(1).isEmpty()) from = Math.max(0, body.length - Long.parseLong(r.group(2)));
                else { from = Long.parseLong(r.group(1)); if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2))); }
                if (from > to) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            long length = to - from + 1;
            if (x.getRequestMethod().equals("HEAD")) { x.getResponseHeaders().set("Content-Length", String.valueOf(length)); x.sendResponseHeaders(code, -1); return; }
            x.sendResponseHeaders(code, length);
            try (OutputStream out = x.getResponseBody()) { out.write(body, (int) from, (int) length); }
        } finally { active.decrementAndGet(); }
    }

    private void image(HttpExchange x, String name) throws IOException {
        int[] size = imageSizes.get(name);
        if (size == null) { Loopback.missing(x); return; }
        byte[] png = imageCache.get(name);
        // Images are flat single-colour PNGs of fixed size, 256 by 256 for logos and 300 by 450
        // for posters and covers, where a real panel serves the provider's artwork.
        if (png == null) imageCache.put(name, png = Loopback.png(size[0], size[1], Loopback.colour(name)));
        Loopback.send(x, 200, "image/png", png);
    }

    // The span of the transport stream's video timestamps (90 kHz) over its frames less one, times its frames, in milliseconds.
    static long tsDuration(byte[] ts) {
        List<Long> pts = new ArrayList<>();
        for (int i = 0; i + 188 <= ts.length; i += 188) {
            int o = i + 4 + ((ts[i + 3] & 0x20) != 0 ? 1 + (ts[i + 4] & 0xff) : 0);
            // A packet that starts a video PES (stream id 0xE0-0xEF) with a PTS.
            if ((ts[i + 1] & 0x40) == 0 || o + 14 > i + 188 || ts[o] != 0 || ts[o + 1] != 0 || ts[o + 2] != 1 || (ts[o + 3] & 0xf0) != 0xe0 || (ts[o + 7] & 0x80) == 0) continue;
            pts.add((long) (ts[o + 9] >> 1 & 7) << 30 | (ts[o + 10] & 0xff) << 22 | (ts[o + 11] & 0xff) >> 1 << 15 | (ts[o + 12] & 0xff) << 7 | (ts[o + 13] & 0xff) >> 1);
        }
        if (pts.size() < 2) throw new IllegalArgumentException("clip.ts has no video timestamps");
        return (pts.get(pts.size() - 1) - pts.get(0)) * pts.size() / (pts.size() - 1) / 90;
    }
}

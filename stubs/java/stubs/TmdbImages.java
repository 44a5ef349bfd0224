package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for TMDB's image server, image.tmdb.org/t/p/{w500,w1280,...,original}/name.jpg, on a
 * loopback port (OutsideHosts routes the host here). It knows the image paths the provider's data
 * names (stubs/data/provider.json: backdrops and episode stills, all 16:9) and serves each as a
 * solid PNG of the asked width (one of TMDB's sizes; original is 1920) in a colour told apart by
 * its name; other paths and sizes are 404, as there.
 */
final class TmdbImages {
    private static final Pattern IMAGE = Pattern.compile("/t/p/(?:w(92|154|185|300|342|500|780|1280)|original)(/[A-Za-z0-9_-]+\\.(?:jpg|png|webp))");
    final Loopback http;
    private final Set<String> known = new HashSet<>();
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    TmdbImages(String dir) throws IOException {
        collect(Json.parse(Loopback.text(dir + "/provider.json")));
        http = new Loopback("TmdbImages", this::handle);
    }

    // Every "/name.jpg"-like string of the data is an image path.
    private void collect(Object value) {
        if (value instanceof Map) for (Object v : Json.obj(value).values()) collect(v);
        else if (value instanceof java.util.List) for (Object v : Json.list(value)) collect(v);
        else if (value instanceof String && ((String) value).matches("/[A-Za-z0-9_-]+\\.(jpg|png|webp)")) known.add((String) value);
    }

    private void handle(HttpExchange x) throws IOException {
        Matcher m = IMAGE.matcher(x.getRequestURI().getPath());
        if (!m.matches() || !known.contains(m.group(2))) { Loopback.missing(x); return; }
        int width = m.group(1) == null ? 1920 : Integer.parseInt(m.group(1));
        String key = width + m.group(2);
        byte[] png = cache.get(key);
        if (png == null) cache.put(key, png = Loopback.png(width, width * 9 / 16, Loopback.colour(m.group(2))));
        Loopback.send(x, 200, "image/png", png);
    }
}

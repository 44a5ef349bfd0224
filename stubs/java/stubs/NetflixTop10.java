/*
 * Builds a Top 10 page from the fixed title lists in top10.json, and serves plain single-colour
 * PNGs in place of the card artwork.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Netflix's Top 10 pages, www.netflix.com/tudum/top10/[lang/]country[/films|/tv],
 * on a loopback port (OutsideHosts routes the host here). The page is built from
 * stubs/data/top10.json: the ranked titles as the card list's image alt texts, and the week
 * computed from now (the last Monday-Sunday week, which Netflix publishes on Tuesday). The card
 * images are solid PNGs under /tudum/top10/images/.
 */
final class NetflixTop10 {
    private static final Pattern PAGE = Pattern.compile("/tudum/top10(?:/([a-z]{2}))?/([a-z-]+)(?:/(films|tv))?/?");
    private static final Pattern CARD = Pattern.compile("/tudum/top10/images/([a-z-]+)-(films|tv)-(\\d+)\\.png");
    final Loopback http;
    private final Map<String, Object> countries;

    NetflixTop10(String dir) throws IOException {
        countries = Json.obj(Json.obj(Json.parse(Loopback.text(dir + "/top10.json"))).get("countries"));
        http = new Loopback("NetflixTop10", this::handle);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Matcher m = CARD.matcher(path);
        if (m.matches() && countries.containsKey(m.group(1))) {
            int rank = Integer.parseInt(m.group(3));
            List<Object> titles = Json.list(Json.obj(countries.get(m.group(1))).get(m.group(2)));
            if (rank >= 1 && rank <= titles.size()) { Loopback.send(x, 200, "image/png", Loopback.png(342, 192, Loopback.colour((String) titles.get(rank - 1)))); return; }
        }
        // The optional language segment is matched but never used, so every page and its links
        // come out in Spanish, while the real site serves the page in the language named in the
        // path.
        m = PAGE.matcher(path);
        if (!m.matches() || !countries.containsKey(m.group(2))) { Loopback.missing(x); return; }
        String kind = m.group(3) == null ? "films" : m.group(3);
        Loopback.send(x, 200, "text/html; charset=utf-8", page(m.group(2), kind).getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // The week on show: it ends on the Sunday two days before the latest Tuesday.
    static String week(long now) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        c.add(Calendar.DAY_OF_MONTH, -2);
        SimpleDateFormat f = new SimpleDateFormat("d/M/yy", Locale.ROOT);
        String end = f.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -6);
        return f.format(c.getTime()) + " - " + end;
    }

    private String page(String country, String kind) {
        List<Object> titles = Json.list(Json.obj(countries.get(country)).get(kind));
        String place = Json.str(Json.obj(countries.get(country)), "name");
        String what = kind.equals("films") ? "películas" : "series";
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\"><title>Top 10 de Netflix en ")
                .append(place).append(": ").append(what).append("</title></head>\n<body><main>\n<h1>Top 10 de ").append(what).append(" en ").append(place).append("</h1>\n")
                .append("<p class=\"week\">Semana del ").append(week(System.currentTimeMillis())).append("</p>\n")
                .append("<nav><a href=\"/tudum/top10/es/").append(country).append("/films\">Películas</a> <a href=\"/tudum/top10/es/").append(country).append("/tv\">Series</a></nav>\n")
                .append("<ul data-uia=\"top10-cards\" class=\"top10-cards\">\n");
        for (int i = 0; i < titles.size(); i++)
            b.append("<li data-uia=\"top10-card\"><span class=\"rank\">").append(i + 1).append("</span><img src=\"/tudum/top10/images/").append(country).append('-').append(kind)
                    .append('-').append(i + 1).append(".png\" alt=\"").append(escape((String) titles.get(i))).append("\" loading=\"lazy\"></li>\n");
        return b.append("</ul>\n</main></body></html>\n").toString();
    }
}

/*
 * Serves a forecast in the compact locationforecast JSON shape, but computes every value from the
 * fixed rules in weather.json and the clock rather than from weather model data, so the same place
 * and hour always give the same numbers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for api.met.no's weather API (MET Norway), path
 * /weatherapi/locationforecast/2.0/compact?lat=&lon=, on a loopback port (OutsideHosts routes the
 * host here). The forecast is computed for the asked place from the current hour on, by the rules
 * in stubs/data/weather.json: hourly steps, then six-hourly ones, in the compact JSON form.
 */
final class MetWeather {
    final Loopback http;
    private final Map<String, Object> rules;
    private final List<Object> sky;

    MetWeather(String dir) throws IOException {
        rules = Json.obj(Json.parse(Loopback.text(dir + "/weather.json")));
        sky = Json.list(rules.get("sky"));
        http = new Loopback("MetWeather", this::handle);
    }

    /**
     * Request headers are never read here, whereas the real API refuses a request that lacks an
     * identifying User-Agent with 403.
     */
    private void handle(HttpExchange x) throws IOException {
        if (!x.getRequestURI().getPath().equals("/weatherapi/locationforecast/2.0/compact")) { Loopback.missing(x); return; }
        Map<String, String> q = Loopback.query(x);
        double lat, lon;
        try { lat = Double.parseDouble(q.get("lat")); lon = Double.parseDouble(q.get("lon")); }
        catch (RuntimeException e) { lat = lon = Double.NaN; }
        // As the API does, a missing or out-of-range coordinate is a bad request.
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) { Loopback.send(x, 400, "text/plain", "lat and lon are required, within -90..90 and -180..180".getBytes(StandardCharsets.UTF_8)); return; }
        long hour = System.currentTimeMillis() / 3600000 * 3600000;
        x.getResponseHeaders().set("Last-Modified", http(hour));
        x.getResponseHeaders().set("Expires", http(hour + 1800000));
        Loopback.send(x, 200, "application/json", Json.write(forecast(lat, lon, hour)).getBytes(StandardCharsets.UTF_8));
    }

    private static String http(long time) { SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(time)); }
    private static String iso(long time) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(time)); }
    private static double round(double v) { return Math.round(v * 10) / 10.0; }
    private double rule(String k) { return Json.dbl(rules, k); }

    private double solarHour(long time, double lon) { return ((time / 3600000.0 + lon / 15) % 24 + 24) % 24; }

    double temperature(double lat, double lon, long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); c.setTimeInMillis(time);
        // Mid-July (day 196) is the warmest of the north, the coldest of the south.
        double season = Math.signum(lat) * Math.cos(2 * Math.PI * (c.get(Calendar.DAY_OF_YEAR) - 196) / 365.25);
        double mean = rule("equatorTemperature") - rule("coolingPerDegree") * Math.abs(lat) + rule("seasonalSwingPerDegree") * Math.abs(lat) * season;
        return mean + rule("dailySwing") / 2 * Math.cos(2 * Math.PI * (solarHour(time, lon) - rule("warmestSolarHour")) / 24);
    }

    // The sky of the hour: the cycle shifted by the place, one step every stepHours.
    Map<String, Object> sky(double lat, double lon, long time) {
        long place = Math.round(lat * 7 + lon * 13), step = time / 3600000 / (long) rule("stepHours");
        return Json.obj(sky.get((int) Math.floorMod(place + step, (long) sky.size())));
    }

    /**
     * The day or night suffix comes from fixed sunrise and sunset solar hours for every latitude
     * and date; the real API also uses a polartwilight variant, which never appears here.
     */
    String symbol(double lat, double lon, long time) {
        Map<String, Object> s = sky(lat, lon, time);
        String symbol = temperature(lat, lon, time) < 1 && s.containsKey("cold") ? Json.str(s, "cold") : Json.str(s, "symbol");
        if (!Boolean.TRUE.equals(s.get("daylight"))) return symbol;
        double h = solarHour(time, lon);
        return symbol + (h >= rule("sunrise") && h < rule("sunset") ? "_day" : "_night");
    }

    private double rain(double lat, double lon, long from, int hours) {
        double sum = 0;
        for (int i = 0; i < hours; i++) sum += Json.dbl(sky(lat, lon, from + i * 3600000L), "rain");
        return round(sum);
    }

    private Map<String, Object> step(double lat, double lon, long t, boolean hourly) {
        Map<String, Object> s = sky(lat, lon, t);
        double clouds = Json.dbl(s, "clouds");
        Map<String, Object> instant = Json.map("air_pressure_at_sea_level", round(1022 - clouds * 0.16), "air_temperature", round(temperature(lat, lon, t)),
                "cloud_area_fraction", round(clouds), "relative_humidity", round(Json.dbl(s, "humidity")),
                "wind_from_direction", round(Math.floorMod(Math.round(lon * 3 + t / 3600000 * 7), 360)), "wind_speed", round(1.5 + clouds / 30));
        Map<String, Object> data = Json.map("instant", Json.map("details", instant));
        if (hourly) data.put("next_1_hours", Json.map("summary", Json.map("symbol_code", symbol(lat, lon, t)), "details", Json.map("precipitation_amount", rain(lat, lon, t, 1))));
        data.put("next_6_hours", Json.map("summary", Json.map("symbol_code", symbol(lat, lon, t + 3 * 3600000L)), "details", Json.map("precipitation_amount", rain(lat, lon, t, 6))));
        data.put("next_12_hours", Json.map("summary", Json.map("symbol_code", symbol(lat, lon, t + 6 * 3600000L)), "details", Json.map()));
        return Json.map("time", iso(t), "data", data);
    }

    Map<String, Object> forecast(double lat, double lon, long hour) {
        List<Object> series = new ArrayList<>();
        long t = hour;
        for (int i = 0; i < (int) rule("hourlySteps"); i++, t += 3600000L) series.add(step(lat, lon, t, true));
        // Then six-hourly steps on 00, 06, 12 and 18 UTC.
        t = (t + 6 * 3600000L - 1) / (6 * 3600000L) * (6 * 3600000L);
        for (int i = 0; i < (int) rule("sixHourlySteps"); i++, t += 6 * 3600000L) series.add(step(lat, lon, t, false));
        Map<String, Object> units = Json.map("air_pressure_at_sea_level", "hPa", "air_temperature", "celsius", "cloud_area_fraction", "%",
                "precipitation_amount", "mm", "relative_humidity", "%", "wind_from_direction", "degrees", "wind_speed", "m/s");
        // Only longitude and latitude are given; the real compact response adds the altitude in
        // metres as a third coordinate.
        List<Object> point = new ArrayList<>(); point.add(Math.round(lon * 10000) / 10000.0); point.add(Math.round(lat * 10000) / 10000.0);
        return Json.map("type", "Feature", "geometry", Json.map("type", "Point", "coordinates", point),
                "properties", Json.map("meta", Json.map("updated_at", iso(hour), "units", units), "timeseries", series));
    }
}

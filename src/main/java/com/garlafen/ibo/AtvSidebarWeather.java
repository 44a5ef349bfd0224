/*
 * Shows a short weather label, a symbol plus a rounded Celsius temperature, for the device's
 * coarse location, using a forecast cached in private shared preferences. refresh skips work while
 * the cache is under three hours old, otherwise gets a network-provider location (a recent
 * last-known fix, getCurrentLocation on API 30+, or a single update on older releases) and hands
 * it to fetch, which downloads the met.no compact forecast on a background thread and stores its
 * first eight steps. Once a location request or download has started, it ends in finish, which
 * clears the updating flag, sets a five-minute back-off after failure and runs repaint so the
 * caller can read current again.
 */
package com.garlafen.ibo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AtvSidebarWeather {
    /**
     * A single thread runs downloads one after another.
     */
    private static final Executor network = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final long REFRESH_MS = TimeUnit.HOURS.toMillis(3);
    /**
     * Kept in nanoseconds because it is compared against elapsedRealtimeNanos values.
     */
    private static final long LOCATION_MAX_AGE = TimeUnit.HOURS.toNanos(2);
    /**
     * Deadline on the elapsedRealtime clock in milliseconds; 0 after a success means no back-off.
     */
    private static long retryAfter;
    /**
     * Set while a location request or download is pending, so refresh does not start a second one.
     */
    private static boolean updating;

    private AtvSidebarWeather() {}

    /**
     * Before API 23, permissions are granted at install time, so no runtime check is needed.
     */
    static boolean permitted(Context context) {
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void askOnce(Activity activity) {
        if (Build.VERSION.SDK_INT < 23 || permitted(activity) || activity.isFinishing()
                || activity.isDestroyed()) return;
        SharedPreferences prefs = preferences(activity);
        // The flag persists, so the permission dialog appears at most once, even if the user
        // denies it.
        if (prefs.getBoolean("requested", false)) return;
        prefs.edit().putBoolean("requested", true).apply();
        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 7804);
    }

    static String current(Context context) {
        if (!permitted(context)) return "";
        SharedPreferences prefs = preferences(context);
        long fetched = prefs.getLong("fetched", 0);
        long now = System.currentTimeMillis();
        // A fetch time in the future, for example after the clock was set back, or a cache older
        // than six hours gives an empty label rather than stale data.
        if (now < fetched || now - fetched > TimeUnit.HOURS.toMillis(6)) return "";
        try {
            JSONArray forecast = new JSONArray(prefs.getString("forecast", "[]"));
            JSONObject selected = forecast.optJSONObject(0);
            // Entries are stored in time order, so this keeps the last one at or before now; with
            // steps at 12:00, 13:00 and 14:00 and now 13:30, the 13:00 entry is shown, and if
            // every step is in the future the first one is used.
            for (int index = 1; index < forecast.length(); index++) {
                JSONObject item = forecast.getJSONObject(index);
                if (item.getLong("time") <= now) selected = item;
                else break;
            }
            if (selected == null) return "";
            return icon(selected.optString("symbol")) + ' ' + selected.getInt("degrees") + " °C";
        } catch (Exception ignored) {
            return "";
        }
    }

    static void refresh(Activity activity, Runnable repaint) {
        if (updating || !permitted(activity)
                || SystemClock.elapsedRealtime() < retryAfter) return;
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = preferences(context);
        long fetched = prefs.getLong("fetched", 0);
        long now = System.currentTimeMillis();
        // Skips only a fresh cache that is not dated in the future, so a future timestamp forces a
        // refresh.
        if (fetched <= now && now - fetched < REFRESH_MS) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        try {
            if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // A disabled provider only sets the back-off; it does not call finish, so repaint
                // is not run.
                retryAfter = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(5);
                return;
            }
            Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null && SystemClock.elapsedRealtimeNanos()
                    - last.getElapsedRealtimeNanos() < LOCATION_MAX_AGE) {
                fetch(context, last, repaint);
            } else if (Build.VERSION.SDK_INT >= 30) {
                updating = true;
                CancellationSignal cancel = new CancellationSignal();
                // The timeout cancels the request and reports failure; the callback then checks
                // isCanceled so a late location cannot start a download after failure was already
                // reported.
                Runnable timeout = () -> { cancel.cancel(); finish(repaint, false); };
                main.postDelayed(timeout, 10_000);
                manager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, cancel,
                        main::post, location -> {
                            main.removeCallbacks(timeout);
                            if (cancel.isCanceled()) return;
                            if (location == null) finish(repaint, false);
                            else fetch(context, location, repaint);
                        });
            } else {
                requestLocation(context, manager, LocationManager.NETWORK_PROVIDER, repaint);
            }
        } catch (RuntimeException ignored) {
            finish(repaint, false);
        }
    }

    @SuppressWarnings("MissingPermission")
    private static void requestLocation(
            Context context, LocationManager manager, String provider, Runnable repaint) {
        updating = true;
        // A local class is used so the timeout lambda, written in a field initializer, can pass
        // this listener to removeUpdates.
        final class OneUpdate implements LocationListener {
            final Runnable timeout = () -> {
                manager.removeUpdates(this);
                finish(repaint, false);
            };
            @Override public void onLocationChanged(Location location) {
                main.removeCallbacks(timeout);
                manager.removeUpdates(this);
                fetch(context, location, repaint);
            }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        }
        OneUpdate listener = new OneUpdate();
        // One update is delivered on the main looper; if none arrives within ten seconds, the
        // timeout unregisters the listener and reports failure.
        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        main.postDelayed(listener.timeout, 10_000);
    }

    private static void fetch(Context context, Location location, Runnable repaint) {
        updating = true;
        // Coordinates are rounded to two decimals, so 59.9139 becomes 59.91; Locale.ROOT keeps a
        // dot as the decimal separator in the query.
        String query = String.format(Locale.ROOT, "lat=%.2f&lon=%.2f",
                location.getLatitude(), location.getLongitude());
        network.execute(() -> {
            boolean ok = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://api.met.no/weatherapi/locationforecast/2.0/compact?" + query)
                        .openConnection();
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(7_000);
                connection.setRequestProperty("User-Agent", "ATV20MSK/0.9.9");
                connection.setRequestProperty("Accept", "application/json");
                try {
                    int code = connection.getResponseCode();
                    // 203 is accepted alongside 200; other codes are only logged and count as
                    // failure.
                    if (code == 200 || code == 203) {
                        try (InputStream input = connection.getInputStream()) {
                            JSONArray forecast = readForecast(input);
                            preferences(context).edit()
                                    .putLong("fetched", System.currentTimeMillis())
                                    .putString("forecast", forecast.toString())
                                    .apply();
                            ok = true;
                        }
                    } else Log.d("ATV-Weather", "Weather HTTP " + code);
                } finally {
                    // Disconnects on every outcome, including when reading or parsing throws.
                    connection.disconnect();
                }
            } catch (Exception exception) {
                Log.d("ATV-Weather", "Weather forecast unavailable");
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            boolean result = ok;
            main.post(() -> finish(repaint, result));
        });
    }

    private static JSONArray readForecast(InputStream input) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // The size is checked before each write, so the body never grows past 1 MiB before the
            // read is aborted.
            if (buffer.size() + read > 1_048_576) throw new IOException("Weather response too large");
            buffer.write(chunk, 0, read);
        }
        JSONObject body = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        JSONArray source = body.getJSONObject("properties").getJSONArray("timeseries");
        JSONArray result = new JSONArray();
        // Strict UTC parsing with a literal Z; a time in another format throws and fails the whole
        // fetch, leaving the previous cache in place.
        SimpleDateFormat parser = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        parser.setLenient(false);
        // Only the first eight time steps are kept, which bounds the stored string.
        for (int index = 0, count = Math.min(8, source.length()); index < count; index++) {
            JSONObject item = source.getJSONObject(index);
            Date time = parser.parse(item.getString("time"));
            if (time == null) throw new ParseException("Invalid forecast time", 0);
            JSONObject data = item.getJSONObject("data");
            JSONObject range = data.optJSONObject("next_1_hours");
            // Falls back to the six-hour summary; when both are absent the symbol is empty and
            // icon returns the cloud.
            if (range == null) range = data.optJSONObject("next_6_hours");
            result.put(new JSONObject()
                    .put("time", time.getTime())
                    .put("degrees", Math.round(data.getJSONObject("instant")
                            .getJSONObject("details").getDouble("air_temperature")))
                    .put("symbol", range == null ? "" : range
                            .getJSONObject("summary").optString("symbol_code")));
        }
        // Throwing here avoids overwriting a usable cache with an empty array and counts as a
        // failed fetch.
        if (result.length() == 0) throw new IOException("Empty weather forecast");
        return result;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("atv_sidebar_weather", Context.MODE_PRIVATE);
    }

    private static void finish(Runnable repaint, boolean ok) {
        updating = false;
        // Failure postpones the next attempt by five minutes on the elapsedRealtime clock.
        retryAfter = ok ? 0 : SystemClock.elapsedRealtime()
                + TimeUnit.MINUTES.toMillis(5);
        repaint.run();
    }

    /**
     * The order of the checks matters: a code containing both thunder and rain gets the lightning
     * icon, clearsky_night gets the moon, and any unmatched or empty code gets the cloud.
     */
    private static String icon(String symbol) {
        if (symbol.contains("thunder")) return "⚡";
        if (symbol.contains("snow") || symbol.contains("sleet")) return "❄";
        if (symbol.contains("rain")) return "☂";
        if (symbol.startsWith("clearsky") || symbol.startsWith("fair"))
            return symbol.contains("night") ? "☾" : "☀";
        if (symbol.startsWith("partlycloudy")) return "⛅";
        return "☁";
    }
}

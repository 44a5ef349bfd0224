/*
 * Stores three application options in a private preferences file and builds their settings rows:
 * opening on boot, an automatic catalogue refresh interval in days, and the size of saved artwork
 * with a clear action. `populate` fills a `ZenbuSettings.Page`. Each row's action writes its
 * preference and then calls `page.refresh`. `checkRefresh`, called with a screen, treats a refresh
 * as due once the interval has passed since the later of two times: the native last-playlist date
 * and this class's own last refresh. When due, it records the time and calls
 * `Atv4kSkin.refreshContent` after a short delay. `AtvBootReceiver` reads `opensOnBoot`.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Formatter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Small application-owned options: opening on boot, automatic catalogue
 * refresh and the saved artwork store.
 */

final class AtvApplicationOptions {

    /**
     * One private file holds the boot flag, the refresh interval and the last refresh time.
     */
    private static final String PREFERENCES = "atv_application_options";

    private static final String BOOT = "openOnBoot";

    private static final String REFRESH = "catalogRefreshDays";

    private static final String LAST_REFRESH = "lastCatalogRefresh";

    private static SharedPreferences preferences(Context context) {

        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

    }

    static boolean opensOnBoot(Context context) {

        // Opening on boot is off until the user chooses "Sí".
        return preferences(context).getBoolean(BOOT, false);

    }

    static void populate(ZenbuSettings.Page page) {

        final SharedPreferences preferences = preferences(page.activity);

        page.section("Abrir al encender",
                "ATV se abre al encender si Android y el dispositivo lo permiten.");

        bootOption(page, false, "No");

        bootOption(page, true, "Sí");

        page.section("Actualizar el contenido solo",
                "ATV revisa el plazo al entrar en Inicio.");

        // 0 means never. Only 0, 1 and 7 are offered, and the stored value is read once here to
        // mark the selected row.
        final int days = preferences.getInt(REFRESH, 0);

        refreshOption(page, days, 0, "Nunca");

        refreshOption(page, days, 1, "Cada día");

        refreshOption(page, days, 7, "Cada semana");

        page.section("Contenido guardado",
                "Carátulas, fondos y destacados que se recuperan al navegar.");

        AtvSettingsDetails.detail(page, "Ocupa",
                Formatter.formatFileSize(page.activity, savedBytes(page.activity)));

        // This row is never marked selected. Its action asks for confirmation instead of clearing
        // immediately.
        page.row("savedContent:clear", "Vaciar contenido guardado", "",
                false, () -> confirmClear(page));

    }

    private static void bootOption(ZenbuSettings.Page page, boolean value, String label) {

        // The value is appended to the row ID, giving "openOnBoot:false" and "openOnBoot:true". A
        // tap writes the value even when it is already stored.
        page.row("openOnBoot:" + value, label, "",

                opensOnBoot(page.activity) == value, () -> {

                    preferences(page.activity).edit()

                            .putBoolean(BOOT, value).apply();

                    page.refresh();

                });

    }

    private static void refreshOption(ZenbuSettings.Page page, int current,

                                      int value, String label) {

        page.row("catalogRefreshDays:" + value, label, "",

                current == value, () -> {

                    // `current` is the value read when the rows were built. Tapping the selected
                    // row skips the write but still refreshes the page.
                    if (current != value) {

                        preferences(page.activity).edit()

                                .putInt(REFRESH, value).apply();

                    }

                    page.refresh();

                });

    }

    /**
     * The interval is checked once here, so nothing is posted when no refresh is due. It is
     * checked again after 1500 ms because by then the activity may be finishing, the screen may
     * have left "home", or the option may have been turned off.
     */
    static void checkRefresh(RokuSkin.Screen screen) {

        final Activity activity = screen.activity;

        final SharedPreferences preferences = preferences(activity);

        final int days = preferences.getInt(REFRESH, 0);

        if (days == 0 || !refreshDue(activity, preferences, days)) return;

        screen.body.postDelayed(() -> {

            final int currentDays = preferences.getInt(REFRESH, 0);

            if (activity.isFinishing()

                    || activity.isDestroyed()

                    || !"home".equals(screen.route)

                    || currentDays == 0

                    || !refreshDue(activity, preferences, currentDays)) return;

            // The time is stored before the refresh starts, so further checks within the interval
            // report not due whatever the refresh does.
            preferences.edit().putLong(LAST_REFRESH,

                    System.currentTimeMillis()).apply();

            Atv4kSkin.refreshContent(activity);

        }, 1500L);

    }

    @SneakyThrows
    private static boolean refreshDue(Activity activity,

                                      SharedPreferences preferences, int days) {

        final Object prefs = RokuSkin.prefs(activity);

        Object raw = null;

        try {

            // A missing method or a failed call leaves `raw` null, which counts as never refreshed
            // natively.
            raw = RokuSkin.call(prefs, "getSharedPreferenceLastPlaylistDate");

        } catch (Exception ignored) {

        }

        // A value below 100,000,000,000 is taken as seconds: 1,700,000,000 becomes
        // 1,700,000,000,000 ms.
        long last = raw instanceof Number ? ((Number) raw).longValue() : 0L;

        // Small values are in seconds; convert them to milliseconds.
        if (last > 0L && last < 100_000_000_000L) last *= 1000L;

        // The later of the two times wins. With a one-day interval and a refresh recorded here 20
        // hours ago, the refresh is not due even if the native date is older.
        last = Math.max(last, preferences.getLong(LAST_REFRESH, 0L));

        return System.currentTimeMillis() - last

                >= TimeUnit.DAYS.toMillis(days);

    }

    /**
     * The poster cache lives under the cache directory and featured art under the files directory.
     * `savedBytes` and `confirmClear` both use this list.
     */
    private static File[] artwork(Activity activity) {

        return new File[]{new File(activity.getCacheDir(),

                "atv-posters-v1"), new File(activity.getFilesDir(),

                "featured-art")};

    }

    private static long savedBytes(Activity activity) {

        // Stored featured data counts toward the total at the UTF-8 byte length of its string.
        final String featured = RokuSkin.store(activity)

                .getString(RokuSkin.featuredKey(activity), "");

        long total = featured.getBytes(StandardCharsets.UTF_8).length;

        for (File directory : artwork(activity)) {

            final File[] files = directory.listFiles();

            // `listFiles` returns null for a missing or unreadable directory. Only top-level files
            // are counted; subdirectories are skipped.
            if (files == null) continue;

            for (File file : files) if (file.isFile()) total += file.length();

        }

        return total;

    }

    private static void confirmClear(ZenbuSettings.Page page) {

        new AlertDialog.Builder(page.activity)

                .setTitle("Vaciar contenido guardado")

                .setMessage("Se borrarán las carátulas, fondos y destacados descargados.")

                .setNegativeButton("Cancelar", null)

                .setPositiveButton("Vaciar", (dialog, which) -> {

                    boolean complete = true;

                    for (File directory : artwork(page.activity)) {

                        final File[] files = directory.listFiles();

                        if (files == null) continue;

                        for (File file : files) {

                            // The clear counts as incomplete only when a delete fails and the file
                            // still exists.
                            if (file.isFile() && !file.delete() && file.exists())

                                complete = false;

                        }

                    }

                    // The featured entry and the in-memory image cache are cleared even when some
                    // files could not be deleted.
                    RokuSkin.store(page.activity).edit()

                            .remove(RokuSkin.featuredKey(page.activity)).apply();

                    RokuSkin.cache.evictAll();

                    RokuSkin.toast(page.activity, complete

                            ? "Contenido guardado vaciado"

                            : "Algunos archivos siguen en uso");

                    page.refresh();

                })

                .show();

    }

}

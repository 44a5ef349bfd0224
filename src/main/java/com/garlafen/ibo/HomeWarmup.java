/*
 * Keeps per-activity warmup state in weak maps keyed by Activity, so an entry can be dropped once
 * its activity is no longer referenced. ready() lazily creates a job, rebuilds it when the profile
 * or the raw catalog lists change, starts ranking, featured preparation and poster loads once per
 * rebuild, and then reports whether the rankings have settled and a hero image is available, or 15
 * seconds have passed. enter() issues a new token and runs a HomeEntryWaiter that polls ready().
 * background() polls ready() every 500 ms for up to a minute, and destroy() clears all four maps
 * and cancels that poll.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Prepares home catalog data and artwork ahead of entering Home. */
final class HomeWarmup {
    static final Map<Activity, HomeWarmup> jobs = new WeakHashMap<>();
    /**
     * At most one background poll per activity; an existing entry makes background() return early.
     */
    static final Map<Activity, Runnable> runners = new WeakHashMap<>();
    /**
     * Latest entry token per activity, checked by HomeEntryWaiter to tell whether it is still
     * current.
     */
    static final Map<Activity, Integer> entries = new WeakHashMap<>();
    static final Map<Activity, TextView> notices = new WeakHashMap<>();
    List<RokuSkin.Item> rawMovies;
    List<RokuSkin.Item> rawSeries;
    List<RokuSkin.Item> movies;
    List<RokuSkin.Item> series;
    /**
     * Off-screen ImageViews handed to PosterArt.load, each kept referenced for the life of the
     * job.
     */
    final List<ImageView> targets = new ArrayList<>();
    /**
     * Keys of the form kind:id already requested; never cleared here, so an item's poster is
     * requested at most once per job, even across rebuilds.
     */
    final Set<String> requested = new HashSet<>();
    String profile = "";
    boolean prepared;
    long started;

    static boolean ready(Activity activity) {
        RokuSkin.Screen screen = RokuSkin.screens.get(activity);
        Map<String, List<RokuSkin.Item>> catalog = RokuSkin.catalogs.get(activity);
        // Without both the movie and series catalogs nothing is prepared and the answer is false.
        if (screen == null || catalog == null
                || !catalog.containsKey("movie:") || !catalog.containsKey("series:")) return false;
        HomeWarmup job = jobs.get(activity);
        if (job == null) { job = new HomeWarmup(); jobs.put(activity, job); }
        // Compares list identity rather than contents, so a replaced list with the same items
        // still triggers a rebuild.
        if (!job.profile.equals(screen.profile) || job.rawMovies != catalog.get("movie:")
                || job.rawSeries != catalog.get("series:")) {
            job.profile = screen.profile;
            job.rawMovies = catalog.get("movie:");
            job.rawSeries = catalog.get("series:");
            job.movies = RokuSkin.items(activity, "movie", "");
            job.series = RokuSkin.items(activity, "series", "");
            // Clearing prepared makes the block below run again and restart the 15 second clock.
            job.prepared = false;
            TopPicks.destroy(activity);
        }
        List<RokuSkin.Item> movies = job.movies;
        List<RokuSkin.Item> series = job.series;
        if (!job.prepared) {
            // Set before the work, so preparation runs once per rebuild even while later calls
            // keep returning false.
            job.prepared = true;
            job.started = SystemClock.elapsedRealtime();
            screen.topTen(movies);
            screen.topTen(series);
            screen.prepareFeatured(movies);
            List<RokuSkin.Item> visible = new ArrayList<>();
            visible.addAll(screen.recent(movies));
            visible.addAll(screen.latestMovies(movies));
            for (RokuSkin.Item item : visible) {
                String key = item.kind + ":" + item.id;
                // HashSet.add returns false for a key already present, so an item in both the
                // recent and latest lists is loaded once.
                if (!job.requested.add(key)) continue;
                ImageView target = new ImageView(activity);
                job.targets.add(target);
                PosterArt.load(activity, target, item, 300, true);
            }
            Log.i("ATV-Warmup", "Preparing home movies=" + movies.size()
                    + " series=" + series.size());
        }
        // An empty list counts as ready; series only counts as ready once movies are ready too.
        boolean moviesReady = movies.isEmpty() || TopPicks.settled(activity, "movie");
        boolean seriesReady = moviesReady && (series.isEmpty() || TopPicks.settled(activity, "series"));
        // With no movies there is no hero to wait for.
        boolean hero = movies.isEmpty();
        for (RokuSkin.Item item : screen.featured) {
            if (RokuSkin.allowedItem(activity, item) && item.infoLoaded
                    && (RokuSkin.heroBitmap(activity, item.backdrop) != null
                    || RokuSkin.heroBitmap(activity, item.art) != null)) {
                hero = true;
                break;
            }
        }
        // The timeout only relaxes the hero condition; both rankings must still have settled.
        boolean timedOut = SystemClock.elapsedRealtime() - job.started > 15_000;
        if (moviesReady && seriesReady && (hero || timedOut)) {
            Log.i("ATV-Warmup", "Visible home ready ranked=true hero=" + hero);
            return true;
        }
        return false;
    }

    static void enter(RokuSkin.Screen screen) {
        // A new token replaces any waiter still running for this activity.
        Integer last = entries.get(screen.a); int token = last == null ? 1 : last + 1;
        entries.put(screen.a, token);
        // The first check runs at once on the calling thread; only later checks are posted.
        new HomeEntryWaiter(screen.a, token, screen.profile, screen, SystemClock.elapsedRealtime()).run();
    }

    static void destroy(Activity activity) {
        jobs.remove(activity);
        entries.remove(activity);
        notices.remove(activity);
        Runnable runner = runners.remove(activity);
        if (runner != null) RokuSkin.main.removeCallbacks(runner);
    }

    /** Polls warmup readiness in the background for up to a minute. */
    static void background(final Activity activity) {
        if (runners.containsKey(activity)) return;
        Runnable poll = new Runnable() {
            final long start = SystemClock.elapsedRealtime();
            @Override public void run() {
                // Removing the runner lets a later background() call start a new poll.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    runners.remove(activity);
                    return;
                }
                if (!ready(activity)
                        && SystemClock.elapsedRealtime() - start < 60_000L) {
                    RokuSkin.main.postDelayed(this, 500);
                } else {
                    runners.remove(activity);
                }
            }
        };
        runners.put(activity, poll);
        RokuSkin.main.post(poll);
    }
}

/*
 * Keeps downloaded poster artwork under a size budget and tells the user how much was freed.
 * `foreground` records the visible activity, shows any pending notice and requests a check of the
 * poster directory. `schedule` keeps at most one pending check on a single daemon worker thread.
 * `check` sets the budget from free space, deletes the oldest `.jpg` files, posts the freed bytes
 * to the main thread for a throttled toast, and schedules again when recently written files kept
 * the directory over budget. Scheduling state is guarded by the class lock.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the downloaded poster artwork under a size ceiling that depends on
 * the free space of the cache volume.
 */

final class AtvCacheMaintenance {

    private static final long MIB = 1048576L;

    /**
     * Files modified within the last 8 s are never deleted.
     */
    private static final long RECENT_WRITE_MS = 8_000L;

    private static final long CHECK_INTERVAL_MS = 4_000L;

    private static final long NOTICE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5L);

    private static final ScheduledExecutorService worker =

            Executors.newSingleThreadScheduledExecutor(runnable -> {

                final Thread thread = new Thread(runnable, "ATV-Cache");

                thread.setDaemon(true);

                return thread;

            });

    private static WeakReference<Activity> visible = new WeakReference<>(null);

    private static long pendingFreedBytes;

    /**
     * Starting one interval below zero means the first notice is never held back, since elapsed
     * time since boot is at least 0.
     */
    private static long lastNotice = -NOTICE_INTERVAL_MS;

    private static boolean checkScheduled;

    private static long lastCheck;

    static void foreground(Activity activity) {

        visible = new WeakReference<>(activity);

        report(0L);

        schedule(new File(activity.getCacheDir(), "atv-posters-v1"));

    }

    /**
     * Schedules at most one pending check, spaced at least the check interval
     * after the previous one.
     */
    static synchronized void schedule(File directory) {

        if (checkScheduled) return;

        checkScheduled = true;

        // The delay is `max(750, 4000 - elapsed)`. A check 1000 ms ago gives 3000 ms, one 10 s ago
        // gives 750 ms, and the first request gives 750 ms because `lastCheck` starts at 0.
        final long elapsed = SystemClock.elapsedRealtime() - lastCheck;

        worker.schedule(() -> check(directory),

                Math.max(750L, CHECK_INTERVAL_MS - elapsed), TimeUnit.MILLISECONDS);

    }

    private static void check(File directory) {

        synchronized (AtvCacheMaintenance.class) {

            // The flag is cleared before trimming, so a request made during the trim schedules a
            // new check.
            checkScheduled = false;

            lastCheck = SystemClock.elapsedRealtime();

        }

        final long target = budget(directory.getUsableSpace());

        final Trim trim = trim(directory, target, System.currentTimeMillis());

        if (trim.freed > 0L) {

            new Handler(Looper.getMainLooper()).post(() -> report(trim.freed));

        }

        if (trim.retry) schedule(directory);

    }

    /**
     * Free space below 256 MiB gives a 24 MiB budget, below 512 MiB gives 48 MiB, and anything
     * else gives 64 MiB.
     */
    static long budget(long usableBytes) {

        if (usableBytes < 256L * MIB) return 24L * MIB;

        if (usableBytes < 512L * MIB) return 48L * MIB;

        return 64L * MIB;

    }

    static Trim trim(File directory, long target, long currentTime) {

        // Only top-level `.jpg` files count. A missing directory gives null and no work.
        final File[] files = directory.listFiles(file ->

                file.isFile() && file.getName().endsWith(".jpg"));

        if (files == null) return new Trim(0L, false);

        long used = 0L;

        for (File file : files) used += file.length();

        if (used <= target) return new Trim(0L, false);

        // Oldest first; trim down to three quarters of the budget.
        Arrays.sort(files, new FileAgeComparator());

        long freed = 0L;

        boolean recent = false;

        // A 64 MiB budget gives a 48 MiB floor: with 70 MiB used, files are deleted until at most
        // 48 MiB remain. This leaves room before the next trim.
        final long lowTarget = target * 3L / 4L;

        for (File file : files) {

            if (used - freed <= lowTarget) break;

            // Recently written files may still be in progress; keep them.
            if (file.lastModified() > currentTime - RECENT_WRITE_MS) {

                recent = true;

                continue;

            }

            final long size = file.length();

            // The size is read before deleting. A failed delete is not counted, and the loop moves
            // on to the next file.
            if (file.delete()) freed += size;

        }

        // A retry is requested only when usage is still above the full budget and at least one
        // file was skipped for being recent. If 50 MiB remain against a 64 MiB budget, there is no
        // retry.
        return new Trim(freed, used - freed > target && recent);

    }

    /**
     * Freed bytes accumulate until the visible activity has focus and five minutes have passed
     * since the last toast. `foreground` calls this with 0 to show any held amount.
     */
    private static void report(long released) {

        pendingFreedBytes += released;

        final Activity activity = visible.get();

        final long now = SystemClock.elapsedRealtime();

        if (pendingFreedBytes == 0L || activity == null

                || !activity.hasWindowFocus()

                || now - lastNotice < NOTICE_INTERVAL_MS) return;

        final CharSequence size = Formatter.formatShortFileSize(

                activity, pendingFreedBytes);

        Toast.makeText(activity,

                "ATV liberó " + size + " de caché de carátulas",

                Toast.LENGTH_SHORT).show();

        pendingFreedBytes = 0L;

        lastNotice = now;

    }

    /**
     * Result of one trim: the bytes actually deleted, and whether another check is needed.
     */
    static final class Trim {

        final long freed;

        final boolean retry;

        Trim(long freed, boolean retry) {

            this.freed = freed;

            this.retry = retry;

        }

    }

}

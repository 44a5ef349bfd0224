package com.garlafen.ibo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Poster downloads for RokuSkin.requestImage. The newest request runs first, since it is the
 * view that has just come on screen, and a poster asked for again is moved to the front. A few
 * worker threads (two on low-memory devices, four otherwise) take jobs from one priority queue
 * and end after 30 s without work.
 */
final class AtvPosterQueue {
    static final class Job implements Comparable<Job> {
        final String key; final Runnable work; long rank;
        Job(String key, Runnable work, long rank) { this.key = key; this.work = work; this.rank = rank; }
        /** Higher rank first. */
        @Override public int compareTo(Job other) { return Long.compare(other.rank, rank); }
    }

    static final PriorityQueue<Job> queue = new PriorityQueue<>();
    /** Jobs still waiting, by key; all fields are guarded by queue. */
    static final Map<String, Job> waiting = new HashMap<>();
    static long ranks;
    static int workers, limit;

    static void submit(Context context, String key, Runnable work) {
        synchronized (queue) {
            if (limit == 0) {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                limit = manager != null && manager.isLowRamDevice() ? 2 : 4;
            }
            Job job = new Job(key, work, ++ranks);
            waiting.put(key, job); queue.add(job);
            if (workers < limit) { workers++; new Thread(AtvPosterQueue::work, "ATV-Poster-" + workers).start(); }
            else queue.notify();
        }
    }

    /** A waiting job is re-queued with a new top rank; a job already running is left alone. */
    static void promote(String key) {
        synchronized (queue) {
            Job job = waiting.get(key);
            if (job == null || !queue.remove(job)) return;
            job.rank = ++ranks; queue.add(job);
        }
    }

    static void work() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            Job job;
            synchronized (queue) {
                long idleUntil = System.nanoTime() + 30_000_000_000L;
                while (queue.isEmpty()) {
                    long left = (idleUntil - System.nanoTime()) / 1_000_000L;
                    if (left <= 0) { workers--; return; }
                    try { queue.wait(left); } catch (InterruptedException stopped) { workers--; return; }
                }
                job = queue.poll();
                if (waiting.get(job.key) == job) waiting.remove(job.key);
            }
            try { job.work.run(); } catch (RuntimeException failure) { Log.w("ATV-Images", "Poster job failed", failure); }
        }
    }
}

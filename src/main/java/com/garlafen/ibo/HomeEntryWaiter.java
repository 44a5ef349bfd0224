/*
 * Polls on the main handler every 150 ms until the home warmup reports ready, then clears any
 * waiting notice or loading overlay and switches the screen to Home. Each run first checks that
 * the activity is alive, that its token is still the one stored in HomeWarmup.entries, and that
 * the screen is still on the profiles route for the same chosen profile; if any check fails it
 * stops without rescheduling. While waiting it shows either a loading overlay in portrait mode or
 * a shared text notice, and after 30 seconds it reports a timeout and drops its entry.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** Moves to Home when warmup finishes. */
class HomeEntryWaiter implements Runnable {
    final Activity host;
    final RokuSkin.Screen screen;
    final String profile;
    /**
     * Compared with HomeWarmup.entries on every run, so only the waiter from the newest enter()
     * call keeps polling.
     */
    final int token;
    /**
     * Start time from elapsedRealtime, used both for the 30 second limit and for the logged time
     * to Home.
     */
    final long began;
    HomeEntryWaiter(Activity host, int token, String profile,
            RokuSkin.Screen screen, long began) {
        this.host = host; this.token = token; this.profile = profile;
        this.screen = screen; this.began = began;
    }
    @Override public void run() {
        // For example, if a second enter() stored token 3 while this waiter holds 2, this run
        // returns and the older poll ends.
        if (host.isFinishing() || host.isDestroyed()
                || !Integer.valueOf(token).equals(HomeWarmup.entries.get(host))
                || !profile.equals(screen.profile)
                || !screen.route.equals("profiles") || !RokuSkin.profileChosen) return;
        if (HomeWarmup.ready(host)) {
            // Removed from the map as well as from its parent, so a later wait creates a fresh
            // notice.
            TextView notice = HomeWarmup.notices.remove(host);
            if (notice != null && notice.getParent() instanceof ViewGroup) {
                ((ViewGroup) notice.getParent()).removeView(notice);
            }
            ProfileLoading.hide(host);
            screen.home();
            Log.i("ATV-HomeEntry", "Profile to ready home ms=" + (SystemClock.elapsedRealtime() - began));
            return;
        }
        // Show a waiting status until Home is ready, giving up after 30 seconds.
        TextView notice = null;
        if (PortraitMobile.selected(host)) {
            ProfileLoading.show(host, screen.layer);
        } else {
            // Reuses the stored notice so repeated polls do not add another label each time.
            notice = HomeWarmup.notices.get(host);
            if (notice == null) {
                notice = screen.label("Preparando inicio…", 11, RokuSkin.SOFT);
                notice.setGravity(Gravity.CENTER);
                notice.setContentDescription("Preparando inicio");
                screen.add(screen.layer, notice, 240, 395, 480, 20);
                HomeWarmup.notices.put(host, notice);
            }
        }
        if (SystemClock.elapsedRealtime() - began >= 30_000L) {
            // In portrait mode no notice exists, so the timeout is shown through MobilePanels
            // instead.
            if (notice == null) MobilePanels.profileTimeout(screen);
            else notice.setText("El contenido tarda en responder. Selecciona tu perfil para reintentar.");
            // With the entry gone no token matches, so the activity has no live waiter until
            // enter() runs again.
            HomeWarmup.entries.remove(host);
            return;
        }
        RokuSkin.main.postDelayed(this, 150);
    }
}

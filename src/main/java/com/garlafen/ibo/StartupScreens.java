package com.garlafen.ibo;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The startup splash. begin() starts the sequence, every activity created or started while it
 * runs gets a cover over its whole window, and the sequence ends when profiles, Home or the login
 * screen show. While it runs RokuSkin swallows keys and Back asks to exit.
 */
final class StartupScreens {
    static boolean running;
    /** elapsedRealtime of the current begin(); a timeout from an older sequence compares unequal. */
    static long began;
    static final Map<Activity, View> covers = new WeakHashMap<>();

    static void begin(Activity a) {
        running = true;
        final long sequence = began = SystemClock.elapsedRealtime();
        Log.i("ATV-Startup", "Splash from " + a.getClass().getSimpleName());
        attach(a);
        // As with the live entry cover, the splash ends on its own after 12 s if no screen
        // reports itself ready, so keys are never swallowed for good.
        RokuSkin.main.postDelayed(() -> { if (running && began == sequence) end("timeout"); }, 12_000L);
    }

    /**
     * Covers the activity while the sequence runs, once per activity. The cover sits on the decor
     * view, above the content and the skin layers added to it later, and takes the touches.
     */
    static void attach(Activity a) {
        if (!running || a.isFinishing()) return;
        View old = covers.get(a);
        if (old != null && old.getParent() != null) return;
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        FrameLayout cover = new FrameLayout(a); cover.setTag("atv-startup-cover");
        cover.setBackgroundColor(0xFF020203); cover.setClickable(true); cover.setElevation(MobileSkin.dp(a, 60));
        ImageView logo = RokuSkin.asset(a, "startup-logo.png");
        TextView loading = RokuSkin.text(a, "Cargando…", 13, RokuSkin.SOFT); loading.setGravity(Gravity.CENTER);
        // Phones get MobileSkin's startup layout. On TV the logo is a square of 36% of the shorter
        // side, a little above the centre, with the text under it.
        if (MobileSkin.enabled(a)) MobileSkin.startup(a, logo, loading);
        else {
            int side = Math.min(a.getResources().getDisplayMetrics().widthPixels, a.getResources().getDisplayMetrics().heightPixels), size = Math.round(side * .36f);
            logo.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER)); logo.setTranslationY(-size * .15f);
            loading.setLayoutParams(new FrameLayout.LayoutParams(-1, MobileSkin.dp(a, 32), Gravity.CENTER)); loading.setTranslationY(size * .45f);
        }
        cover.addView(logo); cover.addView(loading);
        decor.addView(cover, new ViewGroup.LayoutParams(-1, -1));
        PortraitMobile.showStartupCover(a, cover);
        covers.put(a, cover);
    }

    /** Profiles or Home show. A profile loading overlay left from an earlier entry goes too. */
    static void homeReady(Activity a) {
        ProfileLoading.hide(a);
        if (running) end(a.getClass().getSimpleName());
    }

    static void loginReady(Activity a) {
        if (running) end(a.getClass().getSimpleName());
    }

    /** Every cover fades out over 200 ms and is then removed. */
    static void end(String reason) {
        running = false;
        Log.i("ATV-Startup", "Splash ended by " + reason + " ms=" + (SystemClock.elapsedRealtime() - began));
        for (View cover : new ArrayList<>(covers.values())) {
            if (cover == null) continue;
            cover.setClickable(false);
            cover.animate().alpha(0f).setDuration(200L).withEndAction(() -> { if (cover.getParent() instanceof ViewGroup) ((ViewGroup) cover.getParent()).removeView(cover); }).start();
        }
        covers.clear();
    }

    static void destroy(Activity a) { covers.remove(a); }
}

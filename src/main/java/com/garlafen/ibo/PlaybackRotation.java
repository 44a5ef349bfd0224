package com.garlafen.ibo;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Orientation of the mobile players (landscape in full screen, portrait otherwise), their Back
 * callback and the floating video, which is the system picture-in-picture window.
 */
final class PlaybackRotation {
    /**
     * Full screen requests by activity class and task. Turning to landscape may recreate the
     * activity, and the new instance must find the request that caused it.
     */
    static final Map<String, Boolean> fullscreen = new HashMap<>();
    static final Map<Activity, Floating> floating = new WeakHashMap<>();

    /** A floating video: whom to tell when it ends, and the listener that notices the end. */
    static final class Floating {
        final Consumer<Boolean> shown; View.OnLayoutChangeListener watch;
        Floating(Consumer<Boolean> shown) { this.shown = shown; }
    }

    /**
     * Back handled by the screen while it is enabled. From API 33 the callback is registered on
     * the activity's OnBackInvokedDispatcher, ahead of the activity's own Back; below 33 Back
     * still arrives as a key event, which the players' key handlers take.
     */
    static class Back {
        final Activity a; final Runnable action; boolean enabled; Object callback;
        Back(Activity a, Runnable action) { this.a = a; this.action = action; }
        void setEnabled(boolean on) {
            if (on == enabled) return;
            enabled = on;
            if (Build.VERSION.SDK_INT < 33) return;
            if (callback == null) callback = (OnBackInvokedCallback) action::run;
            OnBackInvokedDispatcher dispatcher = a.getOnBackInvokedDispatcher();
            if (on) dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, (OnBackInvokedCallback) callback);
            else dispatcher.unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
        }
    }

    static String key(Activity a) { return a.getClass().getName() + "#" + a.getTaskId(); }

    /** Landscape follows the sensor in full screen; otherwise portrait. An unchanged request is not repeated. */
    static void request(Activity a, boolean full) {
        if (full) fullscreen.put(key(a), true); else fullscreen.remove(key(a));
        int wanted = full ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (a.getRequestedOrientation() != wanted) a.setRequestedOrientation(wanted);
    }

    static boolean isFullscreenRequested(Activity a) { return Boolean.TRUE.equals(fullscreen.get(key(a))); }

    /**
     * True while the video floats. If the window has left picture-in-picture without a layout
     * pass telling us, the floating state ends here and the screen is told on the next turn.
     */
    static boolean keepFloating(Activity a) {
        Floating f = floating.get(a);
        if (f == null) return false;
        if (Build.VERSION.SDK_INT >= 26 && a.isInPictureInPictureMode()) return true;
        end(a, true);
        return false;
    }

    /**
     * Moves the activity into picture-in-picture with the video's aspect ratio, clamped to the
     * range the system accepts (1:2.39 to 2.39:1). Returns false when the device or activity has
     * no picture-in-picture, so the caller uses its in-page compact size instead. shown gets true
     * once floating starts and false when the window comes back.
     */
    static boolean floatVideo(Activity a, View video, Consumer<Boolean> shown) {
        if (Build.VERSION.SDK_INT < 26 || floating.containsKey(a)
                || !a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
        int width = video.getWidth(), height = video.getHeight();
        if (width > 0 && height > 0) {
            float ratio = width / (float) height;
            params.setAspectRatio(ratio > 2.39f ? new Rational(239, 100) : ratio < 1 / 2.39f ? new Rational(100, 239) : new Rational(width, height));
            Rect hint = new Rect(); if (video.getGlobalVisibleRect(hint)) params.setSourceRectHint(hint);
        }
        boolean entered;
        try { entered = a.enterPictureInPictureMode(params.build()); }
        catch (RuntimeException unavailable) { Log.w("ATV-Floating", "Picture-in-picture unavailable", unavailable); return false; }
        if (!entered) return false;
        final Floating f = new Floating(shown);
        // Leaving picture-in-picture resizes the window, so the next layout of the decor view
        // after the mode ends closes the floating state.
        f.watch = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (!a.isInPictureInPictureMode()) end(a, false); };
        floating.put(a, f);
        a.getWindow().getDecorView().addOnLayoutChangeListener(f.watch);
        Log.i("ATV-Floating", "Video floating in " + a.getClass().getSimpleName());
        shown.accept(true);
        return true;
    }

    /** The entry is removed before shown runs, so a relayout it causes no longer sees the video floating. */
    static void end(Activity a, boolean post) {
        Floating f = floating.remove(a);
        if (f == null) return;
        a.getWindow().getDecorView().removeOnLayoutChangeListener(f.watch);
        Log.i("ATV-Floating", "Video back in " + a.getClass().getSimpleName());
        if (post) RokuSkin.main.post(() -> { if (!a.isDestroyed()) f.shown.accept(false); });
        else f.shown.accept(false);
    }

    /**
     * Back from the callback goes through the player's own key handling as a full press, so it
     * acts exactly like the Back key. If the player leaves it, the activity finishes.
     */
    static boolean dispatchBack(RokuSkin.MoviePlayerScreen player) {
        long now = SystemClock.uptimeMillis();
        boolean down = player.key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        boolean up = player.key(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        if (down || up) return true;
        player.a.finish();
        return false;
    }

    /**
     * Called when the activity is destroyed. A finished activity also drops its full screen
     * request; one recreated for a rotation keeps it.
     */
    static void forgetFloating(Activity a) {
        Floating f = floating.remove(a);
        if (f != null) a.getWindow().getDecorView().removeOnLayoutChangeListener(f.watch);
        if (a.isFinishing() && !a.isChangingConfigurations()) fullscreen.remove(key(a));
    }
}

/*
 * Covers the given root with a full-screen overlay showing the startup logo and a status line, and
 * later removes it by finding its tag anywhere in the window.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** Full-screen loading overlay with the startup logo. */
final class ProfileLoading {
    static void show(Activity activity, FrameLayout root) {
        // The tag check stops a second overlay being stacked on a root that already has one.
        if (root.findViewWithTag("atv-profile-loading") != null) return;
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag("atv-profile-loading");
        // Clickable and focusable so touches and focus do not reach the views behind it.
        overlay.setBackgroundColor(0xFF020203); overlay.setClickable(true); overlay.setFocusableInTouchMode(true);
        ImageView logo = RokuSkin.asset(activity, "startup-logo.png"); overlay.addView(logo);
        TextView label = RokuSkin.text(activity, "Preparando acceso…", 13, RokuSkin.SOFT); label.setGravity(Gravity.CENTER); overlay.addView(label);
        PortraitMobile.styleStartup(activity, logo, label); root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.bringToFront(); overlay.requestFocus();
    }

    /** Removes the loading overlay; returns whether one was shown. */
    static boolean hide(Activity activity) {
        // Searches the whole decor view, so this works without the root that show was given.
        View overlay = activity.getWindow().getDecorView().findViewWithTag("atv-profile-loading");
        if (overlay == null) return false;
        ((ViewGroup) overlay.getParent()).removeView(overlay); return true;
    }
}

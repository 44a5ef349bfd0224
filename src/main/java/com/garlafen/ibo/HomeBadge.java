package com.garlafen.ibo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Brand badge in the middle of the 4K header (Atv4kSkin.badge builds it by class name): the
 * transparent logo, as tall as the badge allows and centred. Without the asset it draws nothing.
 */
public final class HomeBadge extends View {
    private final Drawable logo;

    public HomeBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable loaded = null;
        try (InputStream in = context.getAssets().open("roku/logo-transparent.png")) { loaded = Drawable.createFromStream(in, null); } catch (Exception ignored) {}
        logo = loaded;
        setContentDescription("Atv_20MSK"); setFocusable(false);
    }

    /**
     * Keeps the logo's own proportions inside the padded area, e.g. a 2:1 logo in a 300x44 badge
     * is drawn 88x44 in the middle.
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (logo == null || logo.getIntrinsicWidth() <= 0 || logo.getIntrinsicHeight() <= 0) return;
        int w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom(); if (w <= 0 || h <= 0) return;
        float fit = Math.min(w / (float) logo.getIntrinsicWidth(), h / (float) logo.getIntrinsicHeight());
        int dw = Math.round(logo.getIntrinsicWidth() * fit), dh = Math.round(logo.getIntrinsicHeight() * fit);
        int left = getPaddingLeft() + (w - dw) / 2, top = getPaddingTop() + (h - dh) / 2;
        logo.setBounds(left, top, left + dw, top + dh); logo.draw(c);
    }
}

package com.garlafen.ibo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Rail icon of the 4K word mode: the rail glyph for the key on a round plate. The active entry's
 * plate is filled with the accent and its glyph is white; the others get a faint ring and a soft
 * glyph.
 */
final class Atv4kRailIcon extends Drawable {
    final boolean active; final Atv4kRail.Glyph glyph; final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG); int alpha = 255;
    Atv4kRailIcon(String key, boolean active) { this.active = active; glyph = new Atv4kRail.Glyph(key, active ? RokuSkin.WHITE : 0xFFC9CED3); }

    /**
     * The glyph keeps a fifth of the plate's side clear on each edge, e.g. 29 px bounds leave a
     * 17 px glyph.
     */
    @Override protected void onBoundsChange(Rect b) { int inset = Math.round(Math.min(b.width(), b.height()) * .2f); glyph.setBounds(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset); }

    @Override public void draw(Canvas c) {
        Rect b = getBounds(); float radius = Math.min(b.width(), b.height()) / 2f, stroke = Math.max(1f, radius * .08f);
        if (active) { plate.setStyle(Paint.Style.FILL); plate.setColor(RokuSkin.RED); plate.setAlpha(Color.alpha(RokuSkin.RED) * alpha / 255); c.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, plate); }
        else { plate.setStyle(Paint.Style.STROKE); plate.setStrokeWidth(stroke); plate.setColor(0x66F4F5F7); plate.setAlpha(0x66 * alpha / 255); c.drawCircle(b.exactCenterX(), b.exactCenterY(), radius - stroke / 2f, plate); }
        glyph.draw(c);
    }

    /** setColor in draw() resets the paint's alpha, so the requested alpha is kept and applied there. */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; glyph.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { plate.setColorFilter(filter); glyph.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

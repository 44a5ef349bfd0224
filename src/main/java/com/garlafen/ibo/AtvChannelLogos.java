/*
 * Binds channel logos to image views, drawing up to two initials of the channel name as a
 * placeholder. `bind` installs a `ChannelMark`, remembers it per view in a weak map, and asks
 * `RokuSkin.image` to load the normalized logo URL. After 9.5 s it requests the logo once more if
 * the same placeholder is still showing on a visible view. Rebinding a view with the same name and
 * URL does nothing, so the load is not restarted.
 */
package com.garlafen.ibo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Binds channel logos, showing the channel's initials as a placeholder while
 * the logo loads or when the provider has none.
 */
final class AtvChannelLogos {
    /**
     * Passed as the size argument to every `RokuSkin.image` call here.
     */
    private static final int MAX_PIXELS = 180;

    private static final long RETRY_DELAY_MS = 9_500L;
    private static final WeakHashMap<ImageView, ChannelMark> bound =
            new WeakHashMap<>();

    static void bind(ImageView view, Object stream) {
        final String name = RokuSkin.str(stream, "getName");
        final String url = source(RokuSkin.str(stream, "getStream_icon"));
        final ChannelMark previous = bound.get(view);
        if (previous != null && previous.name.equals(name)
                && previous.url.equals(url)) {
            return;
        }

        final ChannelMark mark = new ChannelMark(name, url);
        bound.put(view, mark);
        view.setTag(null);
        view.setImageDrawable(mark);
        if (url.isEmpty()) {
            Log.d("ATV-ChannelLogo", "Provider supplied no usable logo URL");
            return;
        }

        RokuSkin.image(view, url, MAX_PIXELS);
        view.postDelayed(() -> {
            // The retry is skipped when the view has been rebound to another channel, is hidden,
            // or already shows the loaded logo.
            if (bound.get(view) == mark && view.isShown()
                    && view.getDrawable() == mark) {
                Log.d("ATV-ChannelLogo", "Retrying visible logo");
                // The placeholder is still showing; request the logo once more.
                RokuSkin.image(view, url, MAX_PIXELS);
                view.invalidate();
            }
        }, RETRY_DELAY_MS);
    }

    private static String source(String value) {
        final String candidate = value.trim();
        if (candidate.startsWith("//")) return "https:" + candidate;
        return candidate.matches("(?i)^https?://.+") ? candidate : "";
    }

    private static final class ChannelMark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        private final String url;
        private final String letters;

        ChannelMark(String name, String url) {
            this.name = name;
            this.url = url;
            // Strips a leading "24-7 ", "24 7 " or "247 " prefix: "24-7 Cine Clásico" yields the
            // initials "CC".
            final String visible = name.replaceFirst("(?i)^24[ -]?7\\s+", "")
                    .trim();
            final StringBuilder mark = new StringBuilder();
            // A run of characters that are neither letters nor digits separates words; a leading
            // separator yields an empty first word, which is skipped. Counting code points keeps a
            // character outside the basic plane as one initial. An empty result shows "TV".
            for (String word : visible.split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) {
                    mark.appendCodePoint(word.codePointAt(0));
                }
                if (mark.codePointCount(0, mark.length()) == 2) break;
            }
            // `Locale.ROOT` keeps upper-casing the same regardless of the device language.
            letters = (mark.length() == 0 ? "TV" : mark.toString())
                    .toUpperCase(Locale.ROOT);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect bounds = getBounds();
            // Corner radius and text size scale with the shorter side: a 100×60 bound gives a
            // radius of 9.6 and text size 25.2.
            final float size = Math.min(bounds.width(), bounds.height());
            paint.setColor(0xFF2A2D31);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right,
                    bounds.bottom, size * 0.16f, size * 0.16f, paint);

            paint.setColor(0xFFD9DDE2);
            paint.setTextSize(size * 0.42f);
            // Ascent is negative and descent positive, so subtracting their average centres the
            // glyphs vertically on the bounds.
            final float baseline = bounds.exactCenterY()
                    - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(letters, bounds.exactCenterX(), baseline, paint);
        }

        /**
         * Alpha and colour filters are ignored. Outside the rounded corners nothing is drawn,
         * which is why the opacity reports translucent.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

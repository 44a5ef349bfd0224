/*
 * An ImageView with a transparent background, plus a helper that removes a dark backdrop touching
 * a logo's border. cutout() seeds a breadth-first flood fill with every dark border pixel and
 * clears each dark pixel reachable through up, down, left and right steps, so dark areas fully
 * enclosed by lighter pixels keep their color.
 */
package com.garlafen.ibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

final class LiveLogoView extends ImageView {
    LiveLogoView(Context c) { super(c); setBackgroundColor(Color.TRANSPARENT); }

    /** Makes dark pixels connected to the image edge transparent. */
    static Bitmap cutout(Bitmap source) {
        if (source == null) return null;
        int w = source.getWidth(), h = source.getHeight();
        // One queue slot per pixel is enough because seen lets each pixel be enqueued at most
        // once.
        int[] pixels = new int[w * h]; int[] queue = new int[pixels.length];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[pixels.length];
        int head = 0, tail = 0;
        for (int x = 0; x < w; x++) {
            // Top and bottom rows; corner pixels also come up in the column pass below, and seen
            // keeps them from being queued twice.
            for (int index : new int[]{x, (h - 1) * w + x}) {
                if (dark(pixels[index]) && !seen[index]) { seen[index] = true; queue[tail++] = index; }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int index : new int[]{y * w, y * w + w - 1}) {
                if (dark(pixels[index]) && !seen[index]) { seen[index] = true; queue[tail++] = index; }
            }
        }
        while (head < tail) {
            int p = queue[head++]; pixels[p] = Color.TRANSPARENT;
            int x = p % w, y = p / w;
            // -1 marks a neighbour outside the image, which the check below skips.
            for (int n : new int[]{x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1,
                        y > 0 ? p - w : -1, y < h - 1 ? p + w : -1}) {
                if (n >= 0 && !seen[n] && dark(pixels[n])) { seen[n] = true; queue[tail++] = n; }
            }
        }
        // Builds a new bitmap from the edited pixel array; the source bitmap is not written to.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    static boolean dark(int color) {
        // Dark means alpha below 12 or brightest channel below 38 out of 255; for example
        // 0xFF202020 has a highest channel of 32, so it counts as dark.
        return ((color >>> 24) < 12)
                || (Math.max(Color.red(color), Math.max(Color.green(color),
                        Color.blue(color))) < 38);
    }
}

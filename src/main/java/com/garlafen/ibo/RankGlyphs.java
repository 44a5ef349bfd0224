package com.garlafen.ibo;

import android.graphics.Path;

/**
 * Outlines of the large rank numbers on Top 10 shelves, built from straight segments in a box 100
 * units tall: a digit is 60 wide, "1" is 32, with 6 between digits, so "10" is 94 wide. Callers
 * scale the bounds to their cell height, fill with the background and stroke the outline, so
 * each digit is one closed contour plus its counters (holes); EVEN_ODD keeps the holes empty.
 */
final class RankGlyphs {
    /** Contours per digit as x,y pairs; the first is the outline, any others are holes. */
    static final float[][][] DIGITS = {
        /* 0 */ {{10,0, 50,0, 60,10, 60,90, 50,100, 10,100, 0,90, 0,10}, {20,16, 16,20, 16,80, 20,84, 40,84, 44,80, 44,20, 40,16}},
        /* 1 */ {{14,0, 30,0, 30,100, 14,100, 14,24, 2,30, 2,14}},
        /* 2 */ {{10,0, 50,0, 60,10, 60,50, 22,84, 60,84, 60,100, 0,100, 0,82, 44,44, 44,16, 16,16, 16,28, 0,28, 0,10}},
        /* 3 */ {{0,0, 50,0, 60,10, 60,42, 54,50, 60,58, 60,90, 50,100, 0,100, 0,84, 44,84, 44,58, 14,58, 14,42, 44,42, 44,16, 0,16}},
        /* 4 */ {{0,0, 16,0, 16,52, 36,52, 36,0, 52,0, 52,52, 60,52, 60,68, 52,68, 52,100, 36,100, 36,68, 0,68}},
        /* 5 */ {{0,0, 60,0, 60,16, 16,16, 16,40, 50,40, 60,50, 60,90, 50,100, 0,100, 0,84, 44,84, 44,56, 0,56}},
        /* 6 */ {{10,0, 56,0, 56,16, 16,16, 16,40, 50,40, 60,50, 60,90, 50,100, 10,100, 0,90, 0,10}, {16,56, 16,84, 44,84, 44,56}},
        /* 7 */ {{0,0, 60,0, 60,16, 32,100, 14,100, 42,16, 0,16}},
        /* 8 */ {{10,0, 50,0, 60,10, 60,42, 54,50, 60,58, 60,90, 50,100, 10,100, 0,90, 0,58, 6,50, 0,42, 0,10}, {16,16, 16,42, 44,42, 44,16}, {16,58, 16,84, 44,84, 44,58}},
        /* 9 */ {{10,0, 50,0, 60,10, 60,90, 50,100, 4,100, 4,84, 44,84, 44,60, 10,60, 0,50, 0,10}, {16,16, 16,44, 44,44, 44,16}},
    };

    static float width(int digit) { return digit == 1 ? 32 : 60; }

    /**
     * A new path for the decimal digits of rank, left to right; a negative rank is drawn by its
     * absolute value.
     */
    static Path get(int rank) {
        Path path = new Path(); path.setFillType(Path.FillType.EVEN_ODD);
        String digits = Integer.toString(Math.abs(rank)); float left = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            for (float[] contour : DIGITS[digit]) {
                path.moveTo(left + contour[0], contour[1]);
                for (int p = 2; p < contour.length; p += 2) path.lineTo(left + contour[p], contour[p + 1]);
                path.close();
            }
            left += width(digit) + 6;
        }
        return path;
    }
}

/*
 * Stores an interfaceColor in the skin's preferences, calls RokuSkin.applyTheme, and checks the
 * static RED and SOFT fields against the THEME_ACCENTS and THEME_SOFT tables.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Installing the skin applies the stored colour theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    @Test public void storedColourPicksItsAccentAndAnUnknownOneFallsBackToRed() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Each new colour is committed before applyTheme runs again, because RED is static state
        // that keeps the previous call's result.
        RokuSkin.store(a).edit().putString("interfaceColor", "blue").commit();
        RokuSkin.applyTheme(a);
        assertEquals(RokuSkin.THEME_ACCENTS[2], RokuSkin.RED);
        assertEquals(RokuSkin.THEME_SOFT[2], RokuSkin.SOFT);
        // A name that is not in the list is expected to give index 0, the first accent.
        RokuSkin.store(a).edit().putString("interfaceColor", "magenta").commit();
        RokuSkin.applyTheme(a);
        assertEquals(RokuSkin.THEME_ACCENTS[0], RokuSkin.RED);
    }
}

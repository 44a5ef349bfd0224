/*
 * Drives multi-screen end to end from live TV with scripted remote keys, then checks its rules
 * directly on a MultiScreen built over a bare activity. The screen field holds whichever session a
 * test reaches, so the after hook can close it before the device stubs are torn down. grid also
 * sets that field and fills six fake live channels, so the layout, sound-owner and stepping tests
 * need no provider. assertAt turns design coordinates into expected frame parameters through
 * RokuSkin.pos and compares them with a tile's frame.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.Device;

/** Multi-screen from live TV, and the rules of its tiles (layout per count, the sound owner, channel stepping). */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = Device.TV, shadows = {Device.Task.class, Device.Remote.class})
public class MultiScreenTest {
    // Set from MultiScreen.sessions in the end-to-end test or by grid; it stays null if a test
    // fails before either.
    MultiScreen screen;

    // Closing here covers tests that stop early; the null check covers tests that never reached a
    // session.
    @After public void end() { if (screen != null) screen.close(); Device.end(); }

    // Calls the method by name through RokuSkin.call so the live player can be held as a plain
    // Object; a null or non-Boolean result counts as not playing.
    static boolean playing(Object player) throws Exception { return Boolean.TRUE.equals(RokuSkin.call(player, "getPlayWhenReady")); }

    /** "Multipantalla" in live pauses the live player; each tile's picker plays a channel in its own player, the first keeps the sound; four tiles keep the choices; a failing tile says so; a tile opens full and steps to the next channel; closing releases the tiles and resumes live. */
    @Test public void multiScreenFromLiveTv() throws Exception {
        Device.boot(true); Device.run("tap Principal"); Device.run("wait 1000"); Device.run("tap TV en vivo"); Device.run("wait 1500");
        // The live player is captured before multi-screen opens, so its pause and resume are
        // checked on the same object.
        Activity a = Device.top(); Object live = RokuSkin.get(a, "player");
        assertTrue(playing(live));
        // The focus assertion that follows makes sure this key path still lands on
        // "Multipantalla".
        Device.run("key DPAD_LEFT"); Device.run("key DPAD_LEFT"); for (int i = 0; i < 3; i++) Device.run("key DPAD_DOWN");
        assertEquals("Multipantalla", Device.focused());
        Device.run("key DPAD_CENTER"); Device.run("wait 500");
        screen = MultiScreen.sessions.get(a);
        assertFalse(playing(live));
        // A new session starts with two tiles and the provider's eight live channels.
        assertEquals(2, screen.slots.size()); assertEquals(8, screen.channels.size());
        Device.run("key DPAD_RIGHT"); Device.run("key DPAD_CENTER");
        assertTrue(Device.texts().contains("Pantalla 1 · Elegir canal"));
        Device.run("key DPAD_CENTER"); Device.run("key DPAD_CENTER"); Device.run("wait 1500");
        MultiScreen.Slot first = screen.slots.get(0), second = screen.slots.get(1);
        assertEquals("Canal 24 Noticias", first.selected.name); assertNotNull(first.player);
        // The extra DPAD_DOWN moves one entry past the first tile's choice, picking "Cine
        // Clásico".
        Device.run("key DPAD_RIGHT"); Device.run("key DPAD_CENTER"); Device.run("key DPAD_CENTER"); Device.run("key DPAD_DOWN"); Device.run("key DPAD_CENTER"); Device.run("wait 1500");
        assertEquals("Cine Clásico", second.selected.name); assertNotNull(second.player);
        // The first tile to play keeps the sound; the other tile's audio label stays empty.
        assertEquals("Escuchando", first.audio.getText().toString()); assertEquals("", second.audio.getText().toString());
        // Going to four tiles keeps each tile's channel and leaves the sound on tile 0.
        Device.run("tap 4 pantallas"); Device.run("wait 500");
        assertEquals(4, screen.slots.size()); assertEquals("Cine Clásico", screen.slots.get(1).selected.name); assertEquals(0, screen.audible);
        // Catalog entry "104" is the channel this test expects to fail; the loop leaves failing
        // null if no entry has that id.
        RokuSkin.Item failing = null; for (RokuSkin.Item item : screen.channels) if (item.id.equals("104")) failing = item;
        screen.slots.get(2).play(failing);
        // Polls up to 30 times 300 ms while the status still starts with "Abriendo", so a slow
        // failure gets about 9 s before the check.
        for (int i = 0; i < 30 && screen.slots.get(2).status.getText().toString().startsWith("Abriendo"); i++) Device.run("wait 300");
        assertEquals("No se pudo reproducir. Cambia de canal o usa menos pantallas.", screen.slots.get(2).status.getText().toString());
        // A long press opens the tile full and moves the sound to it, so audible becomes 1.
        Device.run("long Cine Clásico"); Device.run("wait 300");
        assertEquals(screen.slots.get(1), screen.expanded); assertEquals(1, screen.audible);
        Device.run("key DPAD_RIGHT"); assertEquals("Canal siguiente", Device.focused());
        // "Canal siguiente" steps from "Cine Clásico" to the next catalog entry, "Deportes Uno".
        Device.run("key DPAD_CENTER"); Device.run("wait 500");
        assertEquals("Deportes Uno", screen.slots.get(1).selected.name);
        // The first BACK only leaves full screen; the second closes the session.
        Device.run("key BACK"); assertNull(screen.expanded);
        Device.run("key BACK"); Device.run("wait 300");
        assertTrue(screen.closed); assertNull(MultiScreen.sessions.get(a)); assertNull(screen.slots.get(1).player);
        assertTrue(playing(live));
    }

    MultiScreen grid(int count) {
        // count must be set before layout(), which builds the slots for that count.
        screen = new MultiScreen(Robolectric.buildActivity(Activity.class).setup().get()); screen.count = count; screen.layout();
        // Ids run 201 to 206 and channel index i is named "Canal i+1", all in category "1".
        for (int i = 0; i < 6; i++) { RokuSkin.Item item = new RokuSkin.Item(); item.kind = "live"; item.id = String.valueOf(201 + i); item.name = "Canal " + (i + 1); item.category = "1"; item.categoryName = "Noticias"; screen.channels.add(item); }
        return screen;
    }

    static void assertAt(MultiScreen.Slot slot, float x, float y, float width, float scale) {
        // Expected height is 16:9 video plus 28, so 418 gives 235.125 + 28 = 263.125; only left,
        // top and width are compared.
        FrameLayout.LayoutParams expected = RokuSkin.pos(x, y, width, width * 9 / 16 + 28, scale), actual = (FrameLayout.LayoutParams) slot.frame.getLayoutParams();
        assertEquals(expected.leftMargin, actual.leftMargin); assertEquals(expected.topMargin, actual.topMargin); assertEquals(expected.width, actual.width);
    }

    /** Two tiles side by side, three or four in two rows of smaller tiles. */
    @Test public void tilesAreLaidOutPerCount() {
        MultiScreen two = grid(2); float s = two.scale;
        // Two 418-wide tiles share y 145; 510 - 82 - 418 leaves a 10-unit gap.
        assertEquals(2, two.slots.size()); assertAt(two.slots.get(0), 82, 145, 418, s); assertAt(two.slots.get(1), 510, 145, 418, s);
        // Closed here because grid(4) replaces the field and the after hook only closes the last
        // screen.
        two.close();
        MultiScreen four = grid(4);
        // Four 324-wide tiles: each is 324 * 9 / 16 + 28 = 210.25 tall, and the rows at 67 and 288
        // are 221 apart.
        assertEquals(4, four.slots.size()); assertAt(four.slots.get(0), 129, 67, 324, s); assertAt(four.slots.get(1), 557, 67, 324, s); assertAt(four.slots.get(2), 129, 288, 324, s); assertAt(four.slots.get(3), 557, 288, 324, s);
        // Dropping to three keeps the third tile in the lower-left cell and drops the fourth.
        four.count = 3; four.layout(); assertEquals(3, four.slots.size()); assertAt(four.slots.get(2), 129, 288, 324, s);
    }

    /** One tile has the sound: OK on another moves it there; picking a channel does not take it; changing the count keeps it, clamped to the tiles left. */
    @Test public void oneTileOwnsTheSound() {
        MultiScreen x = grid(4);
        // Tile i plays channel i; none has been clicked, so the sound stays on tile 0.
        for (int i = 0; i < 4; i++) x.slots.get(i).play(x.channels.get(i));
        assertEquals(0, x.audible);
        x.slots.get(2).channel.performClick();
        assertEquals(2, x.audible); assertEquals("Escuchando", x.slots.get(2).audio.getText().toString()); assertEquals("", x.slots.get(0).audio.getText().toString());
        // Picking "Canal 6" on tile 3 leaves the sound on tile 2.
        x.slots.get(3).play(x.channels.get(5));
        assertEquals(2, x.audible);
        x.slots.get(0).channel.performClick();
        // Three tiles keep the sound on tile 0 and tile 1's "Canal 2".
        ViewFinder.text(x.root, "3 pantallas").performClick();
        assertEquals(0, x.audible); assertEquals("Canal 2", x.slots.get(1).selected.name);
        x.slots.get(2).channel.performClick();
        // The owner was tile 2; with only two tiles it is clamped to 1, the last index.
        ViewFinder.text(x.root, "2 pantallas").performClick();
        assertEquals(1, x.audible); assertEquals("Escuchando", x.slots.get(1).audio.getText().toString());
    }

    /** Full screen steps through the catalog in order and wraps at both ends; the tile keeps the sound. */
    @Test public void fullScreenStepsThroughTheChannels() {
        MultiScreen x = grid(2); MultiScreen.Slot slot = x.slots.get(1);
        // Index 5 is the last channel, so the next forward step must wrap.
        slot.play(x.channels.get(5)); x.enterFull(slot);
        // Action 1 steps forward from "Canal 6" to "Canal 1"; the tile stays expanded and keeps
        // the sound.
        x.fullAction(slot, 1);
        assertEquals("Canal 1", slot.selected.name); assertEquals(slot, x.expanded); assertEquals(1, x.audible);
        // Two backward steps go "Canal 1" to "Canal 6" to "Canal 5", wrapping at the start.
        x.fullAction(slot, 0); x.fullAction(slot, 0);
        assertEquals("Canal 5", slot.selected.name);
    }
}

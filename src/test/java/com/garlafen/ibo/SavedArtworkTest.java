/*
 * Tests how AtvCacheMaintenance trims the "atv-posters-v1" poster directory, how its budget grows
 * in tiers with free space, and the settings action that empties saved content. file makes files
 * of a set length and age without writing data, so which files go depends only on their ages. held
 * reads the size shown beside "Ocupa", before and after emptying.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved posters are trimmed oldest first to the free-space budget, and can be emptied. */
@RunWith(RobolectricTestRunner.class)
public class SavedArtworkTest {
    /**
     * 2^20 bytes; the budget tiers are whole mebibytes.
     */
    static final long MIB = 1048576L;

    static void file(File dir, String name, long length, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // setLength sizes the file without writing its bytes.
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) { out.setLength(length); }
        f.setLastModified(modified);
    }

    @Test public void aPosterWriteTrimsTheOldestPostersDownToThreeQuartersOfTheBudget() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "atv-posters-v1");
        dir.mkdirs();
        // The budget comes from this directory's usable space, so the posters are sized relative
        // to the same budget the check applies.
        long budget = AtvCacheMaintenance.budget(dir.getUsableSpace()), now = System.currentTimeMillis();
        // Ten posters of an eighth of the budget each; names run against age, p0 being the newest.
        for (int i = 0; i < 10; i++) file(dir, "p" + i + ".jpg", budget / 8, now - (i + 1) * 60_000L);
        // A fresh process: no check pending or run before (statics outlive a test, and an earlier test's clock ran ahead).
        for (String name : new String[]{"checkScheduled", "lastCheck"}) { java.lang.reflect.Field f = AtvCacheMaintenance.class.getDeclaredField(name); f.setAccessible(true); f.set(null, name.equals("lastCheck") ? 0L : false); }
        // The loop below polls the directory for the check's result.
        AtvCacheMaintenance.schedule(dir);
        // Checks every 100 ms for up to 15 s. Ten posters at an eighth each make 10/8 of the
        // budget; three quarters is 6/8, so the four oldest, p6 to p9, go.
        for (int waited = 0; dir.list().length > 6 && waited < 15_000; waited += 100) Thread.sleep(100);
        String[] left = dir.list();
        // Sorted because dir.list gives no fixed order.
        Arrays.sort(left);
        assertArrayEquals(new String[]{"p0.jpg", "p1.jpg", "p2.jpg", "p3.jpg", "p4.jpg", "p5.jpg"}, left);
    }

    @Test public void theBudgetGrowsWithFreeSpace() {
        // Below 256 MiB free the budget is 24 MiB, up to 512 MiB it is 48 MiB, and from 512 MiB on
        // it stays 64 MiB, even at Long.MAX_VALUE.
        assertEquals(24 * MIB, AtvCacheMaintenance.budget(0));
        assertEquals(24 * MIB, AtvCacheMaintenance.budget(256 * MIB - 1));
        assertEquals(48 * MIB, AtvCacheMaintenance.budget(256 * MIB));
        assertEquals(48 * MIB, AtvCacheMaintenance.budget(512 * MIB - 1));
        assertEquals(64 * MIB, AtvCacheMaintenance.budget(512 * MIB));
        assertEquals(64 * MIB, AtvCacheMaintenance.budget(Long.MAX_VALUE));
    }

    @Test public void vaciarEmptiesPostersFeaturedArtAndMemoryAfterShowingWhatTheyHeld() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        file(new File(a.getCacheDir(), "atv-posters-v1"), "p.jpg", 3000, 0);
        file(new File(a.getFilesDir(), "featured-art"), "f.jpg", 2000, 0);
        // The expected 5002 below is the files' 3000 + 2000 bytes plus 2, the length of this "[]"
        // value.
        RokuSkin.store(a).edit().putString(RokuSkin.featuredKey(a), "[]").commit();
        RokuSkin.cache.put("k", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        RokuSkin.Screen screen = new RokuSkin.Screen(a);
        // The settings page needs a layer attached as content to draw into.
        screen.layer = new FrameLayout(a);
        a.setContentView(screen.layer);
        ZenbuSettings.show(screen, 7);
        // Idling the main looper lets the page finish before the size is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Formatter.formatFileSize(a, 5002), held(a));
        // The clear control is found by its content description, then the dialog's positive button
        // confirms.
        ViewFinder.described(a.getWindow().getDecorView(), "savedContent:clear").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new File(a.getCacheDir(), "atv-posters-v1").list().length);
        assertEquals(0, new File(a.getFilesDir(), "featured-art").list().length);
        assertFalse(RokuSkin.store(a).contains(RokuSkin.featuredKey(a)));
        assertEquals(0, RokuSkin.cache.size());
        assertEquals("Contenido guardado vaciado", ShadowToast.getTextOfLatestToast());
        assertEquals(Formatter.formatFileSize(a, 0), held(a));
    }

    /** The value beside "Ocupa" on the Aplicación page. */
    static String held(Activity a) {
        TextView label = ViewFinder.text(a.getWindow().getDecorView(), "Ocupa");
        // The value is the second child of the label's parent.
        return ((TextView) ((ViewGroup) label.getParent()).getChildAt(1)).getText().toString();
    }
}

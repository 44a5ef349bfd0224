/*
 * Checks the boot receiver declared in the manifest by delivering ACTION_BOOT_COMPLETED to it by
 * hand and reading the next activity the application was asked to start. The boot helper can first
 * switch the "Abrir al encender" row on the settings page. It then clears any start that step
 * caused, so only the receiver's start is seen. The tests cover the option on for a television,
 * the option off or never set, and a main activity that has only the plain launcher category.
 */
package com.garlafen.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest's boot receiver opens the app only when "Abrir al encender" is on. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {
    /**
     * Both the receiver call and the record of started activities go through this Robolectric
     * application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every started intent is compared against this component.
     */
    final ComponentName main = new ComponentName(app, "com.flextv.livestore.MainActivity");

    /** Picks the option on the Aplicación settings page (if given), then delivers BOOT_COMPLETED to the receiver the manifest registers. */
    Intent boot(Boolean open) {
        // null skips the settings page entirely, leaving the option never set.
        if (open != null) {
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            RokuSkin.Screen screen = new RokuSkin.Screen(a);
            screen.layer = new FrameLayout(a);
            a.setContentView(screen.layer);
            ZenbuSettings.show(screen, 7);
            // Idling the main looper runs whatever the settings page posts while it builds, so the
            // row exists before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            // The row is found by a content description that carries both the option key and the
            // value to pick.
            View row = ViewFinder.described(a.getWindow().getDecorView(), "openOnBoot:" + open);
            row.performClick();
            // Clearing here keeps a start caused by the settings click from being read as the
            // receiver's start.
            shadowOf(app).clearNextStartedActivities();
        }
        // Robolectric registers no manifest receivers without a text manifest in its config, so the
        // receiver is found through the package manager and delivered to as Android would.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        // Exactly one receiver must answer BOOT_COMPLETED, or picking index 0 below would be
        // arbitrary.
        assertEquals(1, receivers.size());
        try {
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        // Null when the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The television qualifier makes the leanback entry available, so the started intent is
     * expected to carry its category.
     */
    @Test @Config(qualifiers = "television")
    public void onATelevisionTheLeanbackEntryOpensAsANewTask() {
        Intent started = boot(true);
        assertEquals(main, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Both a never-set option and an explicit off must leave nothing started.
     */
    @Test public void nothingOpensWhenTheOptionIsOffOrWasNeverSet() {
        assertNull(boot(null));
        assertNull(boot(false));
    }

    @Test public void withoutALeanbackEntryTheNormalLaunchEntryOpens() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Replacing the main activity's filters with a plain MAIN/LAUNCHER one removes the
        // leanback entry, so the receiver has to fall back to the normal launch entry.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        Intent started = boot(true);
        assertEquals(main, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }
}

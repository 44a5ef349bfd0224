/*
 * Starts the app after device boot when the open-on-boot option is set, preferring the leanback
 * launch intent and falling back to the standard launcher intent.
 */
package com.garlafen.ibo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/** Starts the app's launch entry on boot only when that option is enabled. */
public final class AtvBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Other broadcast actions are ignored, as is boot when the option is off.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())

                || !AtvApplicationOptions.opensOnBoot(context)) return;

        final String packageName = context.getPackageName();

        final PackageManager packageManager = context.getPackageManager();

        Intent launch = packageManager.getLeanbackLaunchIntentForPackage(packageName);

        if (launch == null) launch = packageManager.getLaunchIntentForPackage(packageName);

        if (launch == null) return;

        // Starting an activity from a receiver context requires a new task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {

            context.startActivity(launch);

        } catch (SecurityException ignore) {

            // A refused launch is logged and not retried.
            Log.i("ATV", "Android restricted launch on boot.");

        }

    }

}

package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the activation panel whether this version must be updated. The panel is the only server
 * that speaks of updates (its answers carry "update_required"); while assets/roku/
 * android-integration.json leaves it unconfigured there is nothing to ask, and a check started by
 * the user says so.
 */
final class AtvUpdater {
    /** Automatic checks on resume run at most every 12 hours. */
    static final long AUTOMATIC_MS = 12L * 60L * 60L * 1000L;
    static long lastAutomatic;
    static boolean checking;

    static PackageInfo info(Activity a) throws Exception { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0); }

    /** A lookup failure reads "No disponible", as in the About notice. */
    static String versionName(Activity a) {
        try { String name = info(a).versionName; return name == null || name.isEmpty() ? "No disponible" : name; } catch (Exception ignored) { return "No disponible"; }
    }

    /** 0 when the package cannot be read. */
    static long versionCode(Activity a) {
        try { PackageInfo info = info(a); return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; } catch (Exception ignored) { return 0L; }
    }

    /** A quiet check once the panel is configured; nothing is asked more than every 12 hours. */
    static void resumed(Activity a) {
        if (!RokuSkin.androidActivationConfigured(a)) return;
        long now = SystemClock.elapsedRealtime();
        if (lastAutomatic != 0 && now - lastAutomatic < AUTOMATIC_MS) return;
        lastAutomatic = now;
        check(a, false);
    }

    /**
     * interactive comes from "Buscar actualizaciones": every outcome is told. A quiet check only
     * speaks when the panel asks for an update.
     */
    static void check(final Activity a, final boolean interactive) {
        if (!RokuSkin.androidActivationConfigured(a)) {
            if (interactive) RokuSkin.toast(a, "No se pueden buscar actualizaciones: el panel de activación no está configurado.");
            return;
        }
        if (checking) { if (interactive) RokuSkin.toast(a, "Ya se están buscando actualizaciones."); return; }
        checking = true;
        if (interactive) RokuSkin.toast(a, "Buscando actualizaciones…");
        final String name = versionName(a); final long code = versionCode(a);
        new Thread(() -> {
            JSONObject answer = null;
            try { answer = RokuSkin.postLink(a, new JSONObject().put("op", "version").put("version", name).put("build", code)); }
            catch (Exception failure) { Log.w("ATV-Update", "Panel check failed", failure); }
            final JSONObject response = answer;
            RokuSkin.main.post(() -> {
                checking = false;
                if (a.isFinishing() || a.isDestroyed()) return;
                String status = response == null ? "" : response.optString("status");
                Log.i("ATV-Update", "version=" + name + " (" + code + ") status=" + (response == null ? "error" : status));
                if ("update_required".equals(status)) {
                    new AlertDialog.Builder(a).setTitle("Actualización disponible")
                            .setMessage("El panel solicita actualizar la aplicación. Versión instalada: " + name + ".")
                            .setPositiveButton("Cerrar", null).show();
                } else if (interactive) {
                    RokuSkin.toast(a, response == null ? "No se pudo consultar el panel. Intenta nuevamente."
                            : "ATV está al día. Versión instalada: " + name + ".");
                }
            });
        }, "ATV-Update-Check").start();
    }
}

package com.garlafen.ibo;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Manual actions of the activation panel, such as "submit_url" (the provider's get.php URL for the
 * device's MAC, sent by RokuSkin.Login.linkAccount). It is the same licence service that
 * RokuSkin.postLink reaches, with the same rules: the panel must be configured in
 * roku/android-integration.json and reached over HTTPS. The answer is the panel's JSON text; only
 * the panel itself can answer "ok".
 */
public final class PanelManual {
    private PanelManual() {}

    /**
     * value is a JSON object whose fields go into the request next to "op": action. With retry, a
     * failed exchange is tried once more. Not configured gives status "not_configured", any other
     * failure status "error".
     */
    public static String post(String action, String value, boolean retry) {
        try {
            JSONObject body = new JSONObject(value).put("op", action);
            Activity activity = activity(body.optString("mac"));
            if (activity == null) return answer("error", "No hay una pantalla de activación abierta.");
            if (!RokuSkin.androidActivationConfigured(activity)) return answer("not_configured", "Activación Android pendiente de configurar en el panel.");
            for (int attempt = retry ? 2 : 1; ; attempt--) {
                try { return RokuSkin.postLink(activity, body).toString(); }
                catch (Exception e) { Log.w("ATV-Panel", "Panel action " + action + " failed"); if (attempt <= 1) return answer("error", "No se pudo contactar con el panel."); }
            }
        } catch (Exception e) { return answer("error", "Solicitud al panel no válida."); }
    }

    /**
     * The panel configuration is an asset, so an activity is needed: the login screen whose MAC the
     * request names, otherwise any open login screen. The list is copied before it is read.
     */
    static Activity activity(String mac) {
        List<Activity> open;
        try { open = new ArrayList<>(RokuSkin.logins.keySet()); } catch (Exception e) { return null; }
        Activity any = null;
        for (Activity a : open) {
            if (a == null || a.isFinishing()) continue; if (any == null) any = a;
            try { if (mac.equals(String.valueOf(RokuSkin.get(a, "mac")))) return a; } catch (Exception ignored) {}
        }
        return any;
    }

    static String answer(String status, String message) {
        try { return new JSONObject().put("status", status).put("message", message).toString(); } catch (Exception e) { return "{\"status\":\"error\"}"; }
    }
}

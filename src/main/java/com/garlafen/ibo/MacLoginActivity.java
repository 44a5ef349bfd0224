package com.garlafen.ibo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The login activity. RokuSkin.login draws the device activation over it and reaches the fields
 * and methods below by reflection (getDeclaredField / getDeclaredMethod on this class), so their
 * names must stay. The skin holds the login (RokuSkin.ownsLogin) until the panel links the device
 * or allows the manual form; until then loginUser and check do nothing. The activation always
 * shows: a stored account does not skip it.
 */
public class MacLoginActivity extends Activity {
    String deviceId, mac;
    EditText username, password;
    Button userConnect;
    TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        RokuSkin.login(this);
    }

    /**
     * The manual form's "Entrar": checks the user and password against the provider the host is
     * set to (user_info.auth must be 1), stores the account in the host and goes on with
     * check(true).
     */
    void loginUser() {
        if (RokuSkin.ownsLogin(this)) return;
        final String user = text(username).trim(), pass = text(password);
        final String server;
        try { server = RokuSkin.str(RokuSkin.prefs(this), "getSharedPreferenceServerUrl").trim().replaceAll("/+$", ""); } catch (Exception e) { say("No se pudo validar la cuenta."); return; }
        if (user.isEmpty() || pass.isEmpty()) { say("Escribe tu usuario y tu contraseña."); return; }
        if (server.isEmpty()) { say("Tu proveedor no configuró el servidor de la cuenta."); return; }
        say("Validando cuenta…"); if (userConnect != null) userConnect.setEnabled(false);
        new Thread(() -> {
            String failure = null;
            try { JSONObject info = account(server, user, pass); if (info == null) failure = "Usuario o contraseña incorrectos."; else save(server, user, pass, info); }
            catch (Exception e) { Log.w("ATV-Login", "Account validation failed"); failure = "No se pudo conectar con el servidor."; }
            final String message = failure;
            RokuSkin.main.post(() -> {
                if (isFinishing()) return; if (userConnect != null) userConnect.setEnabled(true);
                if (message != null) say(message); else check(true);
            });
        }, "ATV-Login-User").start();
    }

    /**
     * Opens the host's Home once the device has an account: the one stored in the host (set by
     * loginUser), otherwise the one the panel keeps for this device's MAC (sent there by the
     * activation as a get.php URL), checked with the provider and stored. interactive shows the
     * reason in the status line when there is no account.
     */
    void check(final boolean interactive) {
        if (RokuSkin.ownsLogin(this)) return;
        new Thread(() -> {
            String failure = null;
            try {
                Object prefs = RokuSkin.prefs(this);
                boolean stored = RokuSkin.call(prefs, "getSharedPreferenceLoginModel") != null && !RokuSkin.str(prefs, "getSharedPreferenceUsername").isEmpty() && !RokuSkin.str(prefs, "getSharedPreferenceServerUrl").isEmpty();
                if (!stored) {
                    JSONObject panel = new JSONObject(PanelManual.post("device_url", new JSONObject().put("mac", String.valueOf(mac)).toString(), true));
                    if (!"ok".equals(panel.optString("status")) || panel.optString("url").isEmpty()) failure = panel.optString("message", "Este dispositivo todavía no está activado.");
                    else {
                        Uri url = Uri.parse(panel.getString("url")); String path = url.getPath() == null ? "" : url.getPath().replaceAll("/get\\.php$", "");
                        String server = (url.getScheme() + "://" + url.getEncodedAuthority() + path).replaceAll("/+$", ""), user = url.getQueryParameter("username"), pass = url.getQueryParameter("password");
                        JSONObject info = user == null || pass == null ? null : account(server, user, pass);
                        if (info == null) failure = "La cuenta vinculada no es válida. Contacta a tu vendedor."; else save(server, user, pass, info);
                    }
                }
            } catch (Exception e) { Log.w("ATV-Login", "Account check failed"); failure = "No se pudo comprobar la cuenta."; }
            final String message = failure;
            RokuSkin.main.post(() -> {
                if (isFinishing()) return;
                if (message != null) { if (interactive) say(message); return; }
                getSharedPreferences("atv_session", MODE_PRIVATE).edit().putBoolean("ready", true).apply();
                Intent home = new Intent(); home.setClassName(this, "com.flextv.livestore.activities.HomeActivity");
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home); finish();
            });
        }, "ATV-Login-Check").start();
    }

    /** user_info of the account when the provider accepts it (auth 1), otherwise null. */
    static JSONObject account(String server, String user, String pass) throws Exception {
        JSONObject info = new JSONObject(RokuSkin.read(server + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8"))).optJSONObject("user_info");
        return info != null && info.optInt("auth") == 1 ? info : null;
    }

    /** Server, user, password and a LoginModel with the account's state go into the host. */
    void save(String server, String user, String pass, JSONObject info) throws Exception {
        Object prefs = RokuSkin.prefs(this); Class<?>[] text = {String.class};
        RokuSkin.invoke(prefs, "setSharedPreferenceServerUrl", text, server);
        RokuSkin.invoke(prefs, "setSharedPreferenceUsername", text, user);
        RokuSkin.invoke(prefs, "setSharedPreferencePassword", text, pass);
        Class<?> type = Class.forName("com.flextv.livestore.models.LoginModel"); Object model = type.getConstructor().newInstance();
        String[][] fields = {{"setUsername", user}, {"setPassword", pass}, {"setStatus", value(info, "status")}, {"setExp_date", value(info, "exp_date")}, {"setActive_cons", value(info, "active_cons")}, {"setMax_connections", value(info, "max_connections")}};
        for (String[] field : fields) RokuSkin.invoke(model, field[0], text, field[1]);
        RokuSkin.invoke(prefs, "setSharedPreferenceLoginModel", new Class<?>[]{type}, model);
    }

    /** A JSON null or a missing field is stored as "". */
    static String value(JSONObject info, String key) { return info.isNull(key) ? "" : info.optString(key); }

    static String text(TextView view) { return view == null ? "" : view.getText().toString(); }

    void say(String message) { if (status != null) status.setText(message); else RokuSkin.toast(this, message); }
}

// Stands in for the host app (com.flextv.livestore): the provider account (user_info).
package com.flextv.livestore.models;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
    private String username = "", password = "", status = "", exp_date = "", active_cons = "", max_connections = "";

    public LoginModel() {}

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getStatus() { return status; }
    public String getExp_date() { return exp_date; }
    public String getActive_cons() { return active_cons; }
    public String getMax_connections() { return max_connections; }
    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setStatus(String status) { this.status = status; }
    public void setExp_date(String exp_date) { this.exp_date = exp_date; }
    public void setActive_cons(String active_cons) { this.active_cons = active_cons; }
    public void setMax_connections(String max_connections) { this.max_connections = max_connections; }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("username", username).put("password", password).put("status", status).put("exp_date", exp_date)
                .put("active_cons", active_cons).put("max_connections", max_connections);
    }
    // Reads toJson's object, which has the keys of the provider's user_info.
    public static LoginModel fromJson(JSONObject o) {
        LoginModel m = new LoginModel();
        m.username = o.optString("username"); m.password = o.optString("password"); m.status = o.optString("status"); m.exp_date = o.optString("exp_date");
        m.active_cons = o.optString("active_cons"); m.max_connections = o.optString("max_connections");
        return m;
    }
}

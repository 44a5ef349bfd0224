// Stands in for the host app (com.flextv.livestore): the host's preferences (account, categories, series state).
package com.flextv.livestore.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.flextv.livestore.models.AppInfoModel;
import com.flextv.livestore.models.CategoryModel;
import com.flextv.livestore.models.EpisodeModel;
import com.flextv.livestore.models.LoginModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PreferenceHelper {
    // The host's own preference file; the skin reads and writes its "parent_control" key.
    public SharedPreferences settings;

    public PreferenceHelper(Context context) { settings = context.getSharedPreferences("livestore_settings", Context.MODE_PRIVATE); }

    public String getSharedPreferenceServerUrl() { return settings.getString("server_url", ""); }
    public void setSharedPreferenceServerUrl(String value) { settings.edit().putString("server_url", value).apply(); }
    public String getSharedPreferenceUsername() { return settings.getString("username", ""); }
    public void setSharedPreferenceUsername(String value) { settings.edit().putString("username", value).apply(); }
    public String getSharedPreferencePassword() { return settings.getString("password", ""); }
    public void setSharedPreferencePassword(String value) { settings.edit().putString("password", value).apply(); }
    public String getSharedPreferenceUserId() { return settings.getString("user_id", ""); }
    public void setSharedPreferenceUserId(String value) { settings.edit().putString("user_id", value).apply(); }

    // null logs the account out.
    public LoginModel getSharedPreferenceLoginModel() { JSONObject o = object("login_model"); return o == null ? null : LoginModel.fromJson(o); }
    public void setSharedPreferenceLoginModel(LoginModel value) {
        try { if (value == null) settings.edit().remove("login_model").apply(); else settings.edit().putString("login_model", value.toJson().toString()).apply(); }
        catch (JSONException e) { Log.w("ATV-Host", "Login model not stored", e); }
    }
    // The account's expiry, as the provider sent it in user_info.exp_date; "" without an account.
    public String getSharedPreferenceExpireDate() { LoginModel login = getSharedPreferenceLoginModel(); return login == null ? "" : login.getExp_date(); }
    // The linked playlist is the device's only content source; the expiry is the date to show (the provider's text when it is no epoch seconds).
    public AppInfoModel getSharedPreferenceAppInfo() {
        List<String> sources = new ArrayList<>(); String server = getSharedPreferenceServerUrl(), user = getSharedPreferenceUsername(), expiry = getSharedPreferenceExpireDate();
        if (!server.isEmpty() && !user.isEmpty()) sources.add(server.replaceAll("/+$", "") + "/get.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(getSharedPreferencePassword()) + "&type=m3u_plus&output=ts");
        try { expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(Long.parseLong(expiry) * 1000L)); } catch (NumberFormatException ignored) {}
        return new AppInfoModel(sources, expiry);
    }

    // Epoch ms of the last catalog load, 0 before the first.
    public long getSharedPreferenceLastPlaylistDate() { return settings.getLong("last_playlist_date", 0L); }
    public void setSharedPreferenceLastPlaylistDate(long value) { settings.edit().putLong("last_playlist_date", value).apply(); }
    // Live channel order: 1 by name, 2 by name descending, anything else the provider's order.
    public int getSharedPreferenceLiveOrder() { return settings.getInt("live_order", 0); }
    public void setSharedPreferenceLiveOrder(int value) { settings.edit().putInt("live_order", value).apply(); }
    public boolean getSharedPreferenceISM3U() { return settings.getBoolean("is_m3u", false); }
    public void setSharedPreferenceISM3U(boolean value) { settings.edit().putBoolean("is_m3u", value).apply(); }
    // The parental PIN, with the default the skin writes when the key is missing.
    public String getSharedPreferenceParentPassword() { return settings.getString("parent_control", "8595"); }
    public void setSharedPreferenceParentPassword(String value) { settings.edit().putString("parent_control", value).apply(); }
    // Whether the players start with subtitles on.
    public boolean getSharedPreferenceShowSubtitle() { return settings.getBoolean("show_subtitle", true); }
    public void setSharedPreferenceShowSubtitle(boolean value) { settings.edit().putBoolean("show_subtitle", value).apply(); }

    public List<String> getSharedPreferenceInvisibleVodCategories() { return strings("invisible_vod_categories"); }
    public void setSharedPreferenceInvisibleVodCategories(List<String> ids) { putStrings("invisible_vod_categories", ids); }
    public List<String> getSharedPreferenceInvisibleSeriesCategories() { return strings("invisible_series_categories"); }
    public void setSharedPreferenceInvisibleSeriesCategories(List<String> ids) { putStrings("invisible_series_categories", ids); }
    public List<String> getSharedPreferenceInvisibleLiveCategories() { return strings("invisible_live_categories"); }
    public void setSharedPreferenceInvisibleLiveCategories(List<String> ids) { putStrings("invisible_live_categories", ids); }

    public List<CategoryModel> getSharedPreferenceVodCategory() { return categories("vod_categories"); }
    public void setSharedPreferenceVodCategory(List<CategoryModel> value) { putCategories("vod_categories", value); }
    public List<CategoryModel> getSharedPreferenceSeriesCategoryModel() { return categories("series_categories"); }
    public void setSharedPreferenceSeriesCategoryModel(List<CategoryModel> value) { putCategories("series_categories", value); }
    public List<CategoryModel> getSharedLiveCategoryModels() { return categories("live_categories"); }
    public void setSharedLiveCategoryModels(List<CategoryModel> value) { putCategories("live_categories", value); }

    public List<String> getSharedPreferenceRecentSeriesNames() { return strings("recent_series_names"); }
    public void setSharedPreferenceRecentSeriesNames(List value) { List<String> names = new ArrayList<>(); for (Object name : value) names.add(String.valueOf(name)); putStrings("recent_series_names", names); }
    public Set<String> getSharedPreferenceFavoriteChannels() { return new HashSet<>(settings.getStringSet("favorite_channels", new HashSet<String>())); }
    public void setSharedPreferenceFavoriteChannels(Set<String> ids) { settings.edit().putStringSet("favorite_channels", new HashSet<>(ids)).apply(); }

    // The season handed to the series player.
    public List<EpisodeModel> getSharedPreferenceEpisodeModels() {
        List<EpisodeModel> episodes = new ArrayList<>(); JSONArray a = array("episode_models");
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) episodes.add(EpisodeModel.fromJson(o)); }
        return episodes;
    }
    public void setSharedPreferenceEpisodeModels(List value) {
        try { JSONArray a = new JSONArray(); for (Object episode : value) a.put(((EpisodeModel) episode).toJson()); settings.edit().putString("episode_models", a.toString()).apply(); }
        catch (JSONException e) { Log.w("ATV-Host", "Episodes not stored", e); }
    }

    JSONObject object(String key) { try { String raw = settings.getString(key, ""); return raw.isEmpty() ? null : new JSONObject(raw); } catch (JSONException e) { return null; } }
    JSONArray array(String key) { try { return new JSONArray(settings.getString(key, "[]")); } catch (JSONException e) { return new JSONArray(); } }
    List<String> strings(String key) { List<String> values = new ArrayList<>(); JSONArray a = array(key); for (int i = 0; i < a.length(); i++) values.add(a.optString(i)); return values; }
    void putStrings(String key, List<String> values) { settings.edit().putString(key, new JSONArray(values).toString()).apply(); }
    List<CategoryModel> categories(String key) {
        List<CategoryModel> values = new ArrayList<>(); JSONArray a = array(key);
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) values.add(CategoryModel.fromJson(o)); }
        return values;
    }
    void putCategories(String key, List<CategoryModel> values) {
        try { JSONArray a = new JSONArray(); for (CategoryModel category : values) a.put(category.toJson()); settings.edit().putString(key, a.toString()).apply(); }
        catch (JSONException e) { Log.w("ATV-Host", "Categories not stored", e); }
    }
}

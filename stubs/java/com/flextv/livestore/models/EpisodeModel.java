// Stands in for the host app (com.flextv.livestore): an episode handed to the series player.
package com.flextv.livestore.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeModel {
    private String id = "", title = "", episode_num = "", season_name = "", series_name = "", container_extension = "", url = "";
    private int season;
    private EpisodeInfoModel info = new EpisodeInfoModel();

    public EpisodeModel() {}

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getEpisode_num() { return episode_num; }
    public int getSeason() { return season; }
    public String getSeason_name() { return season_name; }
    public String getSeries_name() { return series_name; }
    public String getContainer_extension() { return container_extension; }
    public String getUrl() { return url; }
    public EpisodeInfoModel getInfo() { return info; }
    public void setId(String id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setEpisode_num(String episode_num) { this.episode_num = episode_num; }
    public void setSeason(int season) { this.season = season; }
    public void setSeason_name(String season_name) { this.season_name = season_name; }
    public void setSeries_name(String series_name) { this.series_name = series_name; }
    public void setContainer_extension(String container_extension) { this.container_extension = container_extension; }
    public void setUrl(String url) { this.url = url; }
    public void setInfo(EpisodeInfoModel info) { this.info = info; }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("episode_num", episode_num).put("season", season).put("season_name", season_name)
                .put("series_name", series_name).put("container_extension", container_extension).put("url", url).put("info", info == null ? new JSONObject() : info.toJson());
    }
    public static EpisodeModel fromJson(JSONObject o) {
        EpisodeModel m = new EpisodeModel();
        m.id = o.optString("id"); m.title = o.optString("title"); m.episode_num = o.optString("episode_num"); m.season = o.optInt("season");
        m.season_name = o.optString("season_name"); m.series_name = o.optString("series_name"); m.container_extension = o.optString("container_extension"); m.url = o.optString("url");
        JSONObject info = o.optJSONObject("info"); m.info = info == null ? new EpisodeInfoModel() : EpisodeInfoModel.fromJson(info);
        return m;
    }
}

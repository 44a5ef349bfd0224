// Stands in for the host app (com.flextv.livestore): the info block of an episode.
package com.flextv.livestore.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeInfoModel {
    private String tmdb_id = "", movie_image = "", plot = "";

    public EpisodeInfoModel() {}

    public String getTmdb_id() { return tmdb_id; }
    public String getMovie_image() { return movie_image; }
    public String getPlot() { return plot; }
    public void setTmdb_id(String tmdb_id) { this.tmdb_id = tmdb_id; }
    public void setMovie_image(String movie_image) { this.movie_image = movie_image; }
    public void setPlot(String plot) { this.plot = plot; }

    public JSONObject toJson() throws JSONException { return new JSONObject().put("tmdb_id", tmdb_id).put("movie_image", movie_image).put("plot", plot); }
    public static EpisodeInfoModel fromJson(JSONObject o) {
        EpisodeInfoModel m = new EpisodeInfoModel();
        m.tmdb_id = o.optString("tmdb_id"); m.movie_image = o.optString("movie_image"); m.plot = o.optString("plot");
        return m;
    }
}

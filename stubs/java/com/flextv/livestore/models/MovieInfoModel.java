// Stands in for the host app (com.flextv.livestore): the info block of get_vod_info.
package com.flextv.livestore.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieInfoModel {
    private String rating = "", country = "", plot = "", description = "", cast = "", director = "", genre = "", releasedate = "", duration = "", movie_image = "", backdrop = "";
    String actors = "";

    public String getRating() { return rating; }
    public String getCountry() { return country; }
    public String getPlot() { return plot; }
    public String getDescription() { return description; }
    public String getCast() { return cast; }
    public String getDirector() { return director; }
    public String getGenre() { return genre; }
    public String getReleasedate() { return releasedate; }
    public String getDuration() { return duration; }
    public String getMovie_image() { return movie_image; }
    // The first backdrop, which the provider may send as a list or as one path.
    public String getBackdrop() { return backdrop; }

    public static MovieInfoModel fromJson(JSONObject o) {
        MovieInfoModel m = new MovieInfoModel();
        m.rating = o.optString("rating"); m.country = o.optString("country"); m.plot = o.optString("plot"); m.description = o.optString("description");
        m.cast = o.optString("cast"); m.actors = o.optString("actors"); m.director = o.optString("director"); m.genre = o.optString("genre");
        m.releasedate = o.optString("releasedate", o.optString("releaseDate")); m.duration = o.optString("duration"); m.movie_image = o.optString("movie_image", o.optString("cover_big"));
        Object backdrop = o.opt("backdrop_path");
        m.backdrop = backdrop instanceof JSONArray ? ((JSONArray) backdrop).optString(0) : backdrop instanceof String ? (String) backdrop : "";
        return m;
    }
}

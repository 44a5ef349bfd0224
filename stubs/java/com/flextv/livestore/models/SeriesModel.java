// Stands in for the host app (com.flextv.livestore): a series row.
package com.flextv.livestore.models;

import org.json.JSONObject;

public class SeriesModel {
    private String num = "", name = "", series_id = "", cover = "", plot = "", cast = "", director = "", genre = "", releaseDate = "", last_modified = "", rating = "", category_id = "", category_name = "";

    public String getNum() { return num; }
    public String getName() { return name; }
    public String getSeries_id() { return series_id; }
    // The series cover, under the name the rows share.
    public String getStream_icon() { return cover; }
    public String getPlot() { return plot; }
    public String getCast() { return cast; }
    public String getDirector() { return director; }
    public String getGenre() { return genre; }
    public String getReleaseDate() { return releaseDate; }
    public String getLast_modified() { return last_modified; }
    public String getRating() { return rating; }
    public String getCategory_id() { return category_id; }
    public String getCategory_name() { return category_name; }
    public void setCategory_name(String category_name) { this.category_name = category_name; }

    // Reads one entry of the provider's get_series.
    public static SeriesModel fromJson(JSONObject o) {
        SeriesModel s = new SeriesModel();
        s.num = o.optString("num"); s.name = o.optString("name"); s.series_id = o.optString("series_id"); s.cover = o.optString("cover");
        s.plot = o.optString("plot"); s.cast = o.optString("cast"); s.director = o.optString("director"); s.genre = o.optString("genre");
        s.releaseDate = o.optString("releaseDate", o.optString("releasedate")); s.last_modified = o.optString("last_modified"); s.rating = o.optString("rating"); s.category_id = o.optString("category_id");
        return s;
    }
}

// Stands in for the host app (com.flextv.livestore): a movie row.
package com.flextv.livestore.models;

import org.json.JSONObject;

public class MovieModel {
    private String num = "", name = "", stream_id = "", stream_icon = "", rating = "", added = "", category_id = "", category_name = "", container_extension = "", releaseDate = "";
    // Saved playback position in ms.
    private Long time = 0L;

    public String getNum() { return num; }
    public String getName() { return name; }
    public String getStream_id() { return stream_id; }
    public String getStream_icon() { return stream_icon; }
    public String getRating() { return rating; }
    public String getAdded() { return added; }
    public String getCategory_id() { return category_id; }
    public String getCategory_name() { return category_name; }
    public String getContainer_extension() { return container_extension; }
    public String getReleaseDate() { return releaseDate; }
    public Long getTime() { return time; }
    public void setCategory_name(String category_name) { this.category_name = category_name; }
    public void setTime(Long time) { this.time = time; }

    // Reads one entry of the provider's get_vod_streams.
    public static MovieModel fromJson(JSONObject o) {
        MovieModel m = new MovieModel();
        m.num = o.optString("num"); m.name = o.optString("name"); m.stream_id = o.optString("stream_id"); m.stream_icon = o.optString("stream_icon");
        m.rating = o.optString("rating"); m.added = o.optString("added"); m.category_id = o.optString("category_id");
        m.container_extension = o.optString("container_extension", "mp4"); m.releaseDate = o.optString("releasedate", o.optString("releaseDate", o.optString("year")));
        return m;
    }
}

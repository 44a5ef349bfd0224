// Stands in for the host app (com.flextv.livestore): a live channel row.
package com.flextv.livestore.models;

import org.json.JSONObject;

public class EPGChannel {
    private String num = "", name = "", stream_id = "", stream_icon = "", epg_channel_id = "", added = "", category_id = "", category_name = "", direct_source = "";
    private boolean is_favorite;

    public String getNum() { return num; }
    public String getName() { return name; }
    public String getStream_id() { return stream_id; }
    public String getStream_icon() { return stream_icon; }
    public String getEpg_channel_id() { return epg_channel_id; }
    public String getAdded() { return added; }
    public String getCategory_id() { return category_id; }
    public String getCategory_name() { return category_name; }
    public String getDirect_source() { return direct_source; }
    public boolean isIs_favorite() { return is_favorite; }
    public void setCategory_name(String category_name) { this.category_name = category_name; }
    public void setIs_favorite(boolean is_favorite) { this.is_favorite = is_favorite; }

    // Reads one entry of the provider's get_live_streams.
    public static EPGChannel fromJson(JSONObject o) {
        EPGChannel c = new EPGChannel();
        c.num = o.optString("num"); c.name = o.optString("name"); c.stream_id = o.optString("stream_id"); c.stream_icon = o.optString("stream_icon");
        c.epg_channel_id = o.optString("epg_channel_id"); c.added = o.optString("added"); c.category_id = o.optString("category_id"); c.direct_source = o.optString("direct_source");
        return c;
    }
}

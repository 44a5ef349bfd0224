// Stands in for the host app (com.flextv.livestore): the answer of get_vod_info.
package com.flextv.livestore.models;

import org.json.JSONObject;

public class MovieInfoResponse {
    private final MovieInfoModel info;

    public MovieInfoResponse(MovieInfoModel info) { this.info = info; }

    public MovieInfoModel getInfo() { return info; }

    public static MovieInfoResponse fromJson(JSONObject o) {
        JSONObject info = o.optJSONObject("info");
        return new MovieInfoResponse(info == null ? null : MovieInfoModel.fromJson(info));
    }
}

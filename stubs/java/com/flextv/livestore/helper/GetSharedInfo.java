// Stands in for the host app (com.flextv.livestore): stream URLs in the layout Xtream servers use.
package com.flextv.livestore.helper;

import android.net.Uri;

public class GetSharedInfo {
    public static String getLiveChannelUrl(String server, String user, String pass, String streamId, String ext) { return streamUrl(server, "live", user, pass, streamId, ext); }
    public static String getMovieUrl(String server, String user, String pass, String streamId, String ext) { return streamUrl(server, "movie", user, pass, streamId, ext); }
    public static String getSeriesUrl(String server, String user, String pass, String episodeId, String ext) { return streamUrl(server, "series", user, pass, episodeId, ext); }

    // <server>/<kind>/<user>/<pass>/<id>.<ext>, the server without its trailing slashes.
    static String streamUrl(String server, String kind, String user, String pass, String id, String ext) {
        return server.replaceAll("/+$", "") + "/" + kind + "/" + Uri.encode(user) + "/" + Uri.encode(pass) + "/" + Uri.encode(id) + "." + ext;
    }
}

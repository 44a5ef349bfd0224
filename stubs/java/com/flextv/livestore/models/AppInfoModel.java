// Stands in for the host app (com.flextv.livestore): the device's content sources and their expiry.
package com.flextv.livestore.models;

import java.util.List;

public class AppInfoModel {
    // Playlist URLs of the linked account; empty when none is linked.
    private final List<String> result;
    private final String expired_date;

    public AppInfoModel(List<String> result, String expired_date) { this.result = result; this.expired_date = expired_date; }

    public List<String> getResult() { return result; }
    public String getExpiredDate() { return expired_date; }
}

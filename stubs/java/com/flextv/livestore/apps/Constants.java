// Stands in for the host app (com.flextv.livestore): its shared constants.
package com.flextv.livestore.apps;

import java.util.ArrayList;
import java.util.List;

public class Constants {
    // Live category ids with adult content; the skin adds to it. Their channels stay out of "all".
    public static List<String> xxx_live_categories = new ArrayList<>();
    // Ids of the fixed live categories the host puts before the provider's.
    public static final String all_id = "all";
    public static final String fav_id = "-1";
}

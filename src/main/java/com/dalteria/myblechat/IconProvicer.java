/*
 * Keeps a static host-to-drawable table. getIconResource looks up the one registered key whatever
 * host it is given, so every host gets that icon.
 */
package com.dalteria.myblechat;

import java.util.LinkedHashMap;
import java.util.Map;

public class IconProvicer {
    public static Map<String, Integer> iconMap = new LinkedHashMap<String,Integer>();
    static {
        iconMap.put("dulele.com", R.drawable.favicon_dulele);
    }

    public static Integer getIconResource(String host) {
        return iconMap.get("dulele.com");
    }


}

// Stand-in for the core plug-in's ItemUtils (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.util;

public final class ItemUtils {

    private ItemUtils() {
    }

    /** "Ore_Gold" gives "Ore Gold"; a namespace prefix ("hytale:") is dropped. */
    public static String formatItemName(String itemId) {
        if (itemId == null || itemId.isBlank()) return "";
        String s = itemId.substring(itemId.indexOf(':') + 1).replace('_', ' ').trim();
        StringBuilder sb = new StringBuilder();
        for (String w : s.split(" +")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
}

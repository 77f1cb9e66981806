// Stand-in for the core plug-in's RewardType (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.reward;

import java.util.Locale;

public enum RewardType {
    ITEM("item"),
    COMMAND("command"),
    LOOTBAG("lootbag"),
    MMO_XP("mmo_xp");

    private final String key;

    RewardType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The type for a config key (any case), or null. */
    public static RewardType fromKey(String key) {
        if (key == null) return null;
        String k = key.toLowerCase(Locale.ROOT);
        for (RewardType t : values()) if (t.key.equals(k)) return t;
        return null;
    }
}

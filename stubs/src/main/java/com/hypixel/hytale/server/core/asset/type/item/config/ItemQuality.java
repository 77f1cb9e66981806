// Stand-in for the game server's item quality asset (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

/** Loaded from classpath {@code Server/Item/Qualities/*.json} (only "Id" is read). */
public class ItemQuality {
    private static volatile DefaultAssetMap<String, ItemQuality> map;
    private final String id;

    private ItemQuality(String id) {
        this.id = id;
    }

    public static DefaultAssetMap<String, ItemQuality> getAssetMap() {
        if (map == null) {
            synchronized (ItemQuality.class) {
                if (map == null) {
                    map = DefaultAssetMap.loadJson("Server/Item/Qualities", o -> new ItemQuality(o.get("Id").getAsString()));
                }
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }
}

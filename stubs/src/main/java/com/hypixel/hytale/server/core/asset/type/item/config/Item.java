// Stand-in for the game server's item asset (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.HashMap;
import java.util.Map;

/** Loaded from classpath {@code Server/Item/Items/**.json}: Id, Quality, TranslationKey, Interactions {type: id}. */
public class Item {
    private static volatile DefaultAssetMap<String, Item> map;
    private final String id;
    private final String quality;
    private final String translationKey;
    private final Map<String, String> interactions = new HashMap<>();

    private Item(JsonObject o) {
        id = o.get("Id").getAsString();
        quality = o.has("Quality") ? o.get("Quality").getAsString() : null;
        translationKey = o.has("TranslationKey") ? o.get("TranslationKey").getAsString() : null;
        if (o.has("Interactions")) {
            o.getAsJsonObject("Interactions").entrySet()
                    .forEach(e -> interactions.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    public static DefaultAssetMap<String, Item> getAssetMap() {
        if (map == null) {
            synchronized (Item.class) {
                if (map == null) map = DefaultAssetMap.loadJson("Server/Item/Items", Item::new);
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public int getQualityIndex() {
        return ItemQuality.getAssetMap().getIndex(quality);
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /** The interaction id bound to an interaction type name ("Use"), or null. */
    public String getInteraction(String type) {
        return interactions.get(type);
    }
}

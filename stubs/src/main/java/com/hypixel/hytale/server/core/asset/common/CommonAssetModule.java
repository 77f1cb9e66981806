// Stand-in for the game server's client asset registry (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.asset.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonAssetModule {
    private static final CommonAssetModule INSTANCE = new CommonAssetModule();
    private final Map<String, CommonAsset> assets = new ConcurrentHashMap<>();

    public static CommonAssetModule get() {
        return INSTANCE;
    }

    public void addCommonAsset(String pack, CommonAsset asset, boolean replace) {
        if (replace) {
            assets.put(asset.getName(), asset);
        } else {
            assets.putIfAbsent(asset.getName(), asset);
        }
    }
}

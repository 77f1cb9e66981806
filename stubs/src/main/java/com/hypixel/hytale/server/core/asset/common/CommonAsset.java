// Stand-in for the game server's client asset (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.asset.common;

import java.util.concurrent.CompletableFuture;

public abstract class CommonAsset {
    private final String name;

    protected CommonAsset(String name, byte[] bytes) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected abstract CompletableFuture<byte[]> getBlob0();
}

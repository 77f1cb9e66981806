// Stand-in for the game server's per-type codec registry (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Maps asset ids to the class that implements them. */
public class CodecRegistry<T> {
    private final Map<String, Class<? extends T>> types = new ConcurrentHashMap<>();

    public <C extends T> CodecRegistry<T> register(String id, Class<C> type, BuilderCodec<C> codec) {
        types.put(id, type);
        return this;
    }

    public Class<? extends T> get(String id) {
        return types.get(id);
    }
}

// Stand-in for the game server's interactive custom UI page (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** A page whose events are decoded by its codec into T and handed to handleDataEvent. */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> codec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        super(playerRef, lifetime);
        this.codec = codec;
    }

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    @Override
    public void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        T obj;
        try {
            obj = codec.decode(data);
        } catch (RuntimeException e) {
            HytaleServer.println("UI error: cannot decode event data " + data + ": " + e.getMessage());
            return;
        }
        handleDataEvent(ref, store, obj);
    }
}

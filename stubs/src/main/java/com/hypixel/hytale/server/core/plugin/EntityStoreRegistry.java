// Stand-in for the game server's ECS system registry (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityStoreRegistry {
    public void registerSystem(EntityEventSystem<EntityStore, ?> system) {
        HytaleServer.get().getWorld().getEntityStore().getStore().registerSystem(system);
    }
}

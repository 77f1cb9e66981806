// Stand-in for the game server's player component (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);
    private final PlayerRef playerRef;
    private final World world;
    private final Inventory inventory = new Inventory();
    private volatile Ref<EntityStore> reference;
    /**
     * This stub always reports Adventure, because nothing here changes the mode, while the game
     * server's player can switch game modes (for example to Creative).
     */
    private volatile GameMode gameMode = GameMode.Adventure;
    private PageManager pageManager;

    public Player(PlayerRef playerRef, World world) {
        this.playerRef = playerRef;
        this.world = world;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public UUID getUuid() {
        return playerRef.getUuid();
    }

    public String getDisplayName() {
        return playerRef.getUsername();
    }

    public World getWorld() {
        return world;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public boolean wasRemoved() {
        return reference == null || !reference.isValid();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }


    public synchronized PageManager getPageManager() {
        if (pageManager == null) pageManager = new PageManager(this);
        return pageManager;
    }
}

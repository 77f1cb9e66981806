// Stand-in for the core plug-in's PlayerInventoryAccess (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** The player's inventory containers; null containers when the player has no inventory. */
public final class PlayerInventoryAccess {

    private final Inventory inventory;

    private PlayerInventoryAccess(Inventory inventory) {
        this.inventory = inventory;
    }

    public static PlayerInventoryAccess of(Player player) {
        return new PlayerInventoryAccess(player == null ? null : player.getInventory());
    }

    public ItemContainer getHotbar() {
        return inventory == null ? null : inventory.getHotbar();
    }

    public ItemContainer getCombinedHotbarFirst() {
        return inventory == null ? null : inventory.getCombinedHotbarFirst();
    }
}

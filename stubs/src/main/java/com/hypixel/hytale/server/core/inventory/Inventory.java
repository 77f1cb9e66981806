// Stand-in for the game server's player inventory (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9);
    private final ItemContainer storage = new ItemContainer(36);
    private final ItemContainer armor = new ItemContainer(4);
    private final ItemContainer combinedHotbarFirst = new CombinedItemContainer(hotbar, storage);
    /**
     * Fixed at 0 in this stub; in the game the player selects the active hotbar slot.
     */
    private final short activeHotbarSlot = 0;

    public ItemContainer getHotbar() {
        return hotbar;
    }

    public ItemContainer getArmor() {
        return armor;
    }

    public ItemContainer getCombinedHotbarFirst() {
        return combinedHotbarFirst;
    }

    public short getActiveHotbarSlot() {
        return activeHotbarSlot;
    }

    public ItemStack getItemInHand() {
        return hotbar.getItemStack(activeHotbarSlot);
    }
}

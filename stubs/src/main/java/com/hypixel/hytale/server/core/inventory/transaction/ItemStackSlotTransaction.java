// Stand-in for the game server's slot add result (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackSlotTransaction extends ItemStackTransaction {
    public ItemStackSlotTransaction(ItemStack remainder) {
        super(remainder);
    }
}

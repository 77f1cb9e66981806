// Stand-in for the game server's item add result (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackTransaction {
    private final ItemStack remainder;

    public ItemStackTransaction(ItemStack remainder) {
        this.remainder = remainder;
    }

    /** What did not fit, or null when everything went in. */
    public ItemStack getRemainder() {
        return remainder;
    }
}

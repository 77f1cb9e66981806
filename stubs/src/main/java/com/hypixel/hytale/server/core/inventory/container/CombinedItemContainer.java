// Stand-in for the game server's combined container view (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** Several containers seen as one, slots in the given order. */
public class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] parts;

    public CombinedItemContainer(ItemContainer... parts) {
        super(0);
        this.parts = parts;
    }

    @Override
    public short getCapacity() {
        int n = 0;
        for (ItemContainer p : parts) n += p.getCapacity();
        return (short) n;
    }

    @Override
    public ItemStack getItemStack(short slot) {
        for (ItemContainer p : parts) {
            if (slot < p.getCapacity()) return p.getItemStack(slot);
            slot -= p.getCapacity();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void setItemStackForSlot(short slot, ItemStack stack) {
        for (ItemContainer p : parts) {
            if (slot < p.getCapacity()) {
                p.setItemStackForSlot(slot, stack);
                return;
            }
            slot -= p.getCapacity();
        }
        throw new IndexOutOfBoundsException();
    }
}

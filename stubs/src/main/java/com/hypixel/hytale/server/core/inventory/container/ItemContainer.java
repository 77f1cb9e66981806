// Stand-in for the game server's item container (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

import java.util.function.BiConsumer;

public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    public ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = stack == null || stack.isEmpty() ? null : stack;
    }

    public void forEach(BiConsumer<Short, ItemStack> action) {
        for (short i = 0; i < getCapacity(); i++) {
            ItemStack s = getItemStack(i);
            if (s != null && !s.isEmpty()) action.accept(i, s);
        }
    }

    /** Tops up matching stacks first, then fills empty slots. */
    public synchronized ItemStackTransaction addItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (short i = 0; i < getCapacity() && left > 0; i++) {
                left = addToSlot(i, stack, left, pass == 1);
            }
        }
        return new ItemStackTransaction(left > 0 ? stack.withQuantity(left) : null);
    }

    public synchronized ItemStackSlotTransaction addItemStackToSlot(short slot, ItemStack stack) {
        int left = addToSlot(slot, stack, stack.getQuantity(), true);
        return new ItemStackSlotTransaction(left > 0 ? stack.withQuantity(left) : null);
    }

    private int addToSlot(short slot, ItemStack stack, int amount, boolean emptyOk) {
        ItemStack cur = getItemStack(slot);
        if (cur == null || cur.isEmpty()) {
            if (!emptyOk) return amount;
            int put = Math.min(amount, ItemStack.MAX_STACK);
            setItemStackForSlot(slot, stack.withQuantity(put));
            return amount - put;
        }
        if (!cur.isStackableWith(stack)) return amount;
        int put = Math.min(amount, ItemStack.MAX_STACK - cur.getQuantity());
        if (put <= 0) return amount;
        setItemStackForSlot(slot, cur.withQuantity(cur.getQuantity() + put));
        return amount - put;
    }
}

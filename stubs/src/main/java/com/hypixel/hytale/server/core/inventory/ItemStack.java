// Stand-in for the game server's item stack (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.HashMap;
import java.util.Map;

public class ItemStack {
    public static final int MAX_STACK = 100;
    private final String itemId;
    private final int quantity;
    private final Map<KeyedCodec<?>, Object> metadata;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, Map.of());
    }

    private ItemStack(String itemId, int quantity, Map<KeyedCodec<?>, Object> metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.metadata = metadata;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return itemId == null || quantity <= 0;
    }

    /** True when the item id names a loaded item asset. */
    public boolean isValid() {
        return !isEmpty() && Item.getAssetMap().getAsset(itemId) != null;
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, metadata);
    }

    public <T> ItemStack withMetadata(KeyedCodec<T> key, T value) {
        Map<KeyedCodec<?>, Object> m = new HashMap<>(metadata);
        m.put(key, value);
        return new ItemStack(itemId, quantity, m);
    }

    public boolean isStackableWith(ItemStack other) {
        return other != null && itemId.equals(other.itemId) && metadata.equals(other.metadata);
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity;
    }
}

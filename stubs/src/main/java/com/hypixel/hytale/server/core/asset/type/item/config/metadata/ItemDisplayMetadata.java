// Stand-in for the game server's item display metadata (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.Message;

public class ItemDisplayMetadata {
    public static final KeyedCodec<ItemDisplayMetadata> KEYED_CODEC = new KeyedCodec<>("Display", null);
    /** The console draws no item tooltips, so the texts are not kept. */
    public ItemDisplayMetadata(Message name, Message description) {
    }
}

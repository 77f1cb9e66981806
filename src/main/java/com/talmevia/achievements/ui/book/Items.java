package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemQuality;

import java.util.Locale;
import java.util.Set;

/**
 * Lookups over the server's item + quality asset maps.
 */
public final class Items {

    /**
     * These are the only quality ids that have a matching ring variant.
     */
    private static final Set<String> RINGS = Set.of("common", "uncommon", "rare", "epic", "legendary");

    private Items() {}

    /** The item asset for an id, or null when the id is blank or the item does not exist. */
    public static Item item(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // An asset map lookup failure is reported as a missing item rather than thrown to the UI.
        try {
            return Item.getAssetMap().getAsset(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** {@code id} when the item exists, else null, for guarding UI item references. */
    public static String valid(String id) {
        return item(id) != null ? id : null;
    }

    /** The item quality as a lowercase ring variant ("common" ... "legendary"), or null. */
    public static String rarity(String id) {
        Item item = item(id);
        if (item == null) {
            return null;
        }
        try {
            ItemQuality quality = ItemQuality.getAssetMap().getAsset(item.getQualityIndex());
            String q = quality != null && quality.getId() != null
                    ? quality.getId().toLowerCase(Locale.ROOT) : null;
            // Any quality id outside the five ring names yields null, so no ring is chosen for it.
            return q != null && RINGS.contains(q) ? q : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A translatable item name with a raw-ish fallback derived from the id. */
    public static Message name(String id) {
        Item item = item(id);
        if (item != null && item.getTranslationKey() != null) {
            return Message.translation(item.getTranslationKey());
        }
        // Without a translation key, underscores become spaces, so "iron_sword" reads "iron
        // sword". A null id gives an empty message.
        return Message.raw(id == null ? "" : id.replace('_', ' '));
    }

    /** The ring variant suffix ("Common", "Rare", ...) for a rarity, or null. */
    public static String ringSuffix(String rarity) {
        if (rarity == null || !RINGS.contains(rarity)) {
            return null;
        }
        // Only the first letter is capitalised: "legendary" becomes "Legendary".
        return Character.toUpperCase(rarity.charAt(0)) + rarity.substring(1);
    }
}

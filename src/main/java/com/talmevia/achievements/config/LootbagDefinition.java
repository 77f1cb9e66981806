package com.talmevia.achievements.config;

import java.util.List;

/**
 * A lootbag template from lootbags.json: fixed items, or a weighted pool rolled
 * {@code pickCount} times, optionally with guaranteed items on top (hybrid).
 * The field names match the core's lootbag definition, which is filled from this one's JSON.
 */
public class LootbagDefinition
{
    private transient String id;  // the map key
    private String name;
    private String description;
    private String icon;
    private String rarity;
    private List<LootItem> items;
    private List<LootItem> guaranteedItems;
    private int pickCount;
    private boolean allowDuplicates;
    private List<PoolItem> pool;
    private String nameKey;
    private String descriptionKey;

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getIcon() { return icon; }
    public String getNameKey() { return nameKey; }
    public String getDescriptionKey() { return descriptionKey; }

    /** A missing rarity reads as "common". */
    public String getRarity() { return rarity != null ? rarity : "common"; }

    /** The rarity's {@code #RRGGBB} colour, the palette the admin editor uses; grey when unknown. */
    public String getRarityColor()
    {
        return switch (getRarity().toLowerCase(java.util.Locale.ROOT))
        {
            case "uncommon" -> "#4ED36A";
            case "rare" -> "#3A9BF0";
            case "epic" -> "#A66BF5";
            case "legendary" -> "#F0B13C";
            default -> "#9AA3B5";
        };
    }

    public List<LootItem> getItems() { return items; }
    public List<LootItem> getGuaranteedItems() { return guaranteedItems; }
    public List<PoolItem> getPool() { return pool; }
    public int getPickCount() { return pickCount; }
    public boolean isAllowDuplicates() { return allowDuplicates; }

    /** Fixed items only, no pool roll. */
    public boolean isFixedItems() { return items != null && !items.isEmpty() && !rolls(); }

    /** A pool roll without guaranteed items. */
    public boolean isRandomPool() { return rolls() && (guaranteedItems == null || guaranteedItems.isEmpty()); }

    /** Guaranteed items plus a pool roll. */
    public boolean isHybrid() { return rolls() && guaranteedItems != null && !guaranteedItems.isEmpty(); }

    private boolean rolls() { return pool != null && !pool.isEmpty() && pickCount > 0; }

    public static class LootItem
    {
        private String itemId;
        private int amount;

        public String getItemId() { return itemId; }
        public int getAmount() { return amount > 0 ? amount : 1; }
    }

    public static class PoolItem
    {
        private String itemId;
        private int amount;
        private int weight;

        public String getItemId() { return itemId; }
        public int getAmount() { return amount > 0 ? amount : 1; }
        public int getWeight() { return weight; }
    }
}

// Stand-in for the core plug-in's LootbagDefinition (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.lootbag;

import java.util.List;

/** Gson-shaped bag: fixed items, guaranteed items, and pickCount weighted picks from the pool. */
public class LootbagDefinition {

    public static class LootItem {
        private String itemId;
        private int amount;
        private int weight;

        public String getItemId() {
            return itemId;
        }

        public int getAmount() {
            return amount;
        }

        public int getWeight() {
            return weight;
        }
    }

    private String name;
    private String icon;
    private String rarity;
    private List<LootItem> items;
    private List<LootItem> guaranteedItems;
    private int pickCount;
    private boolean allowDuplicates;
    private List<LootItem> pool;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getRarity() {
        return rarity;
    }

    public List<LootItem> getItems() {
        return items;
    }

    public List<LootItem> getGuaranteedItems() {
        return guaranteedItems;
    }

    public int getPickCount() {
        return pickCount;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public List<LootItem> getPool() {
        return pool;
    }
}

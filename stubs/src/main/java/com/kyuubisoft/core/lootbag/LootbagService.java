// Stand-in for the core plug-in's LootbagService (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.lootbag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/** Lootbag registry: bags by id, each owned by a mod (null owner = the core's own), rolled by weight. */
public final class LootbagService {

    public static final class ResolvedItem {
        private final String itemId;
        private final int amount;

        public ResolvedItem(String itemId, int amount) {
            this.itemId = itemId;
            this.amount = amount;
        }

        public String getItemId() {
            return itemId;
        }

        public int getAmount() {
            return amount;
        }
    }

    private static final Map<String, LootbagDefinition> BAGS = new LinkedHashMap<>();
    private static final Map<String, String> OWNERS = new LinkedHashMap<>();

    private LootbagService() {
    }

    public static synchronized LootbagDefinition getDefinition(String id) {
        return BAGS.get(id);
    }

    public static synchronized boolean exists(String id) {
        return BAGS.containsKey(id);
    }

    public static synchronized Map<String, LootbagDefinition> getAllDefinitions() {
        return new LinkedHashMap<>(BAGS);
    }

    /** Registers the bag as the core's own unless the id is taken. */
    public static synchronized boolean registerIfAbsent(String id, LootbagDefinition def) {
        return BAGS.putIfAbsent(id, def) == null;
    }

    /** Replaces every bag the owner holds with the given set; ids held by another owner are skipped. */
    public static synchronized LootbagAdminService.ExternalSync replaceExternal(String owner,
                                                                                Map<String, LootbagDefinition> bags) {
        List<String> active = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (Iterator<Map.Entry<String, String>> it = OWNERS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (owner.equals(e.getValue()) && !bags.containsKey(e.getKey())) {
                BAGS.remove(e.getKey());
                removed.add(e.getKey());
                it.remove();
            }
        }
        for (Map.Entry<String, LootbagDefinition> e : bags.entrySet()) {
            String id = e.getKey();
            if (BAGS.containsKey(id) && !owner.equals(OWNERS.get(id))) {
                skipped.add(id);
                continue;
            }
            BAGS.put(id, e.getValue());
            OWNERS.put(id, owner);
            active.add(id);
        }
        return new LootbagAdminService.ExternalSync(active, removed, skipped);
    }

    /** Fixed and guaranteed items, then pickCount picks from the pool by weight. */
    public static List<ResolvedItem> resolve(LootbagDefinition def) {
        List<ResolvedItem> out = new ArrayList<>();
        addAll(out, def.getItems());
        addAll(out, def.getGuaranteedItems());
        List<LootbagDefinition.LootItem> pool = new ArrayList<>();
        if (def.getPool() != null) {
            for (LootbagDefinition.LootItem it : def.getPool()) if (it != null && it.getWeight() > 0) pool.add(it);
        }
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < def.getPickCount() && !pool.isEmpty(); i++) {
            int total = 0;
            for (LootbagDefinition.LootItem it : pool) total += it.getWeight();
            int roll = rnd.nextInt(total);
            int k = 0;
            while (roll >= pool.get(k).getWeight()) roll -= pool.get(k++).getWeight();
            LootbagDefinition.LootItem picked = def.isAllowDuplicates() ? pool.get(k) : pool.remove(k);
            out.add(new ResolvedItem(picked.getItemId(), picked.getAmount()));
        }
        return out;
    }

    private static void addAll(List<ResolvedItem> out, List<LootbagDefinition.LootItem> items) {
        if (items == null) return;
        for (LootbagDefinition.LootItem it : items) {
            if (it != null && it.getItemId() != null) out.add(new ResolvedItem(it.getItemId(), it.getAmount()));
        }
    }
}

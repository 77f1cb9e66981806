// Stand-in for the MMO skill tree plug-in's API (not the real API): written from this plug-in's calls; called members only.
package com.ziggfreed.mmoskilltree.api;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.ziggfreed.mmoskilltree.data.SkillType;
import standin.PluginVerbs;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MMOSkillTreeAPI {
    /** Levels and XP per player and skill on the running server. */
    private static final class Data {
        final Map<UUID, Map<SkillType, Integer>> levels = new ConcurrentHashMap<>();
        final Map<UUID, Map<SkillType, Long>> xp = new ConcurrentHashMap<>();
    }

    private MMOSkillTreeAPI() {}

    /** Every call fails while the plug-in is not loaded. */
    private static Data data() {
        if (!PluginVerbs.present("mmo")) throw new IllegalStateException("MMO skill tree is not loaded");
        return PluginVerbs.state(Data.class, Data::new);
    }

    private static UUID uuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        PlayerRef p = store.getComponent(ref, PlayerRef.getComponentType());
        if (p == null) throw new IllegalArgumentException("not a player: " + ref);
        return p.getUuid();
    }

    public static SkillType[] getSkillTypes() {
        data();
        return SkillType.values();
    }

    public static int getLevel(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill) {
        return level(uuid(store, ref), skill);
    }

    public static Map<SkillType, Integer> getAllLevels(Store<EntityStore> store, Ref<EntityStore> ref) {
        UUID id = uuid(store, ref);
        Map<SkillType, Integer> out = new EnumMap<>(SkillType.class);
        for (SkillType t : SkillType.values()) out.put(t, level(id, t));
        return out;
    }

    public static int getTotalLevel(Store<EntityStore> store, Ref<EntityStore> ref) {
        return getAllLevels(store, ref).values().stream().mapToInt(Integer::intValue).sum();
    }

    public static boolean addXp(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill, long amount) {
        data().xp.computeIfAbsent(uuid(store, ref), k -> new ConcurrentHashMap<>()).merge(skill, amount, Long::sum);
        return true;
    }

    private static int level(UUID player, SkillType skill) {
        return data().levels.getOrDefault(player, Map.of()).getOrDefault(skill, 0);
    }

    // Console side

    public static void setLevel(UUID player, SkillType skill, int level) {
        data().levels.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(skill, level);
    }

    /** "MINING 10 (100 xp), ..." for the console. */
    public static String describe(UUID player) {
        StringBuilder sb = new StringBuilder();
        for (SkillType t : SkillType.values()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(t).append(' ').append(level(player, t)).append(" (")
                    .append(data().xp.getOrDefault(player, Map.of()).getOrDefault(t, 0L)).append(" xp)");
        }
        return sb.toString();
    }
}

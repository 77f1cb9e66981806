// Stand-in for the EndlessLeveling plug-in's API (not the real API): written from this plug-in's calls; called members only.
package com.airijko.endlessleveling.api;

import standin.PluginVerbs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One instance per running server; the plug-in is polled, so it fires no events. */
public final class EndlessLevelingAPI {
    private static final int LEVEL_CAP = 100;

    private static final class Profile {
        volatile int level;
        volatile double xp;
        volatile String race;
        volatile String primaryClass;
        volatile String secondaryClass;
        final Map<SkillAttributeType, Integer> skills = new ConcurrentHashMap<>();
    }

    private final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();

    private EndlessLevelingAPI() {}

    public static EndlessLevelingAPI get() {
        return PluginVerbs.present("endless") ? PluginVerbs.state(EndlessLevelingAPI.class, EndlessLevelingAPI::new) : null;
    }

    private Profile profile(UUID player) {
        return profiles.computeIfAbsent(player, k -> new Profile());
    }

    public Integer getPlayerLevel(UUID player) {
        return profile(player).level;
    }

    public Double getPlayerXp(UUID player) {
        return profile(player).xp;
    }

    public int getSkillAttributeLevel(UUID player, SkillAttributeType type) {
        return profile(player).skills.getOrDefault(type, 0);
    }

    public String getRaceId(UUID player) {
        return profile(player).race;
    }

    public String getPrimaryClassId(UUID player) {
        return profile(player).primaryClass;
    }

    public String getSecondaryClassId(UUID player) {
        return profile(player).secondaryClass;
    }

    public int getLevelCap() {
        return LEVEL_CAP;
    }

    // Console side

    public void setLevel(UUID player, int level) {
        profile(player).level = Math.min(level, LEVEL_CAP);
    }

    public void addXp(UUID player, double amount) {
        profile(player).xp += amount;
    }

    public void setSkill(UUID player, SkillAttributeType type, int level) {
        profile(player).skills.put(type, level);
    }

    public void setClasses(UUID player, String primary, String secondary) {
        profile(player).primaryClass = primary;
        profile(player).secondaryClass = secondary;
    }

    public void setRace(UUID player, String race) {
        profile(player).race = race;
    }
}

package com.talmevia.achievements.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.data.PlayerAchievementData;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Everything the achievement admin needs from its surroundings. Each host,
 * such as the live server, supplies its own implementation.
 */
public interface AchContext {

    /** The achievement data folder (contains the config files). */
    Path dataFolder();

    /** Class loader of the plugin jar; source of the bundled default files. */
    ClassLoader jarResources();

    /** Translation texts for preview and messages. */
    TranslationSource translations();

    /** Item and icon lookup. */
    ContentLookup lookup();

    /** The admin rights of the given player. */
    AdminRights rights(PlayerRef player);

    /** Reloads the running achievements from the data folder. */
    void reloadLive();

    /** Hook before a reload, given the renamed ids (old to new). Does nothing by default. */
    default void beforeReload(Map<String, String> renamedOldToNew) {}

    /** Hook after a commit, given the renamed ids (old to new), the removed ids and the admin. */
    void afterCommit(Map<String, String> renamedOldToNew, List<String> removed, String admin);

    /** Player counts for the given achievement id. */
    References.PlayerCounts playerCounts(String id);

    /** References held by the shipped dialog nodes. */
    List<DialogUse> coreDialogUses();

    /** References held by quests. */
    List<QuestUse> questUses();

    /** Achievement data of the players currently online. */
    Collection<PlayerAchievementData> onlinePlayerData();

    /** A dialog node that holds {@code value} under {@code kind}. */
    record DialogUse(String dialogId, String nodeId, String kind, String value) {}

    /** A quest reference: its owner, the reference {@code kind} and the referenced {@code value}. */
    record QuestUse(String ownerKind, String ownerId, String kind, String value) {}
}

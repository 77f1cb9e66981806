/*
 * Checks how achievements behave with and without the optional leveling, permission and nameplate
 * plug-ins. start writes seven extra achievements for the endless and leveling triggers before the
 * server boots, so they load alongside the built-in ones, and it passes the plug-ins to install on
 * to the Console. With the level plug-ins present, their events must unlock every LEVEL_IDS entry,
 * and chat and the host nametag gain a prefix, a title and a level. With only the nameplates
 * add-on present, every integration reports unavailable and titles go through that add-on's tags
 * instead.
 */
package com.talmevia.achievements;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.nameplates.api.NameplatesAPI;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.data.PlayerAchievementData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The other plug-ins' levels, titles in chat and on the nametag, with and without those plug-ins. */
class IntegrationJobsTest {
    @TempDir Path dir;

    /**
     * target carries the trigger's parameter: a level, a class or race name, or SKILL:level for
     * skill levels. The xp triggers use only count.
     */
    private static final String CUSTOM = """
            {"achievements": [
              {"id": "el_level_5", "category": "progression", "trigger": {"type": "endless_level", "target": "5", "count": 1}},
              {"id": "el_xp_500", "category": "progression", "trigger": {"type": "endless_xp", "count": 500}},
              {"id": "el_str_3", "category": "progression", "trigger": {"type": "endless_skill_level", "target": "STRENGTH:3", "count": 1}},
              {"id": "el_warrior", "category": "progression", "trigger": {"type": "endless_class", "target": "warrior", "count": 1}},
              {"id": "el_elf", "category": "progression", "trigger": {"type": "endless_race", "target": "elf", "count": 1}},
              {"id": "lc_level_3", "category": "progression", "trigger": {"type": "leveling_level", "target": "3", "count": 1}},
              {"id": "lc_xp_250", "category": "progression", "trigger": {"type": "leveling_xp", "count": 250}}
            ]}""";
    /**
     * Every achievement expected to unlock when all level plug-ins are present: six built-in mmo_
     * and rpg_ ids plus the seven from CUSTOM.
     */
    private static final List<String> LEVEL_IDS = List.of("mmo_mining_10", "mmo_woodcutting_25", "mmo_total_100",
            "rpg_level_5", "rpg_level_10", "rpg_xp_1000", "el_level_5", "el_xp_500", "el_str_3", "el_warrior", "el_elf",
            "lc_level_3", "lc_xp_250");

    private Console start(String... plugins) throws Exception {
        Files.createDirectories(dir.resolve("custom"));
        Files.writeString(dir.resolve("custom/custom_achievements.json"), CUSTOM);
        return new Console(dir, plugins);
    }

    private static AchievementConfig config() {
        return AchievementPlugin.getInstance().getAchievementConfig();
    }

    private static String title(String id) {
        // Passes no player, giving the title text the tests compare with chat, tags and nametags.
        return AchievementPlugin.getInstance().getService().getLocalizedTitle(null, id);
    }

    private static String hostNametag(Console c, String name) {
        Ref<EntityStore> ref = c.server.getPlayer(name).getReference();
        return ref.getStore().getComponent(ref, Nameplate.getComponentType()).getText();
    }

    @Test
    void presentPluginsFireTriggersAndDecorateChatAndHostNametag() throws Exception {
        // showRpgLevel is turned on before any chat, so the level suffix appears.
        try (Console c = start("mmo", "rpg", "endless", "leveling", "luckperms")) {
            config().getDisplayConfig().showRpgLevel = true;
            // Skill and endless values are set before Alice joins and must be picked up after the
            // wait, while the rpg and leveling values are set after she joins.
            c.run("skill Alice MINING 10", "skill Alice WOODCUTTING 90", "endless Alice level 5", "endless Alice xp 500",
                    "endless Alice skill STRENGTH 3", "endless Alice class warrior", "endless Alice race elf",
                    "join Alice", "wait 6",
                    "rpg Alice level 10", "rpg Alice xp 1000", "leveling Alice level 3", "leveling Alice xp 250");
            PlayerAchievementData d = c.data("Alice");
            for (String id : LEVEL_IDS) assertTrue(d.hasUnlocked(id), id);
            assertTrue(config().isCategoryActive("mmo_skills") && config().isCategoryActive("rpg_leveling"));
            assertTrue(c.run("skill Alice").contains("MINING 10 (150 xp), WOODCUTTING 90 (50 xp)"), "mmo_xp rewards");

            // The group's prefix and suffix come from the permission plug-in. The chat line is
            // built in the order prefix, title, name, level.
            c.run("lp group vip prefix \"&6[VIP] \"", "lp group vip suffix &c", "lp Alice group vip",
                    "api setActiveTitle Alice adventurer");
            String chat = c.run("say Alice hello");
            assertTrue(chat.contains("[VIP] [" + title("adventurer") + "] Alice [Lv.10]: hello"), chat);
            assertEquals("&c", AchievementPlugin.getInstance().getLuckPermsIntegration().getPlayerSuffix(Console.uuid("Alice")));
            assertEquals("[" + title("adventurer") + "] Alice Lv.10", hostNametag(c, "Alice"));
            // The title is set again after the position changes, and the rebuilt nametag puts the
            // level before the name.
            config().getDisplayConfig().rpgLevelPosition = "after_title";
            c.run("api setActiveTitle Alice adventurer");
            assertEquals("[" + title("adventurer") + "] Lv.10 Alice", hostNametag(c, "Alice"));
        }
    }

    @Test
    void absentPluginsStayQuietAndNametagGoesThroughNameplatesAddOn() throws Exception {
        try (Console c = start("nameplates")) {
            AchievementPlugin p = AchievementPlugin.getInstance();
            // Without these plug-ins, the dependent categories stay inactive and each integration
            // reports unavailable.
            assertFalse(config().isCategoryActive("mmo_skills") || config().isCategoryActive("rpg_leveling"));
            assertFalse(p.getMmoIntegration().isAvailable() || p.getRpgLevelingIntegration().isAvailable()
                    || p.getEndlessLevelingIntegration().isAvailable() || p.getLevelingCoreIntegration().isAvailable()
                    || p.getLuckPermsIntegration().isAvailable());
            assertTrue(c.run("join Alice", "rpg Alice level 10").contains("rpg is not installed"));

            // With the nameplates add-on, the title becomes a tag named ks_ach_title_ plus the
            // title id, while the host nametag stays the bare name.
            c.run("console ksachievementadmin grant Alice first_blood", "api setActiveTitle Alice warrior");
            NameplatesAPI np = NameplatesAPI.getInstance();
            String tag = "ks_ach_title_warrior";
            assertEquals(Set.of(tag), np.getActiveTags(Console.uuid("Alice")));
            assertEquals("[" + title("warrior") + "]", np.getTag(tag).getDisplayText());
            assertEquals("Alice", hostNametag(c, "Alice"));
            assertTrue(c.run("say Alice hi").contains("[" + title("warrior") + "] Alice: hi"));
            c.run("console ksachievementadmin grant Alice jack_of_all_trades", "api setActiveTitle Alice jack_of_all_trades");
            assertEquals(Set.of("ks_ach_title_jack_of_all_trades"), np.getActiveTags(Console.uuid("Alice")), "one title tag");

            // An empty title id clears the tag set.
            c.run("api setActiveTitle Alice \"\"");
            assertEquals(Set.of(), np.getActiveTags(Console.uuid("Alice")));
        }
    }
}

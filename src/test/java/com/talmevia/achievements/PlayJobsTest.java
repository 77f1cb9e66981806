/*
 * Simulates play through Console commands (breaking and placing blocks, kills, damage dealt and
 * taken, crafting, chat, equipment, items and session time) and reads the resulting
 * PlayerAchievementData to check progress counters, stats and unlocks. The third test sets
 * notifications to chat with broadcast on and checks what an unlock sets off. This covers points
 * by difficulty, queued item and lootbag rewards, chat lines to the player and to others, granted
 * titles and tracking of the next chain stage. It also covers unlocks that cascade from
 * prerequisites and the server-wide records of first unlocker and unlock count.
 */
package com.talmevia.achievements;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.api.AchievementAPI;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.i18n.PluginI18n;
import com.talmevia.achievements.service.ServerRecords;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/** Progress from play and the effects of an unlock. */
class PlayJobsTest {
    @TempDir Path dir;

    /**
     * Formats a message key through the plugin's i18n instance, so expectations track the loaded
     * localization texts.
     */
    static String text(String key, Object... args) {
        return PluginI18n.getInstance().getOrFormat(key, args);
    }

    /**
     * Builds n copies of one command line as an array for the varargs run call, such as ten
     * identical block breaks.
     */
    static String[] times(int n, String line) {
        return Collections.nCopies(n, line).toArray(new String[0]);
    }

    @Test
    void blocksKillsDamageAndCraftingUnlock() throws Exception {
        try (Console c = new Console(dir)) {
            c.run("join Alice", "join Bob");
            // Together with the breaks below, these unlock miner_1, and the stats end with 10
            // mined blocks.
            c.run(times(9, "break Alice Rock_Stone"));
            // Each of these events feeds a different block-specific achievement, so each ends at
            // progress 1. The placement counts toward builder.
            c.run("break Alice Ore_Gold", "place Alice Rock_Stone", "break Alice Wood_Oak_Trunk",
                    "break Alice Soil_Dirt", "break Alice Plant_Crop_Wheat");
            PlayerAchievementData d = c.data("Alice");
            assertTrue(d.hasUnlocked("miner_1"));
            assertEquals(1, d.getProgress("gold_digger"));
            assertEquals(1, d.getProgress("builder"));
            assertEquals(1, d.getProgress("lumberjack"));
            assertEquals(1, d.getProgress("digger"));
            assertEquals(1, d.getProgress("farmer"));
            assertEquals(10, d.getStats().getTotalBlocksMined());

            // Each command here unlocks one of the six achievements listed below. The single mob
            // kill leaves monster_hunter at progress 1 only.
            c.run("kill Alice Trork_Warrior", "kill Alice player:Bob", "damage Alice Trork 1000", "hurt Alice fall 500",
                    "craft Alice Ingredient_Bar_Iron 10");
            for (String id : new String[]{"first_blood", "duelist", "heavy_hitter", "survivor", "first_craft", "iron_smith"}) {
                assertTrue(d.hasUnlocked(id), id);
            }
            assertEquals(1, d.getProgress("monster_hunter"));

            // The private gameMode field is set by reflection to put Alice in Creative. The next
            // placement must then leave builder at 1.
            Field mode = Player.class.getDeclaredField("gameMode");
            mode.setAccessible(true);
            mode.set(c.server.getPlayer("Alice"), GameMode.Creative);
            c.run("place Alice Rock_Stone");
            assertEquals(1, d.getProgress("builder"), "creative mode is ignored");
        }
    }

    @Test
    void chatPlaytimeEquipmentAndCollecting() throws Exception {
        try (Console c = new Console(dir)) {
            c.run("join Alice", "say Alice hello", "say Alice again");
            // The stats counter and chatterbox progress both rise by one per chat message, giving
            // 2 after two messages.
            assertEquals(2, c.data("Alice").getStats().chatMessages);
            assertEquals(2, c.data("Alice").getProgress("chatterbox"));

            c.run("equip Alice Armor_Iron_Head", "equip Alice Armor_Iron_Chest", "equip Alice Armor_Iron_Hands",
                    "equip Alice Armor_Iron_Legs", "hold Alice Weapon_Sword_Iron", "give Alice Ingredient_Bolt_Wool 16");
            for (String id : new String[]{"iron_clad", "armed_and_ready", "shepherd"}) {
                assertTrue(c.data("Alice").hasUnlocked(id), id);
            }

            // Moving the session start 61 minutes back makes the leave credit over an hour of
            // playtime, and newcomer shows as unlocked once Alice rejoins.
            c.data("Alice").getStats().sessionStartTime -= 61 * 60_000L;
            c.run("leave Alice", "join Alice");
            assertTrue(c.data("Alice").hasUnlocked("newcomer"));
        }
    }

    @Test
    void unlockEffects() throws Exception {
        try (Console c = new Console(dir)) {
            c.run("join Alice", "join Bob");
            AchievementPlugin plugin = AchievementPlugin.getInstance();
            AchievementConfig cfg = plugin.getAchievementConfig();
            // Chat display with broadcast sends the unlock messages into the captured console
            // output, where the assertions below find them.
            cfg.getNotificationConfig().displayMode = "chat";
            cfg.getNotificationConfig().broadcastToChat = true;
            PlayerAchievementData d = c.data("Alice");
            // The maximum tracked limit is passed as the cap, so tracking miner_1 is not refused
            // for reaching a lower limit.
            d.trackAchievement("miner_1", PlayerAchievementData.AchievementHudSettings.MAX_TRACKED_LIMIT);

            String out = c.run(times(10, "break Alice Rock_Stone"));
            assertTrue(d.hasUnlocked("miner_1"));
            // miner_1 pays the configured points for easy difficulty, and its item reward waits as
            // one pending entry.
            assertEquals(cfg.getPoints("easy"), d.getAchievementPoints());
            assertEquals(1, d.getPendingRewardCount(), "item reward queued");
            // A line starting with "[Alice] *" is a chat message delivered to Alice.
            assertTrue(out.contains("[Alice] * " + text("achievements.ui.achievement_unlocked")), out);
            assertTrue(out.contains(text("achievements.name.miner_1")), out);
            assertTrue(d.isTracked("miner_2"), "next chain stage tracked");

            // These two actions complete further achievements, which unlock jack_of_all_trades
            // through its prerequisites. The pending count rising from 1 to 3 shows lootbag
            // rewards are queued alongside item rewards.
            out = c.run("kill Alice Trork", "craft Alice Plank 1");
            // Bob receives the broadcast naming Alice, which shows other players are notified too.
            assertTrue(out.contains("[Bob] Alice " + text("achievements.broadcast.unlocked")), out);
            assertTrue(AchievementAPI.getInstance().getUnlockedTitles(c.server.getPlayer("Alice")).contains("warrior"));
            assertTrue(d.hasUnlocked("jack_of_all_trades"), "cascade on prerequisites");
            assertEquals(3, d.getPendingRewardCount(), "lootbag rewards queued too");

            // Server records keep the first player to unlock each achievement and a
            // per-achievement unlock count.
            ServerRecords r = plugin.getServerRecords();
            assertEquals("Alice", r.getFirst("miner_1").playerName);
            assertEquals(1, r.getUnlockCount("jack_of_all_trades"));
        }
    }
}

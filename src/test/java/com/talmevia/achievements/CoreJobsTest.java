/*
 * Covers the plug-in's background and integration work through a Console in a new temporary
 * directory: autosave and export timers, reload of edited config files, NPC dialog triggers and
 * conditions, the public API verbs, editor export and import, and registrations with the core
 * library. Some tests edit files the server wrote when it started and then reload, so they depend
 * on the exact text of those files. Showcase mode is static state, so it is switched back off in a
 * finally block.
 */
package com.talmevia.achievements;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.lootbag.LootbagService;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.i18n.PluginI18n;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Timers, reload, NPCs, the API, the web editor and the core registrations. */
class CoreJobsTest {
    @TempDir Path dir;

    /**
     * Parses a file under the test directory as a JSON object, and throws if the file is missing
     * or is not an object.
     */
    private JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject();
    }

    private static String notificationDisplayMode() {
        return AchievementPlugin.getInstance().getAchievementConfig().getNotificationConfig().displayMode;
    }

    @Test
    void timersSaveAndExport() throws Exception {
        // Writing config.json before start sets both intervals to 30, so waiting 31 covers one
        // autosave and one export.
        Files.writeString(dir.resolve("config.json"),
                "{\"tracking\":{\"saveIntervalSeconds\":30},\"export\":{\"enabled\":true,\"intervalSeconds\":30}}");
        try (Console c = new Console(dir)) {
            c.run("join Alice", "break Alice Rock_Stone", "console ksachievementadmin grant Alice first_blood", "wait 31");
            assertTrue(c.playerFile("Alice").contains("Rock_Stone"), "autosaved");
            assertEquals(1, json("stats/global_stats.json").getAsJsonObject("blockStats").get("totalMined").getAsInt());
            assertTrue(json("stats/leaderboards.json").getAsJsonObject("leaderboards").has("blocksMined"));
            assertTrue(Files.readString(dir.resolve("stats/recent_unlocks.json")).contains("first_blood"));

            // The second break shows up in the stats after stop without another wait, so stopping
            // writes a final export.
            c.run("break Alice Rock_Stone", "stop");
            assertEquals(2, json("stats/global_stats.json").getAsJsonObject("blockStats").get("totalMined").getAsInt());
            assertEquals(1, json("stats/server_records.json").getAsJsonObject("unlockCounts").get("first_blood").getAsInt());
        }
    }

    @Test
    void reloadPicksUpEditedConfig() throws Exception {
        try (Console c = new Console(dir)) {
            Path conf = dir.resolve("config.json"), ach = dir.resolve("configs/achievements.json");
            Path bags = dir.resolve("configs/lootbags.json");
            // The search strings must match the generated files exactly, spacing included. If one
            // is not found, the file stays unchanged and the later assertions fail.
            Files.writeString(conf, Files.readString(conf).replace("\"displayMode\": \"banner\"", "\"displayMode\": \"chat\""));
            // replaceFirst changes only the first "count": 10 }, which the final check shows
            // belongs to miner_1.
            Files.writeString(ach, Files.readString(ach).replaceFirst("\"count\": 10 }", "\"count\": 3 }"));
            // Renaming the key removes starter_bag from the loot bag file.
            Files.writeString(bags, Files.readString(bags).replace("\"starter_bag\":", "\"starter_pack\":"));
            String reply = c.run("reload achievements");
            // The reply must report 33 achievements and no restart notice, so all three edits take
            // effect live.
            assertTrue(reply.contains("Achievements: 33 Achievements loaded") && !reply.contains("restart"), reply);
            assertFalse(LootbagService.exists("starter_bag"), "removed live");
            assertEquals("chat", notificationDisplayMode());
            assertEquals("3", c.run("api getRequiredProgress miner_1").trim());
        }
    }

    @Test
    void npcDialogAndConditions() throws Exception {
        try (Console c = new Console(dir)) {
            // The guide interaction and the dialog completions unlock friendly_face and
            // good_listener.
            c.run("join Alice", "npc Alice guide", "dialog Alice intro", "dialog Alice intro", "dialog Alice quest");
            assertTrue(c.data("Alice").hasUnlocked("friendly_face"));
            assertTrue(c.data("Alice").hasUnlocked("good_listener"));
            // A trailing negate flips the answer: achievement_count 2 holds with two unlocks, and
            // 99 fails until it is negated.
            assertEquals("true", c.run("condition Alice achievement_unlocked friendly_face").trim());
            assertEquals("false", c.run("condition Alice achievement_unlocked friendly_face negate").trim());
            assertEquals("false", c.run("condition Alice achievement_unlocked miner_1").trim());
            assertEquals("true", c.run("condition Alice achievement_count 2").trim());
            assertEquals("true", c.run("condition Alice achievement_count 99 negate").trim());
        }
    }

    @Test
    void publicApi() throws Exception {
        try (Console c = new Console(dir)) {
            c.run("join Alice");
            assertEquals("true", c.run("api achievementExists miner_1").trim());
            assertEquals("10", c.run("api getRequiredProgress miner_1").trim());
            assertTrue(c.run("api getAchievementsByCategory combat").contains("first_blood"));

            // Listeners L and P are registered before the grant, so the unlock event appears in
            // the output tagged with the listener's name.
            String out = c.run("api onAchievementUnlock L", "api onProgressUpdate P", "api grantAchievement Alice first_blood");
            assertTrue(out.contains("true") && out.contains("[api onAchievementUnlock L] Alice first_blood"), out);
            assertEquals("true", c.run("api hasAchievement Alice first_blood").trim());
            assertTrue(c.run("api getUnlockedTitles Alice").contains("warrior"));
            assertEquals("true", c.run("api setActiveTitle Alice warrior").trim());
            assertEquals("warrior", c.run("api getActiveTitleId Alice").trim());
            assertEquals("true", c.run("api revokeAchievement Alice first_blood").trim());
            assertEquals("0", c.run("api getUnlockedCount Alice").trim());

            // Setting 5 and then adding 2 gives 7, and the increment fires the progress listener
            // P.
            c.run("api setProgress Alice miner_1 5");
            assertTrue(c.run("api incrementProgress Alice miner_1 2").contains("[api onProgressUpdate P] Alice miner_1"));
            assertEquals("7", c.run("api getProgress Alice miner_1").trim());
            // After one processed dialog trigger, incrementing dialog_complete by 2 makes the
            // unlock listener report good_listener.
            c.run("api processTrigger Alice dialog_complete intro 1");
            assertTrue(c.run("api incrementProgress Alice dialog_complete 2").contains("L] Alice good_listener"));

            // Source names match regardless of case: registered as Dungeons, found as dungeons,
            // removed as DUNGEONS.
            c.run("api registerTriggerSource Dungeons");
            assertEquals("true", c.run("api triggerSourcePresent dungeons").trim());
            c.run("api unregisterTriggerSource DUNGEONS");
            assertEquals("false", c.run("api triggerSourcePresent dungeons").trim());

            c.run("break Alice Rock_Stone", "kill Alice Trork");
            assertEquals("1", c.run("api getTotalBlocksMined Alice").trim());
            assertEquals("1", c.run("api getTotalMobKills Alice").trim());

            // The check is relative to the starting balance: +50 - 20 gives before + 30. Spending
            // more than the balance returns false.
            int before = c.data("Alice").getAchievementPoints();
            c.run("api addAchievementPoints Alice 50");
            assertEquals("true", c.run("api spendAchievementPoints Alice 20").trim());
            assertEquals(String.valueOf(before + 30), c.run("api getAchievementPoints Alice").trim());
            assertEquals("false", c.run("api spendAchievementPoints Alice 100000").trim());
        }
    }

    @Test
    void webEditor() throws Exception {
        try (Console c = new Console(dir)) {
            // The full export lists every file and the text bundle for each language.
            String out = c.run("editor export");
            assertTrue(out.contains("file config.json") && out.contains("file configs/achievements.json")
                    && out.contains("texts en-US"), out);
            assertTrue(c.run("editor export configs/achievements.json").contains("\"miner_1\""));

            // The first %s is the id. The second adds optional fields, such as the rewards array
            // in cmd.
            String a = "{\"achievements\":[{\"id\":\"%s\",\"category\":\"social\",\"difficulty\":\"easy\","
                    + "\"trigger\":{\"type\":\"npc_interact\",\"target\":\"any\",\"count\":1}%s}]}";
            String cmd = ",\"rewards\":[{\"type\":\"command\",\"command\":\"give {player} Ore_Gold\",\"executor\":\"console\"}]";
            Files.writeString(dir.resolve("one.json"), a.formatted("quest_one", ""));
            Files.writeString(dir.resolve("two.json"), a.formatted("quest_two", ""));
            // cmd.json reuses quest_two and adds a console-executed command reward.
            Files.writeString(dir.resolve("cmd.json"), a.formatted("quest_two", cmd));
            Files.writeString(dir.resolve("texts.json"), "{\"achievements.name.quest_one\":\"Quest One\"}");
            String file = "custom/custom_achievements.json";
            // Two imports into the same file merge, so both ids end up in it.
            c.run("editor import " + file + " " + dir.resolve("one.json"), "editor import " + file + " " + dir.resolve("two.json"));
            Path custom = dir.resolve(file);
            assertTrue(Files.readString(custom).contains("quest_one") && Files.readString(custom).contains("quest_two"));

            // Without the console argument, the stored file gets no give command; adding console
            // as the last argument stores it.
            assertTrue(c.run("editor import " + file + " " + dir.resolve("cmd.json")).contains("console command rewards kept"));
            assertFalse(Files.readString(custom).contains("give {player}"), "guarded without the console right");
            c.run("editor import " + file + " " + dir.resolve("cmd.json") + " console");
            assertTrue(Files.readString(custom).contains("give {player}"));

            // Imported texts go to localization/custom_en-US.json.
            c.run("editor texts en-US " + dir.resolve("texts.json"));
            assertTrue(Files.readString(dir.resolve("localization/custom_en-US.json")).contains("Quest One"));
            // The 33 built-in achievements plus quest_one and quest_two give 35.
            assertTrue(c.run("editor reload").contains("35 Achievements loaded"));
            assertEquals("true", c.run("api achievementExists quest_two").trim());
            assertEquals("Quest One", PluginI18n.getInstance().getOrFormat("achievements.name.quest_one"));
        }
    }

    @Test
    void coreRegistrations() throws Exception {
        try (Console c = new Console(dir)) {
            // An operator opening the achievements menu gets the admin page.
            c.run("join Alice", "op Alice", "menu Alice achievements");
            assertTrue(c.run("show Alice").startsWith("page AchievementAdminPage"));
            // The gallery NPC page id opens the player book, while showcase_achievements opens the
            // admin page.
            c.run("close Alice", "npcpage Alice showcase_achievementgallery");
            assertTrue(c.run("show Alice").startsWith("page AchievementBookPage"));
            c.run("close Alice", "npcpage Alice showcase_achievements");
            assertTrue(c.run("show Alice").startsWith("page AchievementAdminPage"));
            c.run("close Alice", "cmd Alice ksachievements", "click Alice #SettingsBtn");
            // The language button in the book's settings hands off to the shared settings screen.
            assertTrue(c.run("click Alice #MSLangBtn").contains("[Alice] KS settings Achievements > language"));

            AchievementConfig cfg = AchievementPlugin.getInstance().getAchievementConfig();
            c.run("modlang achievements de");
            assertEquals("de", cfg.getLanguage());

            // Earning 20 and paying 5 leaves 15. Paying 500 is refused, and the balance stays at
            // 15.
            assertTrue(c.run("shop Alice earn 20").contains("Achievement Points: 20"));
            assertTrue(c.run("shop Alice pay 5").contains("Achievement Points: 15"));
            assertTrue(c.run("shop Alice pay 500").contains("refused"));
            assertEquals(15, c.data("Alice").getAchievementPoints());

            // The reset is ignored while showcase mode is off.
            c.run("console ksachievementadmin grant Alice first_blood", "showcase reset Alice");
            assertTrue(c.data("Alice").hasUnlocked("first_blood"), "no reset outside showcase mode");
            try {
                c.run("showcase on", "showcase reset Alice");
                assertFalse(c.data("Alice").hasUnlocked("first_blood"));
            } finally {
                CoreAPI.setShowcaseMode(false);
            }

            // All three default loot bags must be registered with the core library's loot bag
            // service.
            for (String bag : new String[]{"starter_bag", "miner_bag", "hero_bag"}) {
                assertTrue(LootbagService.exists(bag), bag);
            }
        }
    }
}

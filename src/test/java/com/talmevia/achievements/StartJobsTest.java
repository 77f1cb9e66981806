/*
 * Covers the plugin's lifecycle through Console. Startup fills the data folder with default
 * config, achievement, lootbag, example and English localization files and logs how many
 * achievements loaded. Stop and leave write player files, and a later join loads them and checks
 * stored progress against the current definitions. Also covered are refusals for missing
 * permission nodes and console senders, plus the admin command's grant, list, revoke (optionally
 * cascading), queuing for offline players and trigger simulation. The static text helper, also
 * imported by LanguageJobsTest, formats message keys through PluginI18n.
 */
package com.talmevia.achievements;

import com.talmevia.achievements.i18n.PluginI18n;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** Start and stop, join and leave, refusals, the admin command. */
class StartJobsTest {
    @TempDir Path dir;

    static String text(String key, Object... args) {
        return PluginI18n.getInstance().getOrFormat(key, args);
    }

    @Test
    void startFillsDataFolderAndStopSaves() throws Exception {
        // A copy-on-write list allows appends from any logging thread while the stream check below
        // reads it.
        List<String> log = new CopyOnWriteArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { log.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // The handler sits on the root logger so it sees every logger's messages, and the finally
        // block removes it so later tests do not keep collecting.
        Logger.getLogger("").addHandler(h);
        try (Console c = new Console(dir)) {
            for (String f : List.of("config.json", "configs/achievements.json", "configs/lootbags.json",
                    "custom/custom_achievements.json.example", "localization/en-US.json")) {
                assertTrue(Files.exists(dir.resolve(f)), f);
            }
            // Expects a message such as "Loaded 12 achievements" during startup.
            assertTrue(log.stream().anyMatch(m -> m.matches(".*Loaded \\d+ achievements.*")), log.toString());
            // The console grants an unlock and stop runs while Alice is online, so stop itself
            // must write her player file.
            c.run("join Alice", "console ksachievementadmin grant Alice first_blood", "stop");
            assertTrue(c.playerFile("Alice").contains("first_blood"));
        } finally {
            Logger.getLogger("").removeHandler(h);
        }
    }

    @Test
    void joinLoadsDataAndLeaveCreditsPlaytime() throws Exception {
        Path custom = Files.createDirectories(dir.resolve("custom")).resolve("custom_achievements.json");
        // A custom achievement that needs 25 blocks of any kind mined.
        String json = "{\"achievements\":[{\"id\":\"deep_digger\",\"category\":\"progression\","
                + "\"trigger\":{\"type\":\"blocks_mined\",\"target\":\"any\",\"count\":25}}]}";
        Files.writeString(custom, json);
        try (Console c = new Console(dir)) {
            // Stores 7 of the 25 through the API without Alice mining anything.
            c.run("join Alice", "api setProgress Alice deep_digger 7");
            assertNotNull(c.data("Alice"));
            // Moving the session start three minutes back makes leave credit 3 minutes of
            // playtime.
            c.data("Alice").getStats().sessionStartTime -= 3 * 60_000L;
            c.run("leave Alice");
            // Leaving unloads the player's data from memory.
            assertNull(c.data("Alice"));
            // The word boundary keeps values such as 30 or 31 from passing as 3.
            assertTrue(c.playerFile("Alice").matches("(?s).*\"playtimeMinutes\":\\s*3\\b.*"), c.playerFile("Alice"));
            // Lowering the count to 5 makes the stored 7 enough. After reload and rejoin, the
            // unlock must come from the saved progress alone.
            Files.writeString(custom, json.replace("25", "5"));
            c.run("reload achievements", "join Alice");
            assertTrue(c.data("Alice").hasUnlocked("deep_digger"), "stored progress caught up on join");
        }
    }

    @Test
    void userCommandsRefuseWithoutNodeAndFromConsole() throws Exception {
        try (Console c = new Console(dir)) {
            // Removing the use and rewards nodes must make both user commands refuse.
            c.run("join Alice", "perm Alice ks.achievements.user.use false", "perm Alice ks.achievements.user.rewards false");
            assertTrue(c.run("cmd Alice ksachievements").contains(text("cmd.error.no_permission")));
            assertTrue(c.run("cmd Alice rw").contains(text("cmd.error.no_permission")));
            // kstitles works only for players, so the console gets the players-only error.
            assertTrue(c.run("console kstitles").contains(text("cmd.error.players_only")));
        }
    }

    @Test
    void adminGrantListRevokeSimulateAndQueue() throws Exception {
        try (Console c = new Console(dir)) {
            // Bob joins once and leaves, so he is known to the server but offline for the queued
            // grant below.
            c.run("join Alice", "op Alice", "join Bob", "leave Bob");
            String out = c.run("cmd Alice acadmin grant Alice miner_1", "cmd Alice acadmin grant Alice miner_2",
                    "cmd Alice acadmin list Alice");
            assertTrue(out.contains(text("achievements.name.miner_2")), out);
            assertTrue(c.run("cmd Alice acadmin grant Alice no_such").contains(text("achievements.cmd.achievement_not_found", "no_such")));
            assertTrue(c.run("cmd Alice acadmin list Nobody").contains(text("achievements.cmd.player_not_found", "Nobody")));

            // The revoke warning names the dependent miner_2 whether cascading is on or off.
            String warn = text("cmd.admin.cascade_warning", "miner_2");
            assertTrue(c.run("cmd Alice acadmin revoke Alice miner_1").contains(warn));
            assertTrue(c.data("Alice").hasUnlocked("miner_2"), "no cascade when off");
            c.run("cmd Alice acadmin grant Alice miner_1");
            // With cascadeRevoke off, miner_2 survives the revoke. Turning it on in the live
            // config makes the next revoke remove the dependent too.
            AchievementPlugin.getInstance().getAchievementConfig().getAdminConfig().cascadeRevoke = true;
            assertTrue(c.run("cmd Alice acadmin revoke Alice miner_1").contains(warn));
            assertFalse(c.data("Alice").hasUnlocked("miner_2"), "revoke cascades to dependents");

            // A grant to an offline player is queued and applied when Bob next joins.
            assertTrue(c.run("cmd Alice acadmin grant Bob first_blood").contains(text("aadmin.cmd.queued", "Bob")));
            c.run("join Bob");
            assertTrue(c.data("Bob").hasUnlocked("first_blood"));

            // Simulating 10 mined blocks for the sender unlocks miner_1 again after its revoke.
            c.run("cmd Alice acadmin simulate blocks_mined 10");
            assertTrue(c.data("Alice").hasUnlocked("miner_1"));
        }
    }
}

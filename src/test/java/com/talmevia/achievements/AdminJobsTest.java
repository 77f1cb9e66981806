/*
 * Tests the admin panel end to end by scripting joins, commands, clicks and typing in a Console
 * over a per-test temporary directory. Each test then checks the panel text shown to the admin,
 * the JSON files written under the directory and the reloaded AchievementConfig. Files a test
 * depends on are written before its Console is created. Wherever a test expects a write, SAVE is
 * followed by WAIT before files or config are read. SOFT follows typing in fields that filter or
 * search.
 */
package com.talmevia.achievements;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmevia.achievements.admin.AchDraftRegistry;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.i18n.PluginI18n;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import static com.talmevia.achievements.StartJobsTest.text;
import static org.junit.jupiter.api.Assertions.*;

/** The admin panel driven as an admin would. */
class AdminJobsTest {
    /**
     * JUnit gives each test its own directory, so files written by one test never reach another.
     */
    @TempDir Path dir;

    /**
     * The player must be opped before the panel command. A non-opped player is refused, as the
     * first test shows.
     */
    private static final String[] ADMIN = {"join Admin", "op Admin", "cmd Admin ksachievementadmin panel"};
    private static final String SAVE = "click Admin #AaSave", WAIT = "wait 1", SOFT = "wait 0.5";

    /** Runs the lines, then returns what the admin sees. */
    private static String show(Console c, String... lines) throws Exception {
        // The copy is one slot longer, so "show Admin" runs last and the returned text is the
        // admin's view after the given lines.
        String[] all = Arrays.copyOf(lines, lines.length + 1);
        all[lines.length] = "show Admin";
        return c.run(all);
    }

    private static AchievementConfig cfg() {
        // The config is looked up on each call, so assertions see it as of the most recent reload.
        return AchievementPlugin.getInstance().getAchievementConfig();
    }

    private String file(String f) throws Exception {
        return Files.readString(dir.resolve(f));
    }

    @Test
    void searchSaveDiscardCloseAndUndo() throws Exception {
        try (Console c = new Console(dir)) {
            // A joined player without op gets the permission message, and no page opens.
            c.run("join Bob");
            String o = c.run("cmd Bob ksachievementadmin panel", "show Bob");
            assertTrue(o.contains("[Bob] You do not have permission") && !o.contains("page "), o);
            c.run(ADMIN);
            // Searching "miner" lists miner_2 under Progression.
            String s = show(c, "type Admin #AaSearch miner", SOFT);
            assertTrue(s.contains("#AaHitSub = " + text("aadmin.search.ach_sub", "Progression", "miner_2")), s);

            // The third hit opens miner_2. BsDiff2 sets hard, and the change list reads normal ›
            // hard.
            s = show(c, "click Admin \"#AaHits[2] #AaHitBtn\"", "click Admin #BsDiff2", "click Admin #AaChg");
            assertTrue(s.contains("#EdSub = miner_2") && s.contains("#AaChgText = Miner II: Difficulty normal › hard"), s);
            // The save writes hard to the custom file, and the reloaded config agrees.
            c.run(SAVE, WAIT);
            assertTrue(file("custom/custom_achievements.json").contains("\"difficulty\": \"hard\""));
            assertEquals("hard", cfg().getAchievement("miner_2").getDifficulty(), "reloaded");

            // An edit followed by discard leaves the status "discarded" and the card still at
            // Hard, 25 pts.
            s = show(c, "click Admin #BsDiff3", "click Admin #AaDiscard");
            assertTrue(s.contains("#AaStatus = " + text("aadmin.status.discarded")) && s.contains("Hard · 25 pts"), s);
            // Closing with an unsaved edit opens a confirmation. Saving from it closes the page
            // and stores epic, the value BsDiff3 picks.
            s = show(c, "click Admin #BsDiff3", "click Admin #AaClose");
            assertTrue(s.contains("#AaCloseTitle = " + text("aadmin.close.title")), s);
            assertFalse(show(c, "click Admin #AaCloseSave", WAIT).contains("page AchievementAdminPage"));
            assertEquals("epic", cfg().getAchievement("miner_2").getDifficulty());
            // The save left a backup folder holding a copy of the custom file.
            try (Stream<Path> b = Files.list(dir.resolve("backups"))) {
                assertTrue(b.anyMatch(p -> Files.exists(p.resolve("files/custom/custom_achievements.json"))), "backup");
            }

            // Running general-settings row 7 through its danger confirmation, then saving, brings
            // miner_2 back to hard. The assertion names this "undo last save".
            c.run("cmd Admin ksachievementadmin panel", "click Admin #AaNavGeneral", "click Admin \"#SeColA[7] #SaBtn\"",
                    "click Admin #AaConfirmOkDanger", WAIT, SAVE, WAIT);
            assertEquals("hard", cfg().getAchievement("miner_2").getDifficulty(), "undo last save");
        }
    }

    @Test
    void listCreateEditAndCheck() throws Exception {
        try (Console c = new Console(dir)) {
            c.run(ADMIN);
            // The list spans 4 pages. Filtering by combat and searching "blood" leaves 1 of 33
            // rows.
            assertTrue(show(c, "click Admin #LiNext").contains("#LiPage = 2/4"));
            String s = show(c, "type Admin #LiCat combat", "type Admin #LiSearch blood", SOFT);
            assertTrue(s.contains("#LiCount = 1 of 33") && s.contains("#LrSub = first_blood"), s);

            // Creates "Deep Digger" and sets its count, difficulty, description, prerequisite,
            // title and reward command across the editor tabs, all in one save.
            c.run("click Admin #LiNew", "click Admin #NwT0", "type Admin #NwName \"Deep Digger\"", SOFT, "click Admin #NwOk",
                    "type Admin #TgCount 25", "click Admin #EdTab0Btn", "click Admin #BsDiff2",
                    "click Admin #EdTab1Btn", "type Admin #TxDesc \"Mine 25 blocks.\"",
                    "click Admin #EdTab3Btn", "click Admin #RqAdd", "type Admin #PkQ miner_1", SOFT,
                    "click Admin \"#PkGrid[0][0] #KtBtn\"", "click Admin #PkOk",
                    "click Admin #EdTab4Btn", "click Admin #TtOn", "type Admin #TtText \"Deep One\"",
                    "click Admin #EdTab5Btn", "click Admin #RaT3",
                    "type Admin \"#RwList[0] #RrCmdField\" \"give {player} Ore_Gold 1\"", SOFT, SAVE, WAIT);
            // The new entry is the first in the file, and its id is derived from the name: "Deep
            // Digger" gives deep_digger.
            JsonObject a = JsonParser.parseString(file("custom/custom_achievements.json")).getAsJsonObject()
                    .getAsJsonArray("achievements").get(0).getAsJsonObject();
            assertEquals("deep_digger", a.get("id").getAsString());
            assertEquals(25, a.getAsJsonObject("trigger").get("count").getAsInt());
            assertEquals("hard", a.get("difficulty").getAsString());
            assertEquals("miner_1", a.get("requires").getAsString());
            // The title takes the achievement's id.
            assertEquals("deep_digger", a.getAsJsonObject("title").get("id").getAsString());
            assertEquals("give {player} Ore_Gold 1", a.getAsJsonArray("rewards").get(0).getAsJsonObject().get("command").getAsString());
            // Description and title text are stored as localization keys rather than inside the
            // entry.
            assertEquals("Mine 25 blocks.", text("achievements.desc.deep_digger"));
            assertEquals("Deep One", text("achievements.title.deep_digger"));
            assertNotNull(cfg().getAchievement("deep_digger"), "reloaded");
            // Duplicating with the second file option writes the copy, deep_digger_copy, to
            // custom_mmo_achievements.json.
            c.run("click Admin #EdDupBtn", "click Admin \"#NwFile1 #P\"", "click Admin #NwOk", SAVE, WAIT);
            assertTrue(file("custom/custom_mmo_achievements.json").contains("deep_digger_copy"), "copy in the picked file");

            // Clicking RaT3 again without filling in a command makes the check report
            // reward_command_missing (argument 2) and block the save, so no empty command reaches
            // the file.
            s = show(c, "click Admin #EdTab5Btn", "click Admin #RaT3", SAVE);
            assertTrue(s.contains("#IrText = " + text("aadmin.check.reward_command_missing", 2))
                    && s.contains("#AaStatus = " + text("aadmin.status.save_blocked", 1)), s);
            assertFalse(file("custom/custom_achievements.json").contains("\"command\": \"\""), "nothing written");
        }
    }

    @Test
    void disableResetRenameDelete() throws Exception {
        Files.createDirectories(dir.resolve("custom"));
        // Seeded before start so deep_digger loads with the config.
        Files.writeString(dir.resolve("custom/custom_achievements.json"), "{\"achievements\":[{\"id\":\"deep_digger\","
                + "\"category\":\"progression\",\"trigger\":{\"type\":\"blocks_mined\",\"target\":\"any\",\"count\":25}}]}");
        try (Console c = new Console(dir)) {
            // Progress 7 is set here so the rename below can be checked to carry it over.
            c.run("join Alice", "api setProgress Alice deep_digger 7");
            c.run(ADMIN);
            // EdAltBtn plus a difficulty change disables miner_2 in config.json and keeps its edit
            // at hard.
            c.run("type Admin #AaSearch miner", SOFT, "click Admin \"#AaHits[2] #AaHitBtn\"",
                    "click Admin #BsDiff2", "click Admin #EdAltBtn", SAVE, WAIT);
            assertTrue(cfg().isDisabled("miner_2") && file("config.json").contains("\"miner_2\""));
            assertEquals("hard", cfg().getAchievement("miner_2").getDifficulty());
            // Delete on a built-in achievement resets it to standard: normal difficulty, and its
            // custom entry is removed.
            c.run("click Admin #EdDelBtn", "click Admin #AaConfirmOkDanger", SAVE, WAIT);
            assertEquals("normal", cfg().getAchievement("miner_2").getDifficulty(), "reset to standard");
            assertFalse(file("custom/custom_achievements.json").contains("miner_2"));

            // Renaming deep_digger to deep_miner moves Alice's 7 progress, and the old id no
            // longer exists.
            c.run("type Admin #AaSearch deep", SOFT, "click Admin \"#AaHits[1] #AaHitBtn\"", "click Admin #BsIdRen",
                    "type Admin #BsRenField deep_miner", SOFT, "click Admin #BsRenOk", SAVE, WAIT);
            assertEquals("7", c.run("api getProgress Alice deep_miner").trim(), "progress moved");
            assertNull(cfg().getAchievement("deep_digger"));
            // Delete on a custom-only achievement removes it from config and file.
            c.run("click Admin #EdDelBtn", "click Admin #AaConfirmOkDanger", SAVE, WAIT);
            assertNull(cfg().getAchievement("deep_miner"));
            assertFalse(file("custom/custom_achievements.json").contains("deep_miner"));

            // After the stage click, save and discard, the editor shows miner_4 with no draft, and
            // no miner_5 is in the config.
            String s = show(c, "click Admin #AaNavList", "type Admin #LiSearch miner", SOFT, "click Admin \"#LiRows[0] #LrStage\"",
                    SAVE, WAIT, "click Admin #AaDiscard");
            assertTrue(s.contains("#EdSub = miner_4 ") && s.contains("#AaChgLabel = " + text("aadmin.footer.no_draft")), s);
            assertNull(cfg().getAchievement("miner_5"), "one stage appended");
        }
    }

    @Test
    void dedupeKeepsAChangedEntryGoneFromItsFile() throws Exception {
        Files.createDirectories(dir.resolve("custom"));
        String entry = "{\"achievements\":[{\"id\":\"deep_digger\",\"category\":\"progression\","
                + "\"trigger\":{\"type\":\"blocks_mined\",\"target\":\"any\",\"count\":25}}]}";
        // The same entry sits in both custom files.
        Files.writeString(dir.resolve("custom/custom_achievements.json"), entry);
        Files.writeString(dir.resolve("custom/custom_mmo_achievements.json"), entry);
        try (Console c = new Console(dir)) {
            c.run(ADMIN);
            c.run("type Admin #AaSearch deep", SOFT, "click Admin \"#AaHits[1] #AaHitBtn\"", "click Admin #BsDiff2");
            // Duplicates are dropped straight through the admin's draft registry, keyed by the
            // admin's UUID.
            AchDraftRegistry.of(Console.uuid("Admin")).dropDuplicates("deep_digger");
            // The second file is emptied on disk after the draft is made, so the entry the draft
            // keeps is no longer in its file.
            Files.writeString(dir.resolve("custom/custom_mmo_achievements.json"), "{\"achievements\":[]}");
            // The save needs a danger confirmation. Afterwards deep_digger is hard, and the
            // dropped copy is gone from custom_achievements.json.
            c.run(SAVE, WAIT, "click Admin #AaConfirmOkDanger", WAIT);
            assertEquals("hard", cfg().getAchievement("deep_digger").getDifficulty());
            assertFalse(file("custom/custom_achievements.json").contains("deep_digger"), "duplicate dropped");
        }
    }

    @Test
    void categoriesAndTitles() throws Exception {
        Files.createDirectories(dir.resolve("localization"));
        // An empty German localization file is present before start, so de-DE exists as a
        // language.
        Files.writeString(dir.resolve("localization/custom_de-DE.json"), "{}");
        try (Console c = new Console(dir)) {
            PluginI18n i18n = PluginI18n.getInstance();
            c.run(ADMIN);
            // Creates quests, renames its id to tasks, moves its row up, and sets the German name
            // and an icon, all in one save.
            c.run("click Admin #AaNavCategories", "type Admin #CaNewId quests", "type Admin #CaNewName Quests", SOFT,
                    "click Admin #CaNewOk", "type Admin #CaRenameId tasks", SOFT, "click Admin #CaRenameOk",
                    "click Admin \"#CaRows[8] #CrUp\"", "click Admin \"#CaLang #Lg1 #B\"", "type Admin #CaName Aufgaben",
                    "click Admin #CaIconPick", "type Admin #IpSearch Ore_Gold", SOFT, "click Admin \"#IpList[0]\"", SAVE, WAIT);
            // The row moved up from position 8 ends at index 7 of the category order.
            assertEquals(7, cfg().getCategoryOrder().indexOf("tasks"));
            assertEquals("Ore_Gold", cfg().getCategoryIcon("tasks"));
            // The English name given at creation follows the renamed id, and the German name lands
            // only in de-DE.
            assertEquals("Quests", i18n.getExact("en-US", "achievements.book.cat.tasks"));
            assertEquals("Aufgaben", i18n.getExact("de-DE", "achievements.book.cat.tasks"));
            // Deleting the category removes it from config.json.
            c.run("click Admin #CaDelete", "click Admin #AaConfirmOkDanger", SAVE, WAIT);
            assertFalse(file("config.json").contains("tasks"));

            // A German title edit for warrior changes de-DE only; en-US stays "Warrior".
            c.run("click Admin #AaNavTitles", "click Admin \"#TiRows[5] #TrBtn\"", "click Admin \"#TiLang #Lg1 #B\"",
                    "type Admin #TiText Krieger", SOFT, SAVE, WAIT);
            assertEquals("Krieger", i18n.getExact("de-DE", "achievements.title.warrior"));
            assertEquals("Warrior", i18n.getExact("en-US", "achievements.title.warrior"));
        }
    }

    @Test
    void playersOnlineOfflineLogAndUndo() throws Exception {
        try (Console c = new Console(dir)) {
            // Bob leaves so he is offline for the point gift below.
            c.run("join Alice", "join Bob", "leave Bob");
            c.run(ADMIN);
            String s = show(c, "click Admin #AaNavPlayers", "type Admin #PlSearch Ali", SOFT,
                    "click Admin \"#PlRows[0] #PrBtn\"", WAIT);
            // Alice shows 0 of 27 achievements.
            assertTrue(s.contains("#PlName = Alice") && s.contains("#PlV0 = 0 / 27"), s);
            // Granting the achievement in row 3, confirmed with PmOk, unlocks gold_digger.
            c.run("click Admin \"#PlARows[3] #PaBtn\"", "click Admin #PlAGrant", "click Admin #PmOk", WAIT);
            assertTrue(c.data("Alice").hasUnlocked("gold_digger"));

            s = show(c, "click Admin \"#PlT3 #P\"");
            // The log tab lists the grant, and log.json records it as GRANT.
            assertTrue(s.contains("#PgText = Grant Gold Digger") && file("admin/players/log.json").contains("\"GRANT\""), s);
            // Undoing the log entry revokes gold_digger.
            c.run("click Admin \"#PlLRows[0] #PgBtn\"", "click Admin #PlLUndo", "click Admin #PmOk", WAIT);
            assertFalse(c.data("Alice").hasUnlocked("gold_digger"), "undone");

            s = show(c, "type Admin #PlSearch Bob", SOFT, "click Admin \"#PlRows[0] #PrBtn\"", WAIT,
                    "click Admin #PlGive", "type Admin #PmAmt 40", SOFT, "click Admin #PmOk", WAIT);
            // Points given to offline Bob are queued in queue.json and applied when he joins,
            // giving 40.
            assertTrue(s.contains("#AaStatus = " + text("aadmin.op.queued", "Bob")), s);
            assertTrue(file("admin/players/queue.json").contains("GIVE_POINTS"));
            c.run("join Bob");
            assertEquals(40, c.data("Bob").getAchievementPoints());
        }
    }

    @Test
    void statsAndSettings() throws Exception {
        try (Console c = new Console(dir, "luckperms")) {
            // Defines a vip prefix for the import below and grants first_blood so the stats have
            // data.
            c.run("lp group vip prefix [VIP]", "join Alice", "console ksachievementadmin grant Alice first_blood");
            c.run(ADMIN);
            assertTrue(show(c, "click Admin #AaNavStats").contains("#SrSub = first_blood · Combat"));
            String s = show(c, "click Admin \"#StP5 #P\"", "click Admin #StScan", "wait 2");
            // The scan lists Alice at 10 pts.
            assertTrue(s.contains("#SrName = Alice") && s.contains("#SrValue = 10 pts"), s);

            // An invalid colour, #12345G, blocks the save with one issue.
            s = show(c, "click Admin #AaNavDisplay", "click Admin \"#SeColA[1] #Sc1 #P\"",
                    "type Admin \"#SeColA[3] #SxField\" #12345G", SOFT, SAVE);
            assertTrue(s.contains("#AaStatus = " + text("aadmin.status.save_blocked", 1)), s);
            // With a valid colour, deleting prefix row 4 and importing from LuckPerms brings back
            // one prefix, [VIP].
            s = show(c, "click Admin #AaNavDisplay", "type Admin \"#SeColA[3] #SxField\" #FFAA00",
                    "click Admin \"#SeColB[4] #SpDel\"", "click Admin #SpaLp");
            assertTrue(s.contains("#SpaMsg = " + text("aadmin.set.pfx.imported", 1)) && s.contains("#SpPrefix = [VIP]"), s);
            // One final save persists the display mode, title colour, vip prefix and legendary
            // points of 150.
            c.run("click Admin #AaNavPoints", "type Admin \"#SeColA[5] #SnField\" 150", SOFT, SAVE, WAIT);
            assertEquals("chat", cfg().getDisplayConfig().displayMode);
            assertEquals("#FFAA00", cfg().getDisplayConfig().titleColor);
            assertEquals("[VIP]", cfg().getGroupPrefixes().get("vip").getPrefix());
            assertEquals(150, cfg().getPoints("legendary"));
        }
    }
}

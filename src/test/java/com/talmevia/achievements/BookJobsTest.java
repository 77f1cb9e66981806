/*
 * Exercises the achievement book end to end through a Console: each test starts a server in its
 * own temporary directory, sends player and console verbs, and checks the page or HUD that `show`
 * prints as text. Expected strings are built from localization keys through text, so the checks
 * follow the translation files rather than fixed wording. The helpers below search, count and
 * slice that printed output. part depends on the order in which sections are printed, so moving a
 * marker changes what it returns.
 */
package com.talmevia.achievements;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.book.HudPrefs;
import com.talmevia.achievements.data.PendingReward;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.talmevia.achievements.StartJobsTest.text;
import static org.junit.jupiter.api.Assertions.*;

/** The book's tabs, the book item and the HUD. */
class BookJobsTest {
    /**
     * JUnit supplies a new directory for each test, and the Console keeps its configs, player
     * files and stats there, so no saved state carries over between tests.
     */
    @TempDir Path dir;

    /**
     * Adds the book's key prefix, so book("cat.combat") looks up achievements.book.cat.combat; any
     * args go to the formatter.
     */
    static String book(String key, Object... args) {
        return text("achievements.book." + key, args);
    }

    static String name(String id) {
        return text("achievements.name." + id);
    }

    /**
     * Counts occurrences by splitting. The limit -1 keeps trailing empty pieces, so the piece
     * count minus one is right even when the text ends with the part: "a#Xb#X" splits into
     * ["a","b",""], which gives 2. Quoting makes characters such as [ and ] match literally rather
     * than as regex syntax.
     */
    static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The text between two markers of a `show` output. */
    static String part(String s, String from, String to) {
        // Returns "" when from is missing. Otherwise the slice runs from from up to the first to
        // found after it, so to must follow from or substring throws.
        int i = s.indexOf(from);
        return i < 0 ? "" : s.substring(i, s.indexOf(to, i));
    }

    static void has(String out, String... lines) {
        // Each expected line is checked on its own, and a failure message shows the missing line
        // followed by the whole output.
        for (String l : lines) assertTrue(out.contains(l), l + " in\n" + out);
    }

    static ItemContainer inventory(Console c) {
        // The container that the reward test clears slot by slot and later scans for iron bars.
        return c.server.getPlayer("Alice").getInventory().getCombinedHotbarFirst();
    }

    @Test
    void overviewShowsTilesCategoriesNearAndRecent() throws Exception {
        try (Console c = new Console(dir)) {
            // Granting miner_1 before the book opens gives a known starting state: one achievement
            // unlocked, worth 10 points as the recent list shows below.
            c.run("join Alice", "console ksachievementadmin grant Alice miner_1");
            // All three aliases must open the same page with the same tile values.
            for (String cmd : List.of("ksachievements", "achievement", "ac")) {
                has(c.run("cmd Alice " + cmd, "show Alice"), "page AchievementBookPage", "#Tile0Value = 1 / ", "#Tile1Value = 10");
            }
            String out = c.run("show Alice");
            // A "[hidden]" marker next to #OvMode would mean the overview section is not shown.
            assertFalse(out.contains("#OvMode [hidden]"));
            // Each category row prints its name and then its count on the next indented line:
            // progression reads 1 / 10 after the grant and combat reads 0 / 7.
            has(out, "#CrName = " + book("cat.progression") + "\n          #CrCount = 1 / 10",
                    "#CrName = " + book("cat.combat") + "\n          #CrCount = 0 / 7");
            // The near section, sliced between its heading and the recent heading, lists
            // jack_of_all_trades at 1 of 3.
            has(part(out, "#OvNearHead", "#OvRecentHead"), "#MrName = " + name("jack_of_all_trades"), "#MrCount = 1 / 3");
            has(part(out, "#OvRecentHead", "#CatMode"), "#MrName = " + name("miner_1"), "#MrPts = " + book("points_short", 10));
            // Clicking the first near entry switches to that achievement's category and opens its
            // detail.
            has(c.run("click Alice \"#OvNearList[0] #MrBtn\"", "show Alice"),
                    "#CatHead = " + book("cat.progression"), "#DName = " + name("jack_of_all_trades"));
        }
    }

    @Test
    void categoryListDetailTrackingAndSettings() throws Exception {
        try (Console c = new Console(dir)) {
            // first_craft is granted so the Done and Open filters later split the eight rows into
            // 1 and 7.
            c.run("join Alice", "console ksachievementadmin grant Alice first_craft", "cmd Alice ac");
            String out = c.run("click Alice #NavCat0", "show Alice");
            assertEquals(8, count(out, "#RowName = "));
            has(out, "#DName = " + name("miner_1"), "#DProgCount = 0 / 10", "#DStLine = " + book("detail.stage_line", 0, 3),
                    "#DSt2Title = " + text("achievements.title.master_miner"), "#DRewardNote = " + book("detail.reward_for_stage", "I"),
                    "#RwQty = 3", "#DRare = " + book("detail.rarity_stage", book("percent", "0.0"), "I"));
            // Tracking sets the status line, the list note (1, 3), a pin on the row and the button
            // label.
            has(c.run("click Alice #DTrackBtn", "show Alice"), "#StatusLabel = " + book("status.tracked", name("miner_1")),
                    "#ListNote = " + book("list.note", 1, 3), "#RowPin = " + book("row.tracked"), "#DTrackBtn = " + book("track.tracked"));
            // Index 7 is the last of the eight rows, 0-based. It shows a requirement line of 1 of
            // 3, and first_blood is one of the requirements.
            has(c.run("click Alice \"#RowList[7] #RowBtn\"", "show Alice"), "#DName = " + name("jack_of_all_trades"),
                    "#DReqLine = " + book("detail.req_line", 1, 3), "#RqName = " + name("first_blood"),
                    "#DTitleName = " + text("achievements.title.jack_of_all_trades"));

            out = c.run("click Alice #PillDone", "show Alice");
            assertEquals(1, count(out, "#RowName = "));
            has(out, "#RowName = " + name("first_craft"));
            assertEquals(7, count(c.run("click Alice #PillOpen", "show Alice"), "#RowName = "));
            // Returning to All before sorting restores all eight rows. Name order places builder
            // ahead of digger.
            out = c.run("click Alice #PillAll", "click Alice #SortBtn", "show Alice");
            has(out, "#SortLabel = " + book("list.sort_name"));
            assertEquals(8, count(out, "#RowName = "));
            assertTrue(out.indexOf("#RowName = " + name("builder")) < out.indexOf("#RowName = " + name("digger")), out);
            // The search is typed with All still selected, and "gold" leaves gold_digger as the
            // only row.
            out = c.run("type Alice #SearchInput gold", "show Alice");
            assertEquals(1, count(out, "#RowName = "));
            has(out, "#RowName = " + name("gold_digger"));

            // After saving, the stored prefs hold one tracked card and progress off, matching the
            // MST1 and MSM1 options that were clicked.
            out = c.run("click Alice #SettingsBtn", "click Alice #MST1", "click Alice #MSM1", "click Alice #MSSaveBtn", "show Alice");
            has(out, "#MSSavedLabel = " + book("set.saved"), "#MST1On [hidden]", "#MSM2On [hidden]", "#MSM3On [hidden]");
            HudPrefs p = AchievementPlugin.getInstance().getBookService().hudPrefs(Console.uuid("Alice"));
            assertEquals(1, p.maxTracked());
            assertFalse(p.showProgress());
            // Defaults only reset the draft in the modal: the saved label hides and the toggles
            // return to their default positions.
            out = c.run("click Alice #MSDefaultBtn", "show Alice");
            has(out, "#MSSaved [hidden]", "#MST1Off [hidden]", "#MSM1On [hidden]");
            assertFalse(out.contains("#MSM3On [hidden]"));
            // Closing without saving drops the default draft, and the wait gives the HUD time to
            // refresh before it is checked.
            c.run("click Alice #ModalCloseBtn", "close Alice", "wait 2");
            assertEquals(1, AchievementPlugin.getInstance().getBookService().hudPrefs(Console.uuid("Alice")).maxTracked(), "default is a draft");
            // With one tracked slot and progress hidden, the HUD card shows miner_1 by name only.
            has(c.run("show Alice"), "#ACC0Name = " + name("miner_1"), "#ACC0Prog [hidden]");

            // Clicking track on an achievement that is already tracked untracks it.
            out = c.run("cmd Alice ac", "click Alice #NavCat0", "click Alice #DTrackBtn", "show Alice");
            has(out, "#StatusLabel = " + book("status.untracked", name("miner_1")), "#DTrackBtn = " + book("track.track"));
            // With nothing tracked, the whole HUD container is hidden.
            has(c.run("close Alice", "wait 2", "show Alice"), "#ACHud [hidden]");
        }
    }

    @Test
    void titlesTabFilterPickAndClear() throws Exception {
        try (Console c = new Console(dir)) {
            String warrior = text("achievements.title.warrior");
            // Granting first_blood unlocks the warrior title, and both title commands open the
            // titles tab.
            c.run("join Alice", "console ksachievementadmin grant Alice first_blood", "cmd Alice kstitles");
            String out = c.run("cmd Alice title", "show Alice");
            assertFalse(out.contains("#TiMode [hidden]"));
            // The default filter also lists a fourth card, while the Unlocked pill leaves only
            // warrior and hides the second card.
            has(out, "#TiActName = " + book("titles.none"), "#TC0Name = " + warrior, "#TC0PickLabel = " + book("titles.pick"), "#TC3Name = ");
            out = c.run("click Alice #TPillUnlocked", "show Alice");
            has(out, "#TC0Name = " + warrior, "#TC1 [hidden]");

            // Picking a title updates the active panel and the nameplate preview, and it marks the
            // card with the active chip.
            out = c.run("click Alice #TC0Pick", "show Alice");
            has(out, "#StatusLabel = " + book("status.title_set", warrior), "#TiActName = " + warrior, "#TiPlateTitle = " + warrior,
                    "#TC0ChipLabel = " + book("titles.active_chip"));
            has(c.run("say Alice hello"), "[" + warrior + "] Alice: hello");
            // The nameplate component on the player's entity must also carry the title.
            Ref<EntityStore> ref = c.server.getPlayer("Alice").getReference();
            assertTrue(ref.getStore().getComponent(ref, Nameplate.getComponentType()).getText().contains(warrior));

            // Clearing removes the chat prefix and restores the nameplate to the bare name.
            has(c.run("click Alice #TiClearBtn", "show Alice"), "#StatusLabel = " + book("status.title_cleared"), "#TiActName = " + book("titles.none"));
            assertFalse(c.run("say Alice bye").contains(warrior));
            assertEquals("Alice", ref.getStore().getComponent(ref, Nameplate.getComponentType()).getText());
        }
    }

    @Test
    void rewardsCollectOpenLootbagCollectAllAndHistory() throws Exception {
        try (Console c = new Console(dir)) {
            // The three grants queue pending rewards. The first entry turns out to be the loot
            // bag, found below by isLootbag.
            c.run("join Alice", "give Alice Rock_Stone 4500", "console ksachievementadmin grant Alice miner_1",
                    "console ksachievementadmin grant Alice iron_clad", "console ksachievementadmin grant Alice miner_2");
            String out = c.run("cmd Alice ksrewards", "click Alice \"#RwPendList[0] #PrBtn\"", "show Alice");
            PendingReward bag = c.data("Alice").getPendingRewards().stream().filter(PendingReward::isLootbag).findFirst().orElseThrow();
            String n = String.valueOf(bag.getLootTotal());
            // Both placeholders are filled with the bag's total, and the button turns into collect
            // rest, so the bag stays pending after it is opened.
            has(out, "#StatusLabel = " + text("achievements.rewards.lootbag_full").replace("{left}", n).replace("{items}", n),
                    "#PrBtn = " + book("rewards.collect_rest"));
            assertTrue(bag.isOpened());
            // Records the rolled item ids and amounts so a second opening can be compared against
            // them.
            String rolled = bag.getResolvedItems().stream().map(i -> i.getItemId() + i.getAmount()).toList().toString();
            String cells = part(out, "#RwPendList", "#RwHistHead");
            // Reopening through another alias after closing must show the same cells and leave the
            // resolved items unchanged, so the contents are rolled only once.
            out = c.run("close Alice", "cmd Alice reward", "click Alice \"#RwPendList[0] #PrBtn\"", "show Alice");
            assertEquals(cells, part(out, "#RwPendList", "#RwHistHead"), "frozen contents");
            assertEquals(rolled, bag.getResolvedItems().stream().map(i -> i.getItemId() + i.getAmount()).toList().toString());

            // Empties every slot, so the iron bars counted later can only come from rewards
            // collected after this point.
            for (short i = 0; i < inventory(c).getCapacity(); i++) inventory(c).setItemStackForSlot(i, null);
            // Index 2 is miner_1's entry. Collecting it reports one collected reward and adds
            // miner_1 to the history.
            has(c.run("click Alice \"#RwPendList[2] #PrBtn\"", "show Alice"), "#StatusLabel = " + text("achievements.rewards.collected").replace("{count}", "1"), "#HsName = " + name("miner_1"));
            has(c.run("click Alice \"#RwPendList[0] #PrBtn\"", "show Alice"), "#HsName = " + name("miner_2"));
            // Collect all takes whatever remains: the pending list empties and the history holds
            // all three achievements.
            out = c.run("cmd Alice rw", "click Alice #RwAllBtn", "show Alice");
            has(out, "#RwPendEmpty = " + book("rewards.empty"), "#HsName = " + name("iron_clad"));
            assertEquals(3, count(part(out, "#RwHistList", "#RwNote"), "#HsName = "));
            assertEquals(0, c.data("Alice").getPendingRewardCount());
            int[] bars = {0};
            inventory(c).forEach((s, st) -> bars[0] += "Ingredient_Bar_Iron".equals(st.getItemId()) ? st.getQuantity() : 0);
            // Adds up every iron bar stack after all rewards are collected and expects 3 + 5 + 5 =
            // 13.
            assertEquals(3 + 5 + 5, bars[0]);

            // Bob joins so the broadcast from veteran's command reward shows up in the output.
            c.run("join Bob", "console ksachievementadmin grant Alice veteran", "cmd Alice rw");
            has(c.run("click Alice \"#RwPendList[0] #PrBtn\""), "[Bob] Alice is a veteran now!");
            // The reward's command is swapped for an unknown one, and revoking then granting again
            // queues the reward once more.
            AchievementPlugin.getInstance().getAchievementConfig().getAchievement("veteran").getRewards().get(0).setCommand("nosuch");
            c.run("console ksachievementadmin revoke Alice veteran", "console ksachievementadmin grant Alice veteran",
                    "cmd Alice rw", "click Alice \"#RwPendList[0] #PrBtn\"");
            assertEquals(1, c.data("Alice").getPendingRewardCount(), "an unknown command stays pending");
        }
    }

    @Test
    void bookItemOpensBookUnlessRefused() throws Exception {
        try (Console c = new Console(dir)) {
            // Using the held book item opens the book on the overview with nothing unlocked yet.
            String out = c.run("join Alice", "give Alice AchievementBook 1", "use Alice", "show Alice");
            has(out, "page AchievementBookPage", "#OvMode\n    #Tile0Head", "#Tile0Value = 0 / ");
            // Without the use permission, Bob gets the no-permission message and no page line is
            // printed.
            out = c.run("join Bob", "perm Bob ks.achievements.user.use false", "hold Bob AchievementBook", "use Bob", "show Bob");
            has(out, "[Bob] " + text("cmd.error.no_permission"));
            assertFalse(out.contains("page "), out);
        }
    }

    @Test
    void hudCardsToastPendingHintAndMap() throws Exception {
        try (Console c = new Console(dir)) {
            c.run("join Alice", "cmd Alice ac", "click Alice #NavCat0", "click Alice #DTrackBtn", "close Alice");
            // Ten breaks complete miner_1 at 10 of 10. The HUD then shows the next stage, miner_2,
            // at 10 / 100 and toasts miner_1.
            for (int i = 0; i < 10; i++) c.run("break Alice Rock_Stone");
            String out = c.run("wait 2", "show Alice");
            has(out, "#ACC0Name = " + name("miner_2"), "#ACC0Count = 10 / 100", "#ACToastHead = " + text("achievements.tracker.toast_head"),
                    "#ACToastName = " + name("miner_1"));
            // Opening the map hides the HUD.
            has(c.run("map Alice open", "wait 2", "show Alice"), "#ACHud [hidden]");
            // After a leave and rejoin, the HUD shows the one-card hint and still tracks miner_2,
            // so tracking survives reconnecting.
            has(c.run("map Alice close", "leave Alice", "join Alice", "wait 2", "show Alice"), "#ACHintText = " + text("achievements.tracker.hint_one"),
                    "#ACC0Name = " + name("miner_2"));
        }
    }
}

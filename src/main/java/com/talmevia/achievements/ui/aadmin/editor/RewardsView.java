package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.ItemPick;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.aadmin.editor.model.OptionPage;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.aadmin.editor.model.RewardEdits;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickState;
import com.talmevia.achievements.ui.book.Items;
import com.kyuubisoft.core.lootbag.LootbagDefinition;
import com.kyuubisoft.core.lootbag.LootbagService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The Rewards card of the achievement editor: one row per reward, the buttons
 * that add a reward of each type, and a summary line.
 *
 * An item reward is chosen through the client's item picker; a loot bag is read
 * from {@link LootbagService}, and its row shows what the bag contains.
 */
final class RewardsView {

    static final String ROW = "Pages/AchievementAdmin/AaEditorRwRow.ui";

    /** How many fixed content cells a loot bag row shows. */
    private static final int MAX_FIX = 4;
    /** How many pool cells a loot bag row shows at most. */
    private static final int MAX_POOL = 5;
    /** Width of one contents cell. */
    private static final int CELL = 34;
    /** Room taken by the fixed contents cells. */
    private static final int FIX_WIDTH = 136;
    /** The "+n" chip's width, reserved before the pool sizes its cells. */
    private static final int MORE_WIDTH = 28;
    /** Full width of a row's content. */
    private static final int COLUMN = 522;
    /** Widest the name line may grow. */
    private static final int NAME_MAX = 200;

    private RewardsView() { }

    /** Width left for the field column once the amount, pick and delete cells are paid for. */
    static int column(boolean amount, boolean pick, boolean locked) {
        // Worked widths: amount and pick, unlocked, gives 522 - 84 - 8 - 92 - 26 = 312. The same
        // row locked gives 274. A row with neither gives 496. The 8 is the gap that only stands
        // when both amount and pick cells are shown.
        return COLUMN - (amount ? 84 : 0) - (amount && pick ? 8 : 0) - (pick ? 92 : 0) - (locked ? 64 : 26);
    }

    /** How many pool cells fit in the given room, keeping space for the "+n" chip. */
    static int poolCells(int count, int room) {
        return Pack.cells(count, MAX_POOL, CELL, room, MORE_WIDTH);
    }

    private static int capWidth(String text) {
        return EdUi.capWidth(text);
    }

    // =========================================================================
    //  Render.
    // =========================================================================

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        AchievementDefinition def = e.def;
        List<Reward> rewards = RewardEdits.list(def);

        EdUi.section(ui, "#RwSec", e.t("aadmin.editor.rw.sec"));
        ui.set("#RwCount.Text", String.valueOf(rewards.size()));
        String diff = EdUi.difficultyKey(def.getDifficulty());
        ui.set("#RwPts.Text", e.t("aadmin.editor.rw.points", e.d.points(diff)));

        List<String> sig = new ArrayList<>();
        for (Reward r : rewards) sig.add(r.getType() + "|" + ("lootbag".equals(r.getType()) ? r.getLootbagId() : ""));
        // The signature holds each reward's type, plus the bag id for loot bags, so rows are
        // rebuilt only when the count, order, type or bag changes. Editing an amount, skill or
        // command leaves the rows in place, so text being typed is not replaced.
        if (e.st.rebuild("#RwList", String.join(",", sig))) {
            ui.clear("#RwList");
            for (int i = 0; i < rewards.size(); i++) ui.append("#RwList", ROW);
            // Freshly appended rows are empty, so a rebuild forces every field value to be written
            // in this pass.
            push = true;
        }

        int total = 0;
        for (int i = 0; i < rewards.size(); i++) total += row(ui, ev, e, i, rewards.get(i), push);
        AaUi.height(ui, "#RwList", total);
        ui.set("#RwEmpty.Visible", rewards.isEmpty());
        ui.set("#RwEmpty.Text", e.t("aadmin.editor.rw.empty"));

        EdUi.section(ui, "#RwAddSec", e.t("aadmin.editor.rw.add"));
        RewardEdits.Type[] types = RewardEdits.Type.values();
        // Ten rewards is the cap. When full, the add buttons are dimmed and get no click binding.
        boolean full = rewards.size() >= RewardEdits.MAX;
        boolean mmo = e.d.lookup().modAvailable("mmo");
        for (int k = 0; k < types.length; k++) {
            var t = types[k];
            String label = e.t(t.labelKey());
            // The MMO XP type is flagged when its mod is not loaded.
            if (t == RewardEdits.Type.MMO_XP && !mmo) {
                label = e.t("aadmin.editor.rw.type_missing_mod", label);
            }
            ui.set("#RaT" + k + "Label.Text", label);
            ui.set("#RaT" + k + "Label.Style.TextColor", full ? "#5f6470ff" : "#938f86ff");
            if (!full) EdUi.click(ev, "#RaT" + k, "rw:add:" + t.key());
        }
        ui.set("#RwFullRow.Visible", full);
        ui.set("#RwFull.Text", e.t("aadmin.editor.rw.full", RewardEdits.MAX));

        boolean console = e.c.mayConsole();
        // The lock note always shows. Only its text depends on console permission.
        ui.set("#RwLockRow.Visible", true);
        ui.set("#RwLockNote.Text", e.t(console ? "aadmin.editor.rw.console_note" : "aadmin.editor.rw.lock_note"));

        ui.set("#RwSumSec.Text", e.t("aadmin.editor.rw.sum_sec"));
        ui.set("#RwSum.TextSpans", summary(e, rewards, e.d.points(diff)));
        ui.set("#RwHow.Text", e.t("aadmin.editor.rw.how"));
    }

    /**
     * One reward row: icon, type, name, state, the fields its type needs and the
     * remove control.  Returns the row's height so the caller can size the list.
     */
    private static int row(UICommandBuilder ui, UIEventBuilder ev, Ed e, int i, Reward r, boolean push) {
        String s = "#RwList[" + i + "]";
        String field = "reward:" + i;
        RewardEdits.Type t = RewardEdits.Type.of(r.getType());
        boolean console = e.c.mayConsole();
        boolean consoleCmd = RewardEdits.isConsoleCommand(r);
        // A row is locked only when it runs a console command and this admin may not run console
        // commands.
        boolean locked = consoleCmd && !console;

        // Base height of a row; the type-specific parts add to it below.
        int h = 76;

        // The icon: the reward's item when there is one, otherwise a sprite for
        // its kind.  The rarity ring stands in either case.
        String icon = slotIcon(r);
        ui.set(s + " #RrIcon.Visible", icon != null);
        if (icon != null) ui.set(s + " #RrIcon.ItemId", icon);
        String sprite = icon != null ? null
                : t == RewardEdits.Type.LOOTBAG ? "bag.png" : "special.png";
        ui.set(s + " #RrSprite.Visible", sprite != null);
        if (sprite != null) AaUi.texture(ui, s + " #RrSprite", "Achievements/" + sprite);
        EdUi.ring(ui, s + " #RrRar", ring(r));

        // The field column's width is decided before the name, which is
        // measured against what remains of it.
        boolean amt = t != null && t.hasAmount();
        // An item row gets a pick button only when the client has an item picker. Loot bags always
        // have the editor's own picker.
        boolean pick = (t == RewardEdits.Type.ITEM && e.c.hasItemPicker()) || t == RewardEdits.Type.LOOTBAG;
        int column = column(amt, pick, locked);

        // Identity: the type chip, a state chip where the row is an exception,
        // and the name, which takes what the chips leave.
        String typeText = t != null ? e.t(t.labelKey()) : String.valueOf(r.getType());
        EdUi.chip(ui, s + " #RrType", typeText, "#938f86ff", "#2a3240ff", 17, 2);
        String[] chip = stateChip(e, r, t);
        EdUi.chip(ui, s + " #RrChip", chip[0], chip[1], chip[2], 17, 2);
        // The name gets what the column leaves after both chips and a gap of 4, never more than
        // 200 and never below 0.
        int nameW = Math.max(0, Math.min(NAME_MAX,
                column - EdUi.chipSpace(typeText) - 4 - EdUi.chipSpace(chip[0])));
        boolean missing = RewardEdits.missing(r) != null;
        // TextSpans are not clipped by the .ui width, so the name is fitted to
        // the room the column has left.
        ui.set(s + " #RrName.TextSpans", name(e, r, t, nameW));
        ui.set(s + " #RrName.Style.TextColor", (missing || t == null) ? "#e0a23cff" : "#eef0f4ff");
        AaUi.width(ui, s + " #RrName", nameW);
        String issue = e.issueText(field);
        Severity sev = e.worst(field);
        // A validation issue replaces the grey note and takes its severity colour.
        ui.set(s + " #RrNote.Text", issue != null ? issue : note(e, r, t));
        ui.set(s + " #RrNote.Style.TextColor", issue != null ? EdUi.color(sev) : "#5f6470ff");

        // Focus and error colour on the row's line.
        AaUi.color(ui, s + " #RrLine",
                e.focused(field) ? "#c9a45cff" : sev == Severity.ERROR ? "#9a3346ff" : "#1a212dff");

        // Loot bag contents straight from its definition: the fixed items
        // first, then the pool in the room that remains.
        Contents lb = t == RewardEdits.Type.LOOTBAG ? contents(r.getLootbagId()) : null;
        ui.set(s + " #RrLb.Visible", lb != null);
        if (lb != null) {
            String fixCap = e.t("aadmin.editor.rw.lb_fix");
            // The pool caption never shows a pick count below 1.
            String poolCap = e.t("aadmin.editor.rw.lb_pool", Math.max(1, lb.pick()));
            EdUi.cap(ui, s + " #RrLbFixLabel", fixCap);
            ui.set(s + " #RrLbPoolLabel.Visible", !lb.pool().isEmpty());
            EdUi.cap(ui, s + " #RrLbPoolLabel", poolCap);
            cells(ui, s + " #RrLbFix", lb.fixed(), MAX_FIX);
            // The pool gets what the field column has left after both captions and the 136
            // reserved for the fixed cells.
            int poolRoom = column - capWidth(fixCap)
                    - FIX_WIDTH - capWidth(poolCap);
            int poolCells = poolCells(lb.pool().size(), poolRoom);
            cells(ui, s + " #RrLbPool", lb.pool(), poolCells);
            // The pool box is sized to the cells actually shown: 3 cells make it 102 wide.
            AaUi.size(ui, s + " #RrLbPool", poolCells * CELL, 30);
            // Pool entries that did not fit are counted on the "+n" chip.
            int more = lb.pool().size() - poolCells;
            ui.set(s + " #RrLbMore.Visible", more > 0);
            if (more > 0) ui.set(s + " #RrLbMore.Text", "+" + more);
            // A loot bag row grows by one cell height (34) for its contents strip.
            h += CELL;
        }

        // An MMO XP reward needs a skill: offered as pills when skill names are
        // known, as a typed field otherwise.
        boolean skill = t == RewardEdits.Type.MMO_XP;
        h += skills(ui, ev, e, s, i, r, skill, push, locked, column);

        // A command reward: its command line and who runs it.
        boolean cmd = t == RewardEdits.Type.COMMAND;
        ui.set(s + " #RrCmd.Visible", cmd);
        ui.set(s + " #RrExec.Visible", cmd);
        ui.set(s + " #RrExecNote.Visible", cmd);
        if (cmd) {
            ui.set(s + " #RrCmdBox.Visible", !locked);
            ui.set(s + " #RrCmdLocked.Visible", locked);
            // A locked command is shown read-only, cut to 60 characters, and a null command shows
            // as a bare "/".
            if (locked) ui.set(s + " #RrCmdLocked.Text",
                    "/" + AaUi.ellipsis(r.getCommand() == null ? "" : r.getCommand(), 60));
            else {
                ui.set(s + " #RrCmdField.PlaceholderText", e.t("aadmin.editor.rw.cmd_ph"));
                // The value is written only on push, so a refresh does not overwrite text the
                // admin is typing.
                if (push) ui.set(s + " #RrCmdField.Value", r.getCommand() == null ? "" : r.getCommand());
                EdUi.input(ev, s + " #RrCmdField", "rw.cmd:" + i);
                EdUi.fieldBox(ui, s + " #RrCmdBox", e.worst(field + ":command"),
                        e.focused(field + ":command"));
            }
            EdUi.cap(ui, s + " #RrExecLabel", e.t("aadmin.editor.rw.exec"));
            EdUi.pill(ui, s + " #RrExec0", e.t("aadmin.editor.rw.exec_player"),
                    !consoleCmd, 80, 24);
            String conLabel = e.t(console ? "aadmin.editor.rw.exec_console"
                    : "aadmin.editor.rw.exec_console_locked");
            EdUi.pill(ui, s + " #RrExec1", conLabel, consoleCmd, 94, 24);
            // The player pill is clickable on any unlocked row. The console pill is clickable only
            // for admins with console permission.
            if (!locked) {
                EdUi.click(ev, s + " #RrExec0 #P", "rw:exec:" + i + ":player");
                if (console) EdUi.click(ev, s + " #RrExec1 #P", "rw:exec:" + i + ":console");
            }
            ui.set(s + " #RrExecNote.Text", e.t(locked ? "aadmin.editor.rw.exec_locked"
                    : consoleCmd ? "aadmin.editor.rw.exec_console_note"
                    : console ? "aadmin.editor.rw.exec_player_note" : "aadmin.editor.rw.exec_player_nocon"));
            ui.set(s + " #RrExecNote.Style.TextColor",
                    locked ? "#f18da0ff" : consoleCmd ? "#e0a23cff" : "#5f6470ff");
            h += 90;
        }

        ui.set(s + " #RrAmtCol.Visible", amt);
        if (amt) {
            // Like the other fields, the value is only written on push.
            if (push) ui.set(s + " #RrAmt.Value", String.valueOf(r.getAmount()));
            EdUi.input(ev, s + " #RrAmt", "rw.amt:" + i);
            EdUi.fieldBox(ui, s + " #RrAmtBox", e.worst(field + ":amount"),
                    e.focused(field + ":amount"));
            ui.set(s + " #RrAmtCap.Text", e.t(t == RewardEdits.Type.MMO_XP
                    ? "aadmin.editor.rw.amt_xp" : "aadmin.editor.rw.amt"));
        }

        // Choose / change button for item and loot bag rewards.
        ui.set(s + " #RrPick.Visible", pick);
        ui.set(s + " #RrPickGap.Visible", pick && amt);
        if (pick) {
            String value = t == RewardEdits.Type.ITEM ? r.getItemId() : r.getLootbagId();
            // The button reads "choose" while nothing is set and "change" once a value exists.
            ui.set(s + " #RrPick.Text", e.t(value == null
                    ? "aadmin.editor.choose" : "aadmin.editor.change"));
            EdUi.click(ev, s + " #RrPick", "rw:pick:" + i);
        }

        // A console command reward is locked for admins who may not run console
        // commands: it cannot be removed from here.
        ui.set(s + " #RrDel.Visible", !locked);
        ui.set(s + " #RrDelLock.Visible", locked);
        ui.set(s + " #RrDelLockLabel.Text", e.t("aadmin.editor.rw.locked"));
        if (!locked) EdUi.click(ev, s + " #RrDel", "rw:del:" + i);

        AaUi.height(ui, s, h);
        return h;
    }

    /**
     * The skill column of an MMO XP row: a typed field when no skill names are
     * known, a paged pill grid when they are.  "all" is offered first, and a
     * current skill that is not among the known names is kept as an option.
     *
     * Returns the height it adds to the row.
     */
    private static int skills(UICommandBuilder ui, UIEventBuilder ev, Ed e, String s, int i,
                              Reward r, boolean show, boolean push, boolean locked, int column) {
        List<String> names = show ? new ArrayList<>(e.d.lookup().skillNames()) : List.of();
        boolean pills = show && !names.isEmpty();
        ui.set(s + " #RrSkill.Visible", show && !pills);
        int extra = 0;
        if (show && !pills) {
            ui.set(s + " #RrSkillField.PlaceholderText", e.t("aadmin.editor.rw.skill_ph"));
            if (push) ui.set(s + " #RrSkillField.Value", r.getSkill() == null ? "" : r.getSkill());
            EdUi.input(ev, s + " #RrSkillField", "rw.skill:" + i);
            EdUi.fieldBox(ui, s + " #RrSkillBox", e.worst("reward:" + i + ":skill"),
                    e.focused("reward:" + i + ":skill"));
            extra = 32;
        }
        List<String> options = new ArrayList<>();
        if (pills) {
            options.add("all");
            options.addAll(names);
            String cur = r.getSkill();
            // A current skill that matches no known name, compared ignoring case, is kept as an
            // extra option so the selection stays visible.
            if (cur != null && !cur.isBlank()
                    && options.stream().noneMatch(o -> o.equalsIgnoreCase(cur))) options.add(cur);
        }
        // The grid spans the field column.
        EdUi.Grid grid = new EdUi.Grid(s + " #RrSkRow", s + " #RrSk", 3, 5, column, 50, 24);
        Function<String, String> label = o -> Names.skill(e, o);
        String selected = r.getSkill() == null ? "" : r.getSkill();
        OptionPage.Page page = EdUi.page(grid, options, selected, label,
                e.st.skillPages.getOrDefault(i, 0));
        // The page is written back only for pill rows, storing the page the grid settled on.
        if (pills) e.st.skillPages.put(i, page.page());
        int rows = EdUi.pillGrid(ui, ev, grid, page.items(), label,
                o -> o.equalsIgnoreCase(selected), locked ? null : "rw:skill:" + i + ":");
        EdUi.pager(ui, ev, s + " #RrSk", page, "rw:skpage:" + i);
        // Worked height: 2 pill rows on a paged grid add 2 * 28 + 30 = 86. The typed field adds 32
        // plus any pill rows.
        return extra + rows * 28 + (page.paged() ? 30 : 0);
    }

    // =========================================================================
    //  Loot bag contents.
    // =========================================================================

    /** One square in a slot: an item and how many of it. */
    record Item(String itemId, int amount) { }

    /** What a loot bag definition contains, lifted off it rather than rebuilt. */
    record Contents(String name, String rarity, String icon,
                    List<Item> fixed, List<Item> pool, int pick) { }

    /**
     * The definition behind [lootbagId], split into fixed items and pool, or
     * {@code null} when there is none or it cannot be read.  Every field comes
     * straight from {@link LootbagDefinition}.
     */
    static Contents contents(String lootbagId) {
        // A null or blank id has no definition to read.
        if (lootbagId == null || lootbagId.isBlank()) return null;
        try {
            LootbagDefinition def = LootbagService.getDefinition(lootbagId);
            if (def == null) return null;
            List<Item> fixed = new ArrayList<>();
            // Items and guaranteed items both count as fixed contents, in that order, and missing
            // lists add nothing.
            if (def.getItems() != null)
                for (var it : def.getItems()) fixed.add(new Item(it.getItemId(), it.getAmount()));
            if (def.getGuaranteedItems() != null)
                for (var it : def.getGuaranteedItems())
                    fixed.add(new Item(it.getItemId(), it.getAmount()));
            List<Item> pool = new ArrayList<>();
            if (def.getPool() != null)
                for (var it : def.getPool()) pool.add(new Item(it.getItemId(), it.getAmount()));
            // A null rarity throws here and is caught below, so such a bag reads as unknown. The
            // lower-case form, independent of locale, is used as a key for the rarity text and
            // colour.
            return new Contents(def.getName(), def.getRarity().toLowerCase(Locale.ROOT),
                    def.getIcon(), fixed, pool, def.getPickCount());
        } catch (RuntimeException | LinkageError ex) {
            // A loot bag service that fails to link reads as unknown too.
            return null;
        }
    }

    /** Fills one grid with up to [max] cells of the given items. */
    static void cells(UICommandBuilder ui, String host, List<Item> items, int max) {
        // The host is cleared first, so repeated renders do not stack cells.
        ui.clear(host);
        int n = Math.min(max, items.size());
        for (int k = 0; k < n; k++) ui.append(host, "Pages/AchievementAdmin/AaEditorLbCell.ui");
        for (int k = 0; k < n; k++) {
            Item it = items.get(k);
            String c = host + "[" + k + "]";
            String icon = Items.valid(it.itemId());
            ui.set(c + " #LcIcon.Visible", icon != null);
            if (icon != null) ui.set(c + " #LcIcon.ItemId", icon);
            ui.set(c + " #LcSprite.Visible", icon == null);
            // The quantity shows only above one.
            ui.set(c + " #LcQty.Text", it.amount() > 1 ? String.valueOf(it.amount()) : "");
        }
    }

    /** The item icon behind a reward's slot, where there is one. */
    static String slotIcon(Reward r) {
        RewardEdits.Type t = RewardEdits.Type.of(r.getType());
        if (t == RewardEdits.Type.ITEM) return Items.valid(r.getItemId());
        if (t == RewardEdits.Type.LOOTBAG) {
            Contents c = contents(r.getLootbagId());
            return c != null ? Items.valid(c.icon()) : null;
        }
        return null;
    }

    /** The rarity drawn as a reward's ring: the item's, or the loot bag's. */
    private static String ring(Reward r) {
        RewardEdits.Type t = RewardEdits.Type.of(r.getType());
        if (t == RewardEdits.Type.ITEM) return Items.rarity(r.getItemId());
        if (t == RewardEdits.Type.LOOTBAG) {
            Contents c = contents(r.getLootbagId());
            return c != null ? c.rarity() : null;
        }
        return null;
    }

    // =========================================================================
    //  Name, note, summary.
    // =========================================================================

    /**
     * A reward's name, or its placeholder: an item that has not been chosen, a
     * bag that is gone, or an XP grant with no skill behind it.  Text names are
     * fitted to [width].
     */
    private static Message name(Ed e, Reward r, RewardEdits.Type t, int width) {
        // A chosen item is named by its item message, which is not fitted to the width. Every
        // other name is plain text fitted to [width].
        if (t == RewardEdits.Type.ITEM && r.getItemId() != null) return Ed.itemName(r.getItemId());
        return Message.raw(Pack.fit(plainName(e, r, t), width, RewardsView::nameWidth));
    }

    /** The unfitted text each branch of {@link #name} names a reward by. */
    private static String plainName(Ed e, Reward r, RewardEdits.Type t) {
        if (t == null) return e.t("aadmin.editor.rw.unknown_type", String.valueOf(r.getType()));
        return switch (t) {
            case ITEM -> e.t("aadmin.editor.rw.pick_item");
            // A bag id that no longer exists is shown by its id with a missing-bag text.
            case LOOTBAG -> r.getLootbagId() == null ? e.t("aadmin.editor.rw.pick_lootbag")
                    : !e.d.lookup().lootbagExists(r.getLootbagId())
                    ? e.t("aadmin.editor.rw.lootbag_missing", r.getLootbagId())
                    : Names.lootbag(e, r.getLootbagId());
            case MMO_XP -> r.getSkill() == null ? e.t("aadmin.editor.rw.pick_skill")
                    : e.t("aadmin.editor.rw.xp_name", EdUi.n(r.getAmount(), e.lang), Names.skill(e, r.getSkill()));
            case COMMAND -> r.getCommand() == null ? e.t("aadmin.editor.rw.cmd_empty")
                    : "/" + AaUi.ellipsis(r.getCommand(), 30);
        };
    }

    /** Measured width of the name line's text, plus padding. */
    private static int nameWidth(String text) {
        // Text is measured at 13.0 with 12 of padding added.
        return Pack.textWidth(text, 13.0) + 12;
    }

    /** A faint state chip where the row is an exception worth a glance. */
    private static String[] stateChip(Ed e, Reward r, RewardEdits.Type t) {
        // Chips are checked in order: a missing or existing bag, an unknown item, a missing MMO
        // mod, then a console command. The first match wins.
        if (t == RewardEdits.Type.LOOTBAG && r.getLootbagId() != null) {
            if (!e.d.lookup().lootbagExists(r.getLootbagId()))
                return new String[] {e.t("aadmin.editor.rw.chip_missing"), "#f18da0ff", "#9a3346ff"};
            Contents c = contents(r.getLootbagId());
            if (c != null)
                return new String[] {e.t("aadmin.editor.rarity." + c.rarity()),
                        EdUi.rarityColor(c.rarity()), "#2a3240ff"};
        }
        if (t == RewardEdits.Type.ITEM && r.getItemId() != null
                && Boolean.FALSE.equals(e.itemExists(r.getItemId())))
            return new String[] {e.t("aadmin.editor.rw.chip_unknown"), "#f18da0ff", "#9a3346ff"};
        if (t == RewardEdits.Type.MMO_XP && !e.d.lookup().modAvailable("mmo"))
            return new String[] {e.t("aadmin.editor.rw.chip_no_mod"), "#e0a23cff", "#5a4420ff"};
        if (RewardEdits.isConsoleCommand(r))
            return new String[] {e.t("aadmin.editor.rw.chip_console"), "#e0a23cff", "#5a4420ff"};
        // An all-null triple is returned when no exception applies to the row.
        return new String[] {null, null, null};
    }

    /** The grey line under a row's name. */
    private static String note(Ed e, Reward r, RewardEdits.Type t) {
        if (t == null) return e.t("aadmin.editor.rw.note_unknown");
        return switch (t) {
            case ITEM -> r.getItemId() == null ? e.t("aadmin.editor.rw.note_item_pick")
                    : e.t("aadmin.editor.rw.note_item", r.getItemId());
            case LOOTBAG -> r.getLootbagId() == null ? e.t("aadmin.editor.rw.note_lootbag_pick")
                    : e.t("aadmin.editor.rw.note_lootbag", r.getLootbagId());
            case MMO_XP -> e.t(e.d.lookup().modAvailable("mmo")
                    ? "aadmin.editor.rw.note_xp" : "aadmin.editor.rw.note_xp_nomod");
            case COMMAND -> e.t("aadmin.editor.rw.note_cmd");
        };
    }

    /**
     * The summary line: every complete reward, then the points, joined by dots.
     * Rewards of unknown type or with something missing are left out.
     */
    private static Message summary(Ed e, List<Reward> rewards, int points) {
        List<Message> parts = new ArrayList<>();
        for (Reward r : rewards) {
            RewardEdits.Type t = RewardEdits.Type.of(r.getType());
            if (t == null || RewardEdits.missing(r) != null) continue;
            switch (t) {
                case ITEM -> parts.add(Message.join(Message.raw(EdUi.n(r.getAmount(), e.lang) + "× "),
                        Ed.itemName(r.getItemId())));
                case LOOTBAG -> parts.add(Message.raw(Names.lootbag(e, r.getLootbagId())));
                case MMO_XP -> parts.add(Message.raw(e.t("aadmin.editor.rw.xp_name",
                        EdUi.n(r.getAmount(), e.lang), Names.skill(e, r.getSkill()))));
                case COMMAND -> parts.add(Message.raw(e.t("aadmin.editor.rw.sum_cmd")));
            }
        }
        // The points always come last, so with no complete rewards the line holds only the points.
        parts.add(Message.raw(e.t("aadmin.editor.rw.sum_points", points)));
        List<Message> joined = new ArrayList<>();
        for (int k = 0; k < parts.size(); k++) {
            if (k > 0) joined.add(Message.raw(" · "));
            joined.add(parts.get(k));
        }
        return Message.join(joined.toArray(new Message[0]));
    }

    // =========================================================================
    //  Button + input wiring.  Returns false for verbs this card does not handle.
    // =========================================================================

    static boolean handle(String verb, String arg, Ed e) {
        AchievementDefinition def = e.def;
        // The split limit of 2 keeps any further colons inside the second part, such as an
        // executor or skill name.
        String[] p = arg == null ? new String[0] : arg.split(":", 2);
        int i = p.length > 0 ? EdUi.parse(p[0]) : -1;
        Reward r = RewardEdits.at(def, i);
        switch (verb) {
            case "add" -> {
                // For "add" the whole argument is the type key, so the index and reward parsed
                // above are not used here.
                RewardEdits.Type t = RewardEdits.Type.of(arg);
                if (t == null) return true;
                // A refused add reports the cap of 10 instead of adding a reward.
                if (!RewardEdits.add(def, t)) {
                    e.c.status(e.t("aadmin.editor.rw.full", RewardEdits.MAX), Tone.WARN);
                    return true;
                }
                e.st.pushFields = true;
                // A new item or loot bag reward opens its picker right away.
                if (t == RewardEdits.Type.ITEM) pick(e, RewardEdits.list(def).size() - 1,
                        RewardEdits.list(def).getLast());
                if (t == RewardEdits.Type.LOOTBAG) pick(e, RewardEdits.list(def).size() - 1,
                        RewardEdits.list(def).getLast());
            }
            case "del" -> {
                if (r == null) return true;
                // This repeats the lock the row draws, so a refused delete still cannot go through
                // when the button is bypassed.
                if (RewardEdits.isConsoleCommand(r) && !e.c.mayConsole()) return denied(e);
                RewardEdits.remove(def, i);
                // Skill pages are keyed by row index, and removing a row shifts the later indices,
                // so all stored pages are dropped.
                e.st.skillPages.clear();
                e.st.pushFields = true;
            }
            case "exec" -> {
                if (r == null || p.length < 2) return true;
                // Any change of executor, to player or to console, needs console permission.
                if (!e.c.mayConsole()) return denied(e);
                RewardEdits.executor(def, i, p[1]);
            }
            case "skill" -> {
                if (r == null || p.length < 2) return true;
                RewardEdits.skill(def, i, p[1]);
            }
            case "skpage" -> {
                if (r == null || p.length < 2) return true;
                // The stored page never drops below 0. Paging changes no reward, so it returns
                // before the draft is marked edited.
                e.st.skillPages.put(i, Math.max(0, e.st.skillPages.getOrDefault(i, 0) + EdUi.step(p[1])));
                return true;
            }
            case "pick" -> {
                if (r != null) pick(e, i, r);
                // Opening a picker edits nothing yet. The item callback marks the draft itself
                // once a choice arrives.
                return true;
            }
            // Verbs this card does not handle are passed on by returning false.
            default -> { return false; }
        }
        e.edited();
        return true;
    }

    /** Tells an admin who may not run console commands that the action was refused. */
    private static boolean denied(Ed e) {
        e.c.status(e.t("aadmin.editor.rw.console_denied"), Tone.BAD);
        return true;
    }

    /** A reward field committed — {@code rw.amt:N}, {@code rw.skill:N}, {@code rw.cmd:N}. */
    static void input(String field, String value, Ed e) {
        int colon = field.indexOf(':');
        // A field name without a colon carries no index and is ignored.
        if (colon < 0) return;
        String what = field.substring(0, colon);
        int i = EdUi.parse(field.substring(colon + 1));
        AchievementDefinition def = e.def;
        Reward r = RewardEdits.at(def, i);
        if (r == null) return;
        switch (what) {
            case "rw.amt" -> {
                int n = RewardEdits.number(value);
                // A negative result from the number parse is ignored and leaves the amount
                // unchanged.
                if (n < 0) return;
                RewardEdits.amount(def, i, n);
            }
            case "rw.skill" -> RewardEdits.skill(def, i, value);
            case "rw.cmd" -> {
                // A console command's text cannot be changed by an admin without console
                // permission, matching the read-only line the row shows.
                if (RewardEdits.isConsoleCommand(r) && !e.c.mayConsole()) return;
                RewardEdits.command(def, i, value);
            }
            default -> { return; }
        }
        e.edited();
    }

    /**
     * Choose what a reward hands out — an item through the client's item picker,
     * a loot bag through the editor's loot bag picker.  Keyed to the reward's
     * position in the list.
     */
    private static void pick(Ed e, int i, Reward r) {
        RewardEdits.Type t = RewardEdits.Type.of(r.getType());
        if (t == RewardEdits.Type.ITEM) {
            // Without an item picker there is nothing to open.
            if (!e.c.hasItemPicker()) return;
            AchDraft d = e.d;
            String achId = e.id;
            EditorState st = e.st;
            ItemPick.Request req = ItemPick.Request.single(
                    e.t("aadmin.editor.rw.item_pick"),
                    e.t("aadmin.editor.rw.item_pick_sub"), r.getItemId());
            // The callback runs after the picker closes. It therefore holds the draft, id and
            // state rather than this editor view.
            e.c.pickItem(req, res -> {
                // The achievement is looked up again by id, and the pick is dropped if the
                // achievement has gone or the pick was not a real choice.
                AchievementDefinition def = d.achievement(achId);
                if (def == null || res == null || res.kind() != ItemPick.Kind.PICKED
                        || res.id() == null) return;
                RewardEdits.item(def, i, res.id());
                d.markEdited();
                // Focus is cleared and fields are pushed so the row shows the new item, and cached
                // lookups are dropped for the changed reward.
                st.focus = null;
                st.pushFields = true;
                st.dropCaches();
            });
        } else if (t == RewardEdits.Type.LOOTBAG) {
            PickState p = new PickState(PickState.Kind.LOOTBAG, PickState.For.REWARD, i, false);
            // The picker opens with the current bag, if any, in focus.
            p.focus = r.getLootbagId();
            e.st.picker = p;
        }
    }
}

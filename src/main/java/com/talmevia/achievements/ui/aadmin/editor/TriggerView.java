/*
 * Builds and updates the trigger section of the achievement editor. render only reads the
 * definition's trigger and falls back to a throwaway manual trigger, writing UI commands for the
 * type card, warning strips, target controls, count field and closing note. handle, input and
 * setType mutate the stored trigger through trigger(), which installs a default when none exists,
 * and most paths finish with e.edited(). The "type" verb opens a picker whose choice comes back
 * through setType. State kept in e.st (typed pattern, option page, picker, pushFields) links the
 * handlers to the next render, which writes input values only when push is true.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.admin.TriggerCatalog;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Trigger;
import com.talmevia.achievements.integration.EndlessLevelingIntegration;
import com.talmevia.achievements.integration.MMOSkillTreeIntegration;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.ItemPick;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.aadmin.editor.model.OptionPage;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.aadmin.editor.model.RewardEdits;
import com.talmevia.achievements.ui.aadmin.editor.model.TargetList;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickState;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/** Trigger section of the achievement editor: type card, warnings, target, count and note. */
final class TriggerView {
    private TriggerView() {}

    /**
     * ROW_WIDTH is the wrap width for the removable target chips; CARD_ROW is the card row width
     * from which chip space is subtracted to give the name its budget.
     */
    private static final int ROW_WIDTH = 590, CARD_ROW = 412;
    /**
     * One grid description shared by EdUi.page and EdUi.pillGrid, so paging and drawing of the
     * option pills use the same layout.
     */
    private static final EdUi.Grid OPTS = new EdUi.Grid("#TgOptRow", "#TgOpt", 2, 6, 610, 56, 26);
    /**
     * Default armor-set options, always offered first and in this order, before sets that other
     * achievements already use.
     */
    private static final List<String> ARMOR = List.of("cloth", "leather", "copper", "bronze", "iron",
            "thorium", "cobalt", "adamantite", "mithril", "onyxium", "prisma");
    /**
     * Icon item per catalog group; a group missing here gives a null lookup, which is still passed
     * through Items.valid.
     */
    private static final Map<String, String> GROUP_ICONS = Map.of(
            "mining", "Tool_Pickaxe_Iron", "combat", "Weapon_Sword_Iron", "items", "Armor_Cloth_Linen_Chest",
            "world", "Tool_Map", "social", "Food_Bread", "levels", "Tool_Pickaxe_Cobalt",
            "dungeons", "Deco_Bone_Skulls_Wall", "special", "Ingredient_Crystal_Purple");

    // =====================================================================================
    //  Model
    // =====================================================================================

    static Trigger trigger(AchievementDefinition def) {
        // Creates and stores a manual trigger with no target and count 0 when the definition has
        // none, so every mutating path works on the instance the definition keeps.
        if (def.getTrigger() == null) def.setTrigger(new Trigger("manual", null, 0));
        return def.getTrigger();
    }

    // =====================================================================================
    //  Render
    // =====================================================================================

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        AchievementDefinition def = e.def;
        // Unlike trigger(), this fallback is never stored, so drawing a definition without a
        // trigger leaves it unchanged.
        Trigger tg = def.getTrigger() != null ? def.getTrigger() : new Trigger("manual", null, 0);
        // get returns null for an id the catalog doesn't know; each section helper handles that
        // null (target via kind NONE, the others by explicit checks).
        TriggerCatalog.TriggerType type = TriggerCatalog.get(tg.getType());

        EdUi.section(ui, "#TgSec", e.t("aadmin.editor.tg.sec"));
        card(ui, ev, e, tg, type);
        strips(ui, e, def, tg, type);
        target(ui, ev, e, tg, type, push);
        count(ui, ev, e, tg, type, push);
        ui.set("#TgNote.Text", note(e, tg, type));
    }

    // ---- trigger card -------------------------------------------------------------------

    private static void card(UICommandBuilder ui, UIEventBuilder ev, Ed e, Trigger tg,
                             TriggerCatalog.TriggerType type) {
        String name = type != null ? e.t(type.nameKey()) : e.t("aadmin.editor.tg.unknown", tg.getType());
        String icon = type != null ? Items.valid(GROUP_ICONS.get(type.group())) : null;
        ui.set("#TgIcon.Visible", icon != null);
        if (icon != null) ui.set("#TgIcon.ItemId", icon);

        String group = type != null ? e.t(type.groupKey()) : null;
        EdUi.chip(ui, "#TgChipGroup", group, "#938f86ff", "#2a3240ff", 17, 1);
        String mod = type != null ? type.mod() : null;
        // An unknown type counts as mod-ok, so it never gets the missing-mod colours; modText
        // stays null whenever the type names no mod.
        boolean modOk = type == null || type.available(e.d.lookup());
        String modText = mod != null ? e.t(modOk ? "aadmin.editor.tg.mod_ok" : "aadmin.editor.tg.mod_missing",
                e.t("aadmin.editor.tg.mod." + mod)) : null;
        EdUi.chip(ui, "#TgChipMod", modText, modOk ? "#43c98bff" : "#e0a23cff",
                modOk ? "#24513cff" : "#5a4420ff", 17, 1);

        // The two chips and their gap use part of the row; whatever is left is the name's budget.
        int chips = EdUi.chipSpace(group) + 4 + EdUi.chipSpace(modText);
        // The name is clipped to 32 characters, then fitted to the smaller of 260 and the space
        // the chips leave. If the two chipSpace calls returned 120 and 150, chips is 274, CARD_ROW
        // - 274 is 138, and 138 is the width used.
        String shown = Pack.fit(AaUi.ellipsis(name, 32), Math.min(260, CARD_ROW - chips), TriggerView::nameWidth);
        ui.set("#TgName.Text", shown);
        // Sizes the name element with the same measure used for fitting, so the width matches the
        // text actually shown.
        AaUi.width(ui, "#TgName", nameWidth(shown));
        ui.set("#TgDesc.Text", type != null ? e.t(type.descKey()) : e.t("aadmin.editor.tg.unknown_desc"));

        ui.set("#TgChange.Text", e.t("aadmin.editor.change"));
        EdUi.click(ev, "#TgChange", "tg:type");

        // Focus outranks severity: a focused type card is gold even while it has an error.
        AaUi.color(ui, "#TgCardBox",
                e.focused("trigger.type") ? "#c9a45cff"
                        : (e.worst("trigger.type") == Severity.ERROR ? "#9a3346ff" : "#2a3240ff"));
        String issue = e.issueText("trigger.type");
        // A validation message replaces the type-id line and takes the severity colour; otherwise
        // the raw id is shown in grey.
        ui.set("#TgId.Text", issue != null ? issue : e.t("aadmin.editor.tg.type_id", tg.getType()));
        ui.set("#TgId.Style.TextColor", issue != null ? EdUi.color(e.worst("trigger.type")) : "#5f6470ff");
    }

    /** Measured width of the trigger-card name (see {@code Pack.textWidth}). */
    private static int nameWidth(String text) {
        // Text width at size 14 plus 12 of padding; if textWidth returned 100, the result is 112.
        return Pack.textWidth(text, 14.0) + 12;
    }

    // ---- warning strips -----------------------------------------------------------------

    private static void strips(UICommandBuilder ui, Ed e, AchievementDefinition def, Trigger tg,
                               TriggerCatalog.TriggerType type) {
        // Risk — extended with a note when the achievement has rewards.
        String risk = type != null && type.riskKey() != null ? e.t(type.riskKey()) : null;
        // The risk note only grows when the definition's reward list is non-empty.
        if (risk != null && !def.getRewards().isEmpty()) risk = risk + " " + e.t("aadmin.editor.tg.risk_rewards");
        ui.set("#TgRisk.Visible", risk != null);
        ui.set("#TgRiskGap.Visible", risk != null);
        if (risk != null) ui.set("#TgRiskText.Text", risk);

        // Dead-type.
        String dead = null;
        // Only one dead-type reason is shown, checked in this order: unknown type, a type that
        // never fires, then a type whose mod isn't available.
        if (type == null) dead = e.t("aadmin.editor.tg.dead_unknown", tg.getType());
        else if (!type.fires()) dead = e.t("aadmin.editor.tg.dead_never");
        else if (!type.available(e.d.lookup()))
            dead = e.t("aadmin.editor.tg.dead_mod", e.t("aadmin.editor.tg.mod." + type.mod()));
        // Each strip's gap element shares the strip's visibility, so a hidden strip leaves no
        // space behind.
        ui.set("#TgDead.Visible", dead != null);
        ui.set("#TgDeadGap.Visible", dead != null);
        if (dead != null) ui.set("#TgDeadText.Text", dead);
    }

    // ---- target -------------------------------------------------------------------------

    private static void target(UICommandBuilder ui, UIEventBuilder ev, Ed e, Trigger tg,
                               TriggerCatalog.TriggerType type, boolean push) {
        TriggerCatalog.TargetKind kind = type != null ? type.targetKind() : TriggerCatalog.TargetKind.NONE;
        boolean show = kind != TriggerCatalog.TargetKind.NONE;
        ui.set("#TgTarget.Visible", show);
        if (!show) return;
        // type is non-null here, because a null type gives kind NONE and the method has already
        // returned.
        ui.set("#TgTargetLabel.Text", e.t("aadmin.editor.tg.target", e.t(type.targetKey())));

        // List kinds hold several ids, option kinds get the pill grid, and value kinds get a text
        // field. SKILL_LEVEL and ARMOR_SET are both option and value kinds, so they show pills and
        // a field together.
        boolean list = kind == TriggerCatalog.TargetKind.BLOCK || kind == TriggerCatalog.TargetKind.MOB
                || kind == TriggerCatalog.TargetKind.ITEM || kind == TriggerCatalog.TargetKind.DAMAGE_CAUSE
                || kind == TriggerCatalog.TargetKind.NPC || kind == TriggerCatalog.TargetKind.DIALOG;
        boolean options = kind == TriggerCatalog.TargetKind.ARMOR_SET || kind == TriggerCatalog.TargetKind.SKILL_LEVEL;
        boolean value = kind == TriggerCatalog.TargetKind.SKILL_LEVEL || kind == TriggerCatalog.TargetKind.LEVEL
                || kind == TriggerCatalog.TargetKind.CLASS || kind == TriggerCatalog.TargetKind.RACE
                || kind == TriggerCatalog.TargetKind.ARMOR_SET;

        String target = tg.getTarget();
        // When the target counts as "any", the "all" pill is selected and no chips are built.
        boolean any = TargetList.isAny(target);

        ui.set("#TgTargetNote.Text", list ? e.t("aadmin.editor.tg.target_or") : "");

        ui.set("#TgAnyRow.Visible", list);
        ui.set("#TgChips.Visible", list);
        ui.set("#TgPickRow.Visible", list);
        if (list) {
            EdUi.pill(ui, "#TgAny0", e.t("aadmin.editor.tg.any_all"), any, 90, 26);
            EdUi.pill(ui, "#TgAny1", e.t("aadmin.editor.tg.any_some"), !any, 90, 26);
            EdUi.click(ev, "#TgAny0 #P", "tg:any");
            EdUi.click(ev, "#TgAny1 #P", "tg:pick");

            List<EdUi.Chip> chips = new ArrayList<>();
            // Each stored entry becomes a chip with a readable label; the raw id is passed as well
            // only for BLOCK and ITEM entries.
            if (!any) for (String t : TargetList.split(target))
                chips.add(new EdUi.Chip(AaUi.ellipsis(targetLabel(e, kind, t), 32),
                        kind == TriggerCatalog.TargetKind.BLOCK || kind == TriggerCatalog.TargetKind.ITEM ? t : null,
                        null, true, null));
            // Each chip is removable.
            EdUi.chips(ui, ev, e.st, "#TgChips", chips, ROW_WIDTH, "tg:del");

            // The picker is only offered where it can run.
            boolean pickable = kind != TriggerCatalog.TargetKind.DAMAGE_CAUSE
                    && (kind != TriggerCatalog.TargetKind.ITEM || e.c.hasItemPicker());
            ui.set("#TgPick.Visible", pickable);
            ui.set("#TgPick.Text", e.t("aadmin.editor.tg.pick." + kind.name().toLowerCase(Locale.ROOT)));
            if (pickable) EdUi.click(ev, "#TgPick", "tg:pick");

            ui.set("#TgPat.PlaceholderText", e.t(kind == TriggerCatalog.TargetKind.BLOCK
                    ? "aadmin.editor.tg.pat_block" : kind == TriggerCatalog.TargetKind.MOB
                    ? "aadmin.editor.tg.pat_mob" : "aadmin.editor.tg.pat"));
            // The pattern box is written only on a push, so text being typed between pushes is
            // left alone.
            if (push) ui.set("#TgPat.Value", e.st.pattern);
            EdUi.input(ev, "#TgPat", "tg.pat");
            // Pressing Enter in the pattern box fires the same tg:patadd action as the Add button.
            Bind.enter(ev, "#TgPat", EdUi.a("tg:patadd"));
            ui.set("#TgPatAddLabel.Text", e.t("aadmin.editor.tg.pat_add"));
            EdUi.click(ev, "#TgPatAdd", "tg:patadd");
        }

        // Option pills (skill or armor set).
        String cur = kind == TriggerCatalog.TargetKind.SKILL_LEVEL ? TargetList.skillOf(target) : target;
        String selected = cur == null ? "" : cur;
        Function<String, String> label = o -> optionLabel(e, kind, o);
        // Non-option kinds page an empty list, so the grid and pager are still driven but have
        // nothing to show.
        OptionPage.Page optPage = EdUi.page(OPTS, options ? optionValues(e, type, target) : List.of(), cur, label,
                e.st.optPage);
        // Stores the page that page() settled on, so the next optpage step starts from it.
        e.st.optPage = optPage.page();
        EdUi.pager(ui, ev, "#TgOpt", optPage, "tg:optpage");
        EdUi.pillGrid(ui, ev, OPTS, optPage.items(), label,
                o -> o.equalsIgnoreCase(selected), "tg:opt:");

        // Value row.
        ui.set("#TgValRow.Visible", value);
        if (value) {
            ui.set("#TgValLabel.Text", e.t("aadmin.editor.tg.val." + kind.name().toLowerCase(Locale.ROOT)));
            ui.set("#TgVal.PlaceholderText",
                    e.t("aadmin.editor.tg.val_ph." + kind.name().toLowerCase(Locale.ROOT)));
            // SKILL_LEVEL shows only the level part and LEVEL only its digits; CLASS, RACE and
            // ARMOR_SET show the raw target, blank when it is null or "any".
            if (push) ui.set("#TgVal.Value", switch (kind) {
                case SKILL_LEVEL -> TargetList.levelOf(target);
                case LEVEL -> TargetList.digits(target);
                default -> target == null || TargetList.isAny(target) ? "" : target;
            });
            EdUi.input(ev, "#TgVal", "tg.val");
            ui.set("#TgValHint.Text", valueHint(e, type, target));
            EdUi.fieldBox(ui, "#TgValBox", e.worst("trigger.target"), e.focused("trigger.target"));
        }

        // Validation — one message under the whole target block.
        String issue = e.issueText("trigger.target");
        // A single message slot serves the pills, chips and value field, falling back to a
        // kind-specific hint when there is no issue.
        EdUi.message(ui, "#TgTargetMsg", issue, e.worst("trigger.target"), targetHint(e, kind, any));
    }

    private static String targetLabel(Ed e, TriggerCatalog.TargetKind kind, String t) {
        // Checks run in order (group, any_mob, any_player, pattern), and the two special ids match
        // without regard to case; anything else is shown as its raw id.
        if (TargetList.isGroup(t)) return e.t("aadmin.editor.tg.group_name", TargetList.groupName(t));
        if ("any_mob".equalsIgnoreCase(t)) return e.t("aadmin.editor.tg.any_mob");
        if ("any_player".equalsIgnoreCase(t)) return e.t("aadmin.editor.tg.any_player");
        if (TargetList.isPattern(t)) return e.t("aadmin.editor.tg.pattern_name", t);
        return t;
    }

    private static String targetHint(Ed e, TriggerCatalog.TargetKind kind, boolean any) {
        // Only BLOCK, MOB and ITEM have hints, chosen by whether the target is "any"; every other
        // kind yields an empty string.
        return switch (kind) {
            case BLOCK -> e.t(any ? "aadmin.editor.tg.hint_block_any" : "aadmin.editor.tg.hint_block");
            case MOB -> e.t(any ? "aadmin.editor.tg.hint_mob_any" : "aadmin.editor.tg.hint_mob");
            case ITEM -> e.t(any ? "aadmin.editor.tg.hint_item_any" : "aadmin.editor.tg.hint_item");
            default -> "";
        };
    }

    private static String valueHint(Ed e, TriggerCatalog.TriggerType type, String target) {
        // Needs a non-null type; it is only called from target after the NONE return.
        TriggerCatalog.TargetKind kind = type.targetKind();
        if (kind == TriggerCatalog.TargetKind.SKILL_LEVEL) {
            // The endless skill type has a fixed hint; other skill-level types list their
            // milestone levels.
            if ("endless_skill_level".equals(type.id()))
                return e.t("aadmin.editor.tg.val_hint.endless_skill");
            boolean total = "TOTAL".equalsIgnoreCase(TargetList.skillOf(target));
            // A TOTAL skill uses the total-level milestones. If getMilestoneLevels returned {10,
            // 25, 50}, the hint would receive "10, 25, 50".
            int[] steps = total ? MMOSkillTreeIntegration.getTotalLevelMilestones()
                    : MMOSkillTreeIntegration.getMilestoneLevels();
            List<String> parts = new ArrayList<>();
            for (int s : steps) parts.add(String.valueOf(s));
            return e.t("aadmin.editor.tg.val_hint.skill_level", String.join(", ", parts));
        }
        return e.t("aadmin.editor.tg.val_hint." + kind.name().toLowerCase(Locale.ROOT));
    }

    // ---- option values ------------------------------------------------------------------

    private static List<String> optionValues(Ed e, TriggerCatalog.TriggerType type, String target) {
        // Insertion order decides the pill order, and identical strings are kept only once.
        Set<String> out = new LinkedHashSet<>();
        if (type.targetKind() == TriggerCatalog.TargetKind.SKILL_LEVEL) {
            if ("endless_skill_level".equals(type.id()))
                out.addAll(List.of(EndlessLevelingIntegration.SKILL_TYPES));
            else {
                out.add("TOTAL");
                // Skill names from the lookup are upper-cased before they are added after TOTAL.
                for (String s : e.d.lookup().skillNames()) out.add(s.toUpperCase(Locale.ROOT));
            }
            // Present whatever the draft already uses.
            for (AchievementDefinition d : e.d.achievements()) {
                Trigger t = d.getTrigger();
                if (t != null && type.id().equals(t.getType())) {
                    String s = TargetList.skillOf(t.getTarget());
                    if (s != null) out.add(s);
                }
            }
            String cur = TargetList.skillOf(target);
            // The current skill is added last, so it is always offered even if no source lists it.
            if (cur != null) out.add(cur);
        } else {
            // This branch is reached only for ARMOR_SET, since render asks for options only for
            // ARMOR_SET or SKILL_LEVEL.
            out.addAll(ARMOR);
            // A TreeSet sorts the used sets alphabetically; any already in ARMOR keep their
            // default position.
            Set<String> used = new TreeSet<>();
            for (AchievementDefinition d : e.d.achievements()) {
                Trigger t = d.getTrigger();
                if (t != null && "full_armor_set".equals(t.getType()) && t.getTarget() != null)
                    used.add(t.getTarget().toLowerCase(Locale.ROOT));
            }
            out.addAll(used);
            // A non-blank current target is added in lower case so it can always be re-selected.
            if (target != null && !target.isBlank()) out.add(target.toLowerCase(Locale.ROOT));
        }
        return new ArrayList<>(out);
    }

    private static String optionLabel(Ed e, TriggerCatalog.TargetKind kind, String o) {
        // TOTAL gets a translated label; every other option is lower-cased and made readable.
        if (kind == TriggerCatalog.TargetKind.SKILL_LEVEL && "TOTAL".equalsIgnoreCase(o))
            return e.t("aadmin.editor.tg.skill_total");
        return Names.readable(o.toLowerCase(Locale.ROOT));
    }

    // ---- count --------------------------------------------------------------------------

    private static void count(UICommandBuilder ui, UIEventBuilder ev, Ed e, Trigger tg,
                              TriggerCatalog.TriggerType type, boolean push) {
        // A countless type hides the whole count row. An unknown (null) type still shows it.
        boolean countless = type != null && type.countless();
        ui.set("#TgCountRow.Visible", !countless);
        if (countless) return;

        ui.set("#TgCountLabel.Text", e.t("aadmin.editor.tg.count"));
        ui.set("#TgCount.PlaceholderText", "1");
        // A count of 0 or less leaves the box blank, so the "1" placeholder shows.
        if (push) ui.set("#TgCount.Value", tg.getCount() > 0 ? String.valueOf(tg.getCount()) : "");
        EdUi.input(ev, "#TgCount", "tg.count");
        EdUi.fieldBox(ui, "#TgCountBox", e.worst("trigger.count"), e.focused("trigger.count"));
        ui.set("#TgCountHint.Text", unit(e, tg));
        String issue = e.issueText("trigger.count");
        EdUi.message(ui, "#TgCountMsg", issue, e.worst("trigger.count"), "");
    }

    /** The unit named beside the count — playtime as hours/minutes, distance and levels by their own keys. */
    static String unit(Ed e, Trigger tg) {
        // Negative counts are shown as 0.
        int n = Math.max(0, tg.getCount());
        // Aliases resolve to their canonical id before the special cases are matched.
        String id = TriggerCatalog.ALIASES.getOrDefault(tg.getType(), tg.getType());
        if ("playtime_minutes".equals(id)) {
            // 135 minutes gives h=2, m=15 and the hours-and-minutes key; 120 gives h=2, m=0 and
            // the hours-only key; 45 gives h=0 and the minutes key with 45.
            int h = n / 60, m = n % 60;
            return h > 0
                    ? e.t(m > 0 ? "aadmin.editor.tg.unit_hm" : "aadmin.editor.tg.unit_h", h, m)
                    : e.t("aadmin.editor.tg.unit_m", m);
        }
        if ("distance_walked".equals(id)) return e.t("aadmin.editor.tg.unit_distance", EdUi.n(n, e.lang));
        TriggerCatalog.TriggerType t = TriggerCatalog.get(id);
        // Level kinds name a unit without passing the count.
        if (t != null && (t.targetKind() == TriggerCatalog.TargetKind.LEVEL
                || t.targetKind() == TriggerCatalog.TargetKind.SKILL_LEVEL))
            return e.t("aadmin.editor.tg.unit_level");
        return e.t("aadmin.editor.tg.unit_times", EdUi.n(n, e.lang));
    }

    private static String note(Ed e, Trigger tg, TriggerCatalog.TriggerType type) {
        // Checks run in order, so manual and auto types get their own notes even if they are
        // total-capable or dynamic.
        if (type == null) return e.t("aadmin.editor.tg.note_unknown");
        if ("manual".equals(type.id())) return e.t("aadmin.editor.tg.note_manual");
        if ("auto_on_prerequisites".equals(type.id())) return e.t("aadmin.editor.tg.note_auto");
        // A total-capable type with an "any" target gets the total note before the dungeon note is
        // considered.
        if (type.totalCapable() && tg.isAnyTarget()) return e.t("aadmin.editor.tg.note_total");
        if (type.dynamic() || "dungeons".equals(type.group())) return e.t("aadmin.editor.tg.note_dungeons");
        return e.t("aadmin.editor.tg.note_count");
    }

    // =====================================================================================
    //  Events
    // =====================================================================================

    static boolean handle(String verb, String arg, Ed e) {
        AchievementDefinition def = e.def;
        // Unlike render, this stores a default trigger when none exists, because the verbs below
        // change it.
        Trigger tg = trigger(def);
        TriggerCatalog.TriggerType type = TriggerCatalog.get(tg.getType());
        TriggerCatalog.TargetKind kind = type != null ? type.targetKind() : TriggerCatalog.TargetKind.NONE;

        // Cases that leave the switch normally (any, a valid patadd, opt) reach the single
        // e.edited() at the end. del calls it itself; type, optpage, pick, an invalid patadd and a
        // null opt return without marking the draft edited. Unknown verbs return false.
        switch (verb) {
            case "type" -> {
                PickState p = new PickState(PickState.Kind.TRIGGER, PickState.For.TRIGGER_TYPE, -1, false);
                // The picker opens on the "dungeons" tab for dynamic types, on the type's group
                // otherwise, and on an empty tab for an unknown type.
                p.tab = type != null ? (type.dynamic() ? "dungeons" : type.group()) : "";
                p.focus = tg.getType();
                e.st.picker = p;
                return true; // a full modal; the mutation comes back through setType()
            }
            case "any" -> tg.setTarget(null);
            case "del" -> {
                // Removes the chip identified by the parsed argument and rejoins what is left.
                tg.setTarget(TargetList.join(TargetList.remove(TargetList.split(tg.getTarget()), EdUi.parse(arg))));
                e.edited();
                return true;
            }
            case "optpage" -> {
                // The page step is only floored at 0 here.
                e.st.optPage = Math.max(0, e.st.optPage + EdUi.step(arg));
                return true;
            }
            case "pick" -> {
                openPicker(e, tg, kind);
                return true; // nothing changed yet
            }
            case "patadd" -> {
                // A null pattern counts as empty, and anything isTypable rejects only posts a
                // warning status.
                String typed = e.st.pattern == null ? "" : e.st.pattern.trim();
                if (!TargetList.isTypable(typed)) {
                    e.c.status(e.t("aadmin.editor.tg.pat_invalid"), Tone.WARN);
                    return true;
                }
                // An "any" target starts an empty list instead of splitting the "any" marker into
                // an entry.
                List<String> cur = TargetList.isAny(tg.getTarget()) ? new ArrayList<>() : TargetList.split(tg.getTarget());
                tg.setTarget(TargetList.join(TargetList.toggle(cur, kind == TriggerCatalog.TargetKind.BLOCK
                        && typed.startsWith("group:") ? TargetList.group(typed.substring(6)) : typed)));
                e.st.pattern = "";
                // The pattern is cleared and pushFields is set, so the emptied box is written back
                // on the next render.
                e.st.pushFields = true;
            }
            case "opt" -> {
                if (arg == null) return true;
                if (kind == TriggerCatalog.TargetKind.SKILL_LEVEL) {
                    // Keeps the existing level when one is set. Otherwise picking TOTAL stores
                    // level "100" and any other skill stores "10".
                    String level = TargetList.levelOf(tg.getTarget());
                    boolean total = arg.equalsIgnoreCase("TOTAL");
                    tg.setTarget(TargetList.skillLevel(arg, level.isEmpty()
                            ? (total ? "100" : "10") : level));
                } else {
                    // Armor sets are stored in lower case to match the option list.
                    tg.setTarget(arg.toLowerCase(Locale.ROOT));
                }
                e.st.pushFields = true;
            }
            default -> { return false; }
        }
        e.edited();
        return true;
    }

    static void input(String field, String value, Ed e) {
        // Field ids match the ones bound by EdUi.input in render.
        Trigger tg = trigger(e.def);
        TriggerCatalog.TriggerType type = TriggerCatalog.get(tg.getType());
        TriggerCatalog.TargetKind kind = type != null ? type.targetKind() : TriggerCatalog.TargetKind.NONE;
        switch (field) {
            case "tg.count" -> {
                // A negative result from number() is treated as invalid input: the count stays as
                // it is and nothing is marked edited.
                int n = RewardEdits.number(value);
                if (n < 0) return;
                tg.setCount(n);
            }
            case "tg.val" -> {
                String v = value == null ? "" : value.trim();
                switch (kind) {
                    case SKILL_LEVEL -> {
                        // Keeps the chosen skill and replaces only the level part.
                        String skill = TargetList.skillOf(tg.getTarget());
                        tg.setTarget(TargetList.skillLevel(skill, v));
                    }
                    // Only the digits are kept, and a field with no digits clears the target.
                    case LEVEL -> tg.setTarget(TargetList.digits(v).isEmpty() ? null : TargetList.digits(v));
                    case ARMOR_SET -> tg.setTarget(v.isEmpty() ? null : v.toLowerCase(Locale.ROOT));
                    default -> tg.setTarget(v.isEmpty() ? null : v);
                }
                // This case marks the draft edited and returns here, so the shared e.edited()
                // below doesn't run a second time.
                e.edited();
                return;
            }
            // The pattern is kept raw and untrimmed, and nothing is marked edited; it only takes
            // effect on tg:patadd.
            case "tg.pat" -> { e.st.pattern = value == null ? "" : value; return; }
            default -> { return; }
        }
        e.edited();
    }


    private static void openPicker(Ed e, Trigger tg, TriggerCatalog.TargetKind kind) {
        // The current entries seed the picker's selection; an "any" target seeds nothing.
        List<String> cur = TargetList.isAny(tg.getTarget()) ? new ArrayList<>() : TargetList.split(tg.getTarget());
        if (kind == TriggerCatalog.TargetKind.ITEM) {
            if (!e.c.hasItemPicker()) return; // the editor hides the button; no-op if opened anyway
            // The callback may run later — capture only the draft, the achievement id and the state.
            AchDraft d = e.d;
            String achId = e.id;
            EditorState st = e.st;
            ItemPick.Request req = ItemPick.Request.multi(e.t("aadmin.editor.tg.item_pick"),
                    e.t("aadmin.editor.tg.item_pick_sub"), new HashSet<>(cur));
            e.c.pickItem(req, res -> {
                // The achievement is looked up again by id when the result arrives. Nothing
                // happens if it no longer exists, the result is null, or the result is neither
                // confirmed nor picked.
                AchievementDefinition def = d.achievement(achId);
                if (def == null || res == null || !(res.kind() == ItemPick.Kind.CONFIRMED
                        || res.kind() == ItemPick.Kind.PICKED)) return;
                Trigger t = trigger(def);
                List<String> list = TargetList.isAny(t.getTarget()) ? new ArrayList<>() : TargetList.split(t.getTarget());
                // Picked ids are merged without regard to case: existing entries keep their
                // spelling and nothing is removed.
                for (String id : res.ids())
                    if (list.stream().noneMatch(x -> x.equalsIgnoreCase(id))) list.add(id);
                t.setTarget(TargetList.join(list));
                // Marks the draft edited and drops the state's caches through the captured
                // references, since no editor object is captured.
                d.markEdited();
                st.dropCaches();
                st.focus = null;
            });
            return;
        }
        // ITEM was handled above; only these four kinds have an in-editor picker.
        PickState.Kind pickKind = switch (kind) {
            case BLOCK -> PickState.Kind.BLOCK;
            case MOB -> PickState.Kind.MOB;
            case NPC -> PickState.Kind.NPC;
            case DIALOG -> PickState.Kind.DIALOG;
            default -> null; // no picker for this kind -> keep the screen
        };
        if (pickKind == null) return;
        // The picker targets the trigger target and starts with the current entries selected.
        PickState p = new PickState(pickKind, PickState.For.TRIGGER_TARGET, -1, true);
        p.selection = cur;
        e.st.picker = p;
    }


    static void setType(Ed e, String typeId) {
        Trigger tg = trigger(e.def);
        TriggerCatalog.TriggerType old = TriggerCatalog.get(tg.getType());
        TriggerCatalog.TriggerType now = TriggerCatalog.get(typeId);
        // An id the catalog doesn't know is ignored, leaving the trigger unchanged.
        if (now == null) return;
        // Stores the catalog entry's own id rather than the id that was passed in.
        tg.setType(now.id());
        // A target only survives a type change that keeps the same target kind.
        if (old == null || old.targetKind() != now.targetKind()) tg.setTarget(null);
        // Counted types need a positive count, so a count of 0 or less becomes 1; countless types
        // keep their count.
        if (!now.countless() && tg.getCount() <= 0) tg.setCount(1);
        // Option lists differ between types, so paging restarts at the first page, and the fields
        // are re-pushed to show the new values.
        e.st.optPage = 0;
        e.st.pushFields = true;
        e.edited();
    }
}

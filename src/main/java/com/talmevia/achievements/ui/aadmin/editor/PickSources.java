/*
 * Builds the candidate rows for each picker kind. tabs and tabLabel describe a kind's sub-lists,
 * and entries dispatches to a builder that turns game data, the citizen and dialog services, or
 * the draft into PickModel.Entry rows. The fourth Entry argument carries the tab key that tabs
 * returns, or empty text for kinds without tabs. Calls into GameDataProvider and the services are
 * wrapped, so a failure or a missing class only removes rows. The block roster is cached in a
 * static volatile field shared by all callers, and patterns already used by draft triggers are
 * offered again.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.talmevia.achievements.admin.ContentLookup;
import com.talmevia.achievements.admin.TriggerCatalog;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Trigger;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.editor.model.TargetList;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickModel;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickState;
import com.talmevia.achievements.ui.book.Items;
import com.kyuubisoft.core.citizen.CitizenData;
import com.kyuubisoft.core.citizen.CitizenService;
import com.kyuubisoft.core.data.GameDataProvider;
import com.kyuubisoft.core.dialog.DialogService;
import com.kyuubisoft.core.dialog.DialogTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The candidate lists behind each {@link PickState.Kind} — the data half of the shared picker.
 */
final class PickSources {

    /** Tab keys of the block and mob pickers. */
    static final String TAB_BLOCKS = "blocks";
    /**
     * TAB_PATTERNS is shared by the block and mob pickers.
     */
    static final String TAB_GROUPS = "groups";
    static final String TAB_PATTERNS = "patterns";
    static final String TAB_ROLES = "roles";

    private PickSources() {
    }

    /** Tabs shown for a kind; empty means the kind has no sub-lists. */
    static List<String> tabs(PickState.Kind kind) {
        // NPC, DIALOG, ACHIEVEMENT and LOOTBAG fall to the default and get no tabs.
        return switch (kind) {
            case TRIGGER -> TriggerCatalog.groups();
            case BLOCK -> List.of(TAB_BLOCKS, TAB_GROUPS, TAB_PATTERNS);
            case MOB -> List.of(TAB_ROLES, TAB_PATTERNS);
            default -> List.of();
        };
    }

    /** Label for a tab key — triggers translate theirs, the rest are fixed. */
    static String tabLabel(Ed e, PickState.Kind kind, String tab) {
        // Non-trigger tabs read a fixed key, e.g. blocks reads aadmin.editor.pk.tab.blocks.
        return kind == PickState.Kind.TRIGGER
                ? e.t(TriggerCatalog.groupKey(tab))
                : e.t("aadmin.editor.pk.tab." + tab);
    }

    static List<PickModel.Entry> entries(Ed e, PickState p) {
        // This switch has no default and must cover every Kind constant, so adding a Kind does not
        // compile until it has a case here.
        return switch (p.kind) {
            case TRIGGER -> triggers(e);
            case BLOCK -> blocks(e);
            case MOB -> mobs(e);
            case NPC -> npcs(e);
            case DIALOG -> dialogs(e);
            case ACHIEVEMENT -> achievements(e);
            case LOOTBAG -> lootbags(e);
        };
    }

    // ------------------------------------------------------------------ triggers

    private static List<PickModel.Entry> triggers(Ed e) {
        List<PickModel.Entry> out = new ArrayList<>();
        ContentLookup lookup = e.d.lookup();
        // Catalog types come first, in the order TriggerCatalog.all returns them.
        for (TriggerCatalog.TriggerType t : TriggerCatalog.all()) {
            out.add(trigger(e, t, lookup));
        }
        // Dynamic trigger types are listed once an achievement in the draft uses them.
        Set<String> dynamic = new TreeSet<>();
        for (AchievementDefinition d : e.d.achievements()) {
            Trigger trig = d.getTrigger();
            TriggerCatalog.TriggerType t = trig != null ? TriggerCatalog.get(trig.getType()) : null;
            if (t != null && t.dynamic()) {
                dynamic.add(t.id());
            }
        }
        for (String id : dynamic) {
            out.add(trigger(e, TriggerCatalog.get(id), lookup));
        }
        return out;
    }

    /**
     * Chip priority is never-fires, then mod, then risk; a trigger matching none gets an empty
     * chip in the muted tone. For example, a mod trigger whose mod lookup reports unavailable gets
     * the mod chip in warn. The final flag is set only for triggers that never fire.
     */
    static PickModel.Entry trigger(Ed e, TriggerCatalog.TriggerType t, ContentLookup lookup) {
        boolean available = t.available(lookup);
        String chip = "";
        String tone = "muted";
        if (!t.fires()) {
            chip = e.t("aadmin.editor.pk.chip_never");
            tone = "bad";
        } else if (t.mod() != null) {
            chip = e.t("aadmin.editor.tg.mod." + t.mod());
            tone = available ? "ok" : "warn"; // mod not installed
        } else if (t.risk() != TriggerCatalog.Risk.NONE) {
            chip = e.t("aadmin.editor.pk.chip_risk");
            tone = "warn";
        }
        String name = e.t(t.nameKey());
        if (t.dynamic()) {
            name = name + " (" + t.id() + ")"; // keep the id findable
        }
        // Dynamic types go under the dungeons tab whatever group they report.
        return new PickModel.Entry(t.id(), name, t.id(), t.dynamic() ? "dungeons" : t.group(),
                null, null, chip, tone, !t.fires());
    }

    // ------------------------------------------------------------------ blocks

    private static List<PickModel.Entry> blocks(Ed e) {
        // The cached roster is immutable, so it is copied into a new list before group and pattern
        // rows are added.
        List<PickModel.Entry> out = new ArrayList<>(blockList());
        try {
            // Group names are sorted through a TreeSet; each group row takes its icon from the
            // first member id, or none when the group is empty.
            for (String g : new TreeSet<>(GameDataProvider.getAllBlockGroups())) {
                List<String> members = GameDataProvider.getBlockIdsByGroup(g);
                String icon = members == null || members.isEmpty() ? null : Items.valid(members.get(0));
                out.add(new PickModel.Entry(TargetList.group(g),
                        e.t("aadmin.editor.tg.group_name", g),
                        e.t("aadmin.editor.pk.group_sub", members == null ? 0 : members.size()),
                        TAB_GROUPS, icon, null, e.t("aadmin.editor.pk.chip_group"), "gold", false));
            }
        } catch (RuntimeException | LinkageError x) {
            // no block groups in this server shape
        }
        String chip = e.t("aadmin.editor.pk.chip_pattern");
        for (String pat : usedPatterns(e, TriggerCatalog.TargetKind.BLOCK)) {
            out.add(new PickModel.Entry(pat, e.t("aadmin.editor.tg.pattern_name", pat), pat,
                    TAB_PATTERNS, null, "*", chip, "muted", false));
        }
        return out;
    }

    /**
     * The block roster with its icons, held across picker opens.
     *
     * <p>It is rebuilt when the number of block ids changes.
     */
    private static volatile List<PickModel.Entry> blockCache = List.of();

    /**
     * The cache is reused when it is non-empty and its size equals the current number of block
     * ids. Callers running at the same time may each rebuild, and the last write wins; volatile
     * makes the finished list visible to other threads.
     */
    private static List<PickModel.Entry> blockList() {
        List<String> ids;
        try {
            ids = GameDataProvider.getAllBlockIds();
        } catch (RuntimeException | LinkageError x) {
            // A failed lookup returns an empty list and leaves the cache untouched.
            return List.of();
        }
        List<PickModel.Entry> cached = blockCache;
        if (cached.size() == ids.size() && !cached.isEmpty()) {
            return cached;
        }
        List<PickModel.Entry> out = new ArrayList<>(ids.size());
        for (String id : ids) {
            out.add(new PickModel.Entry(
                    id, Names.readable(id), id, TAB_BLOCKS, Items.valid(id), null, "", "muted", false));
        }
        // The immutable copy keeps callers from changing the shared cached list.
        List<PickModel.Entry> frozen = List.copyOf(out);
        blockCache = frozen;
        return frozen;
    }

    // ------------------------------------------------------------------ mobs / npcs / dialogs

    private static List<PickModel.Entry> mobs(Ed e) {
        List<PickModel.Entry> out = new ArrayList<>();
        try {
            // Role rows are sorted by role name through a TreeSet and come before every pattern
            // row.
            for (String role : new TreeSet<>(GameDataProvider.getAllNPCRoleNames())) {
                out.add(new PickModel.Entry(role, Names.readable(role), role,
                        TAB_ROLES, null, initial(role), "", "muted", false));
            }
        } catch (RuntimeException | LinkageError x) {
            // no NPC registry in this server shape
        }
        // Fixed patterns (any mob, any player), then the patterns already in use.
        String chip = e.t("aadmin.editor.pk.chip_pattern");
        // any_mob and any_player are added even when the role lookup failed.
        out.add(new PickModel.Entry("any_mob", e.t("aadmin.editor.tg.any_mob"), "any_mob",
                TAB_PATTERNS, null, "*", chip, "muted", false));
        out.add(new PickModel.Entry("any_player", e.t("aadmin.editor.tg.any_player"), "any_player",
                TAB_PATTERNS, null, "*", chip, "muted", false));
        for (String pat : usedPatterns(e, TriggerCatalog.TargetKind.MOB)) {
            out.add(new PickModel.Entry(pat, e.t("aadmin.editor.tg.pattern_name", pat), pat,
                    TAB_PATTERNS, null, "*", chip, "muted", false));
        }
        return out;
    }

    /**
     * Citizens without an id are skipped, and the display name falls back to the id when blank.
     * Rows are sorted case-insensitively by the shown name after collection, so the service's
     * order does not matter.
     */
    private static List<PickModel.Entry> npcs(Ed e) {
        List<PickModel.Entry> out = new ArrayList<>();
        try {
            CitizenService service = CitizenService.getInstance();
            if (service != null) {
                for (CitizenData c : service.getAllCitizens()) {
                    if (c == null || c.id == null) {
                        continue;
                    }
                    String name = c.getDisplayName();
                    String shown = name != null && !name.isBlank() ? name : c.id;
                    out.add(new PickModel.Entry(c.id, shown, c.id, "", null, initial(shown), "", "muted", false));
                }
            }
        } catch (RuntimeException | LinkageError x) {
            // citizen service absent in this shape — the list just stays empty
        }
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    /**
     * The speaker name falls back to the dialog id, and the subtitle pairs the id with the node
     * count (0 when nodes is null). Unlike npcs, rows are sorted by id, not by shown name.
     */
    private static List<PickModel.Entry> dialogs(Ed e) {
        List<PickModel.Entry> out = new ArrayList<>();
        try {
            DialogService service = DialogService.getInstance();
            if (service != null) {
                for (DialogTree t : service.getAllDialogs()) {
                    if (t == null || t.id == null) {
                        continue;
                    }
                    String speaker = t.speakerName != null && !t.speakerName.isBlank()
                            ? t.speakerName : t.id;
                    int nodes = t.nodes != null ? t.nodes.size() : 0;
                    out.add(new PickModel.Entry(t.id, speaker,
                            t.id + " · " + e.t("aadmin.editor.pk.dialog_nodes", nodes), "",
                            null, initial(speaker), "", "muted", false));
                }
            }
        } catch (RuntimeException | LinkageError x) {
            // dialog system absent in this shape — the list just stays empty
        }
        out.sort((a, b) -> a.id().compareToIgnoreCase(b.id()));
        return out;
    }

    // ------------------------------------------------------------------ achievements / loot bags

    private static List<PickModel.Entry> achievements(Ed e) {
        // Achievements with a null id are skipped. The row whose id equals e.id gets the final
        // flag set. The disabled label appears only when the draft marks the id disabled, and its
        // tone is always warn.
        List<PickModel.Entry> out = new ArrayList<>();
        for (AchievementDefinition d : e.d.achievements()) {
            String id = d.getId();
            if (id == null) {
                continue;
            }
            String sub = id + " · " + Names.category(e, d.getCategory());
            boolean self = id.equals(e.id);
            out.add(new PickModel.Entry(id, e.d.displayName(id, e.lang), sub, "",
                    d.getIconItem(), null,
                    e.d.isDisabled(id) ? e.t("aadmin.editor.head.disabled") : "",
                    "warn", self));
        }
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    /**
     * Rows keep the order of lootbagIds. A known rarity, e.g. epic, reads
     * aadmin.editor.rarity.epic and uses tone rarity:epic; without contents the chip is empty and
     * muted.
     */
    private static List<PickModel.Entry> lootbags(Ed e) {
        List<PickModel.Entry> out = new ArrayList<>();
        for (String id : e.d.lookup().lootbagIds()) {
            RewardsView.Contents c = RewardsView.contents(id);
            String rarity = c != null ? c.rarity() : null;
            out.add(new PickModel.Entry(id, Names.lootbag(e, id), id, "",
                    c != null ? c.icon() : null, null,
                    rarity != null ? e.t("aadmin.editor.rarity." + rarity) : "",
                    rarity != null ? "rarity:" + rarity : "muted", false));
        }
        return out;
    }

    // ------------------------------------------------------------------ shared helpers

    /** Patterns a trigger of this target kind already uses somewhere, so they stay one click away. */
    private static Set<String> usedPatterns(Ed e, TriggerCatalog.TargetKind kind) {
        Set<String> out = new TreeSet<>();
        for (AchievementDefinition d : e.d.achievements()) {
            Trigger trig = d.getTrigger();
            TriggerCatalog.TriggerType t = trig != null ? TriggerCatalog.get(trig.getType()) : null;
            if (t == null || t.targetKind() != kind) {
                continue;
            }
            for (String target : TargetList.split(trig.getTarget())) {
                if (TargetList.isPattern(target)) {
                    out.add(target);
                }
            }
        }
        return out;
    }

    private static String initial(String id) {
        // Underscores become spaces before AaUi.initial, so forest_guard is passed as "forest
        // guard".
        return AaUi.initial(id == null ? "" : id.replace('_', ' '));
    }
}

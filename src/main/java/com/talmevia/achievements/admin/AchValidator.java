/*
 * Checks an admin draft of achievements, settings and translations and turns every problem into an
 * Issue with a severity, a message key, arguments, a jump target and a flag saying whether the
 * draft touched it. validate is the single entry point and fixes the output order: input errors,
 * unreadable files, each achievement in work order, deleted ids, duplicates, titles, settings,
 * then shadowed texts. Server facts come only through draft.lookup(), and item probes report only
 * on a definite Boolean.FALSE. Settings findings compare the current JSON with the saved baseline
 * to set the draft flag, and the console helpers find which ids changed console-run commands so
 * permission checks can block them.
 */
package com.talmevia.achievements.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.config.Title;
import com.talmevia.achievements.integration.MMOSkillTreeIntegration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The check rules plus the server probes.
 */
final class AchValidator {

    /**
     * Used with matches(), so the whole string must be '#' plus exactly six hex digits in either
     * case: "#ff00AA" passes, while "#fff" or "ff00aa" fails; the same rule serves title colors,
     * display colors and group prefix colors.
     */
    static final Pattern COLOR = Pattern.compile("#[0-9A-Fa-f]{6}");
    // Target shapes accepted for skill-level and level triggers
    private static final Pattern SKILL_LEVEL = Pattern.compile("(?i)([a-z_]+|total):\\d+");
    /**
     * One to five digits with no sign, so "10" or "99999" pass and "-1", "123456" or "10.5" fail.
     */
    private static final Pattern LEVEL = Pattern.compile("\\d{1,5}");

    /**
     * Matched exactly and case-sensitively, so "Item" is reported as an unknown reward type.
     */
    private static final Set<String> REWARD_TYPES = Set.of("item", "command", "lootbag", "mmo_xp");
    /**
     * Shared by the per-achievement difficulty warning and by the "points.<difficulty>" range
     * checks in settings; Set.of has no fixed iteration order, so the order of the points findings
     * is not stable.
     */
    private static final Set<String> DIFFICULTIES = Set.of("easy", "normal", "hard", "epic", "legendary");
    /**
     * Every rule name is appended to this, e.g. "id_format" becomes the message key
     * "aadmin.check.id_format".
     */
    private static final String KEY_PREFIX = "aadmin.check.";

    /**
     * Holds only static checks; never instantiated.
     */
    private AchValidator() {
    }

    /**
     * Runs every check against the current work copy and returns the findings in check order.
     */
    static List<Issue> validate(AchDraft draft) {
        // Copying into a new list lets the later checks append without writing into the draft's
        // own list, and puts the input errors before every other finding.
        List<Issue> out = new ArrayList<>(draft.inputErrors());
        files(draft, out);
        // Computed once here and shared by the reward checks and by deleted(), so both judge
        // console permission from the same set.
        Set<String> consoleChanged = consoleChangedIds(draft);

        for (AchievementDefinition def : draft.work().values()) {
            achievement(draft, def, consoleChanged, out);
        }
        deleted(draft, consoleChanged, out);
        duplicates(draft, out);
        titles(draft, out);
        settings(draft, out);
        texts(draft, out);
        return out;
    }

    private static void achievement(AchDraft draft, AchievementDefinition def,
                                    Set<String> consoleChanged, List<Issue> out) {
        // inDraft marks every finding of this achievement as draft-related; shipped standard ids
        // skip the id format and trigger-name rules only.
        String id = def.getId();
        boolean inDraft = draft.isChanged(id);
        boolean shipped = draft.isStandardId(id);
        boolean own = !shipped;            // shipped ids are exempt from the id rules
        Issues issues = new Issues(out, id, inDraft);

        if (own && !AchDraft.isValidId(id)) {
            issues.error("id_format", "id", id);
        }
        if (own && TriggerCatalog.isTriggerName(id)) {
            // an id must not collide with a trigger name
            issues.error("id_is_trigger", "id", id);
        }

        // A self reference is reported once and skipped, so it is not also reported as missing; a
        // missing id is skipped before the disabled test. Example: "a" requiring "a" and "b"
        // (absent) gives requires_self and requires_missing for "b".
        List<String> req = def.getRequiresList();
        for (String requirement : req) {
            if (requirement.equals(id)) {
                issues.error("requires_self", "requires", id);
                continue;
            }
            if (!draft.work().containsKey(requirement)) {
                issues.error("requires_missing", "requires", requirement);
                continue;
            }
            if (draft.isDisabled(requirement)) {
                // the requirement exists but is disabled -- worth noting, not an error
                issues.info("requires_disabled", "requires", requirement);
            }
        }
        // A fresh visiting set per achievement; an id that only leads into a cycle elsewhere (A
        // needs B, B needs C, C needs B) is flagged too, because the search from A reaches the
        // loop.
        if (cyclic(draft, id, new HashSet<>())) {
            issues.error("requires_cycle", "requires", id);
        }

        // type stays null when there is no trigger, and an unknown or null type leaves triggerType
        // null, which the branches below tell apart.
        String type = def.getTrigger() != null ? def.getTrigger().getType() : null;
        TriggerCatalog.TriggerType triggerType = TriggerCatalog.get(type);
        if (def.getTrigger() == null) {
            issues.error("trigger_missing", "trigger.type");
        } else if (triggerType == null) {
            // String.valueOf turns a null type into the text "null" for the message.
            issues.error("trigger_unknown", "trigger.type", String.valueOf(type));
        } else {
            // The stored type is an alias key; the message shows both the alias and the canonical
            // id it resolves to.
            if (TriggerCatalog.ALIASES.containsKey(type)) {
                issues.info("trigger_alias", "trigger.type", type, triggerType.id());
            }
            if (!triggerType.fires()) {
                issues.warning("trigger_never_fires", "trigger.type", triggerType.id());
            }
            // Availability is probed through the draft's lookup; the message names the mod the
            // trigger type needs.
            if (!triggerType.available(draft.lookup())) {
                issues.warning("trigger_mod_missing", "trigger.type",
                        triggerType.id(), triggerType.mod());
            }

            // Countless triggers ignore the count, so only the others require count >= 1; e.g.
            // count 0 on a counted trigger is count_low.
            int count = def.getTrigger().getCount();
            if (!triggerType.countless() && count < 1) {
                issues.error("count_low", "trigger.count", count);
            }
            if ("auto_on_prerequisites".equals(triggerType.id()) && req.isEmpty()) {
                // it can never fire without prerequisites
                issues.error("auto_without_requires", "requires");
            }

            // The target rules run only for a known trigger type, since they depend on its target
            // kind.
            target(draft, def, triggerType, issues);

            // a risky trigger only matters when it pays out
            if (triggerType.risk() != TriggerCatalog.Risk.NONE
                    && !def.getRewards().isEmpty() && (own || inDraft)) {
                issues.warning("abuse_reward", "trigger.type", triggerType.id());
            }
            // an "any" target on a total-capable trigger counts retroactively
            if (inDraft && triggerType.totalCapable() && def.getTrigger().isAnyTarget()
                    && !triggerType.countless()) {
                issues.info("retroactive_any", "trigger.count", triggerType.id());
            }
        }

        // Index i is passed zero-based; reward() turns it into the field "reward:i" and the
        // one-based number shown to the user.
        List<Reward> rewards = def.getRewards();
        for (int i = 0; i < rewards.size(); i++) {
            reward(draft, id, rewards.get(i), i, consoleChanged.contains(id), issues);
        }

        // A null difficulty is accepted silently; any other value must be one of the lowercase
        // names exactly.
        if (def.getDifficulty() != null && !DIFFICULTIES.contains(def.getDifficulty())) {
            issues.warning("difficulty_unknown", "difficulty", def.getDifficulty());
        }

        // Only a definite FALSE from the probe warns, so a null answer from itemExists reports
        // nothing.
        if (def.getIconItem() != null && !def.getIconItem().isBlank()
                && Boolean.FALSE.equals(draft.lookup().itemExists(def.getIconItem()))) {
            issues.warning("icon_unknown", "icon", def.getIconItem());
        }

        Title title = def.getTitle();
        if (title != null) {
            String tid = title.getId();
            // A blank title id is a warning for every achievement; the format rule applies only to
            // own ids.
            if (tid == null || tid.isBlank()) {
                issues.warning("title_id_missing", "title.id");
            } else if (own && !AchDraft.isValidId(tid)) {
                issues.error("title_id_format", "title.id", tid);
            }
            // the color is read raw, as it is serialized
            String color = rawTitleColor(def);
            // A missing or non-string serialized color yields null and is not checked.
            if (color != null && !COLOR.matcher(color).matches()) {
                issues.error("color_format", "title.color", color);
            }
        }

        TranslationDraft translations = draft.translations();
        // Only the en-US translation is required; other languages are not checked here.
        if (!translations.has(AchDraft.nameKey(id), "en-US")) {
            issues.warning("name_missing_en", "name");
        }
        if (!translations.has(AchDraft.descKey(id), "en-US")) {
            // quieter than the name
            issues.info("description_missing_en", "description");
        }

        // the entry has a standard file but is loaded from neither the override nor the standard source
        AchContent.Entry entry = draft.base().entry(draft.savedIdOf(id));
        if (entry != null && entry.source() != Source.OVERRIDE
                && entry.source() != Source.STANDARD && entry.standardFile() != null) {
            issues.info("standard_file_off", "source", DraftDiff.fileName(entry.standardFile()));
        }

        // an edit would be written into a custom file that cannot be read
        if (inDraft) {
            // sourceFile is the file this edit would be written to; the error needs that file
            // loaded with a problem and listed in CUSTOM_FILES.
            String file = draft.sourceFile(id);
            AchContent.FileDoc doc = draft.base().file(file);
            if (doc != null && doc.problem() != null && AchContent.CUSTOM_FILES.contains(file)) {
                issues.error("target_file_unreadable", "source", DraftDiff.fileName(file));
            }
        }
    }

    private static void target(AchDraft draft, AchievementDefinition def,
                               TriggerCatalog.TriggerType triggerType, Issues issues) {
        // Only null, blank or the exact lowercase "any" count as an any-target; "ANY" is treated
        // as a real target.
        String target = def.getTrigger().getTarget();
        boolean any = target == null || target.isBlank() || target.equals("any");

        switch (triggerType.targetKind()) {
            case NONE -> {
                // harmless either way -- only worth a look when someone typed something in
                if (!any && !triggerType.id().equals("player_kills")) {
                    issues.warning("target_ignored", "trigger.target", target);
                }
            }
            case ITEM -> {
                // patterns and lists can't be probed; only plain ids are
                if (!any && plain(target) && Boolean.FALSE.equals(draft.lookup().itemExists(target))) {
                    issues.warning("target_item_unknown", "trigger.target", target);
                }
            }
            case SKILL_LEVEL -> {
                // An any-target also falls into the else branch, so a skill-level trigger always
                // needs a concrete "skill:level"; String.valueOf covers a null target. The pattern
                // ignores case, so "mining:10" passes here but fails mmoSends, which wants
                // "MINING:10".
                if (!any && SKILL_LEVEL.matcher(target).matches()) {
                    // only skill_level is checked against the MMO milestones
                    if (triggerType.id().equals("skill_level") && !mmoSends(target)) {
                        // a level between milestones is accepted but never fires
                        issues.warning("skill_level_never", "trigger.target", target,
                                joined(MMOSkillTreeIntegration.getMilestoneLevels()),
                                joined(MMOSkillTreeIntegration.getTotalLevelMilestones()));
                    }
                } else {
                    issues.error("target_format", "trigger.target", String.valueOf(target),
                            "SKILL:10");
                }
            }
            case LEVEL -> {
                // An any-target is accepted here, unlike the skill-level case; "abc" or "123456"
                // is a format error with the hint "10".
                if (!any && !LEVEL.matcher(target).matches()) {
                    issues.error("target_format", "trigger.target", target, "10");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Whether a skill:level target names a milestone level the MMO integration reports.
     */
    static boolean mmoSends(String target) {
        // Expects a target with a colon, as guaranteed when it follows a SKILL_LEVEL match.
        int colon = target.indexOf(':');
        String skill = target.substring(0, colon);
        int level;
        try {
            // Digits too long for an int throw here, so "total:99999999999" simply yields false.
            level = Integer.parseInt(target.substring(colon + 1));
        } catch (NumberFormatException e) {
            return false;
        }

        // Case rules: "Total:50" and "mining:50" both return false, while "total:50" and
        // "MINING:50" go on to the milestone lookup.
        boolean total = skill.equalsIgnoreCase("total");
        if (total && !skill.equals("total")) {
            return false;                                   // only lowercase "total"
        }
        if (!total && !skill.equals(skill.toUpperCase(Locale.ROOT))) {
            return false;                                   // skill ids are uppercase
        }

        // Linear search of the matching milestone list; "total:100" returns true only if 100 is
        // among the total-level milestones.
        int[] levels = total ? MMOSkillTreeIntegration.getTotalLevelMilestones()
                : MMOSkillTreeIntegration.getMilestoneLevels();
        for (int milestone : levels) {
            if (milestone == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins with ", " and no trailing separator, e.g. {10, 25, 50} gives "10, 25, 50"; an empty
     * array gives "".
     */
    private static String joined(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Any ':' also rules out namespaced ids such as "mod:item", so those are never probed.
     */
    private static boolean plain(String target) {
        // wildcards, lists, prefixes and any-forms are not single item ids
        return !target.contains("*") && !target.contains(",") && !target.endsWith("_")
                && !target.contains(":") && !target.startsWith("any");
    }

    private static void reward(AchDraft draft, String id, Reward reward, int i,
                               boolean consoleChanged, Issues issues) {
        // E.g. i = 0 gives the field path "reward:0" and the displayed number 1.
        String prefix = "reward:" + i;
        int number = i + 1;
        String type = reward.getType();

        // An unknown or null type ends this reward's checks, so no field rules run for it.
        if (type == null || !REWARD_TYPES.contains(type)) {
            issues.error("reward_type", prefix, number, String.valueOf(type));
            return;
        }
        switch (type) {
            case "item" -> {
                // A missing item id is an error and skips the probe; an unknown id is an error
                // only on a definite FALSE.
                if (reward.getItemId() == null || reward.getItemId().isBlank()) {
                    issues.error("reward_item_missing", prefix + ":item", number);
                } else if (Boolean.FALSE.equals(draft.lookup().itemExists(reward.getItemId()))) {
                    issues.error("reward_item_unknown", prefix + ":item", number, reward.getItemId());
                }
                // The serialized amount is read rather than the getter's value, so a missing
                // amount counts as 0 and warns.
                if (rawAmount(reward) <= 0) {
                    // no positive amount in the serialized reward, so the default applies
                    issues.warning("reward_amount_default", prefix + ":amount", number);
                }
            }
            case "lootbag" -> {
                // lootbagExists returns a plain boolean, so any negative answer is an error.
                if (reward.getLootbagId() == null || reward.getLootbagId().isBlank()) {
                    issues.error("reward_lootbag_missing", prefix + ":lootbag", number);
                } else if (!draft.lookup().lootbagExists(reward.getLootbagId())) {
                    issues.error("reward_lootbag_unknown", prefix + ":lootbag", number,
                            reward.getLootbagId());
                }
            }
            case "mmo_xp" -> {
                // An empty skill list turns off the unknown-skill test; "all" is accepted in any
                // case and other names are upper-cased before lookup.
                List<String> skills = draft.lookup().skillNames();
                String skill = reward.getSkill();
                if (skill == null || skill.isBlank()) {
                    issues.error("reward_skill_missing", prefix + ":skill", number);
                } else if (!draft.lookup().modAvailable("mmo")) {
                    issues.info("reward_mmo_missing", prefix + ":skill", number);
                } else if (!skill.equalsIgnoreCase("all") && !skills.isEmpty()
                        && !skills.contains(skill.toUpperCase(Locale.ROOT))) {
                    issues.warning("reward_skill_unknown", prefix + ":skill", number, skill);
                }
                if (rawAmount(reward) <= 0) {
                    issues.warning("reward_amount_default", prefix + ":amount", number);
                }
            }
            case "command" -> {
                if (reward.getCommand() == null || reward.getCommand().isBlank()) {
                    issues.error("reward_command_missing", prefix + ":command", number);
                }
                // The serialized executor is checked case-insensitively; a missing one yields null
                // and is not reported.
                String ex = rawExecutor(reward);
                if (ex != null && !ex.equalsIgnoreCase("player") && !ex.equalsIgnoreCase("console")) {
                    issues.warning("reward_executor_unknown", prefix + ":executor", number, ex);
                }
                // Needs a console-run command, a changed console signature for this achievement,
                // and no console permission in the draft.
                if (isConsole(reward) && consoleChanged && !draft.mayConsole()) {
                    // this editor may not change console commands
                    issues.error("console_denied", prefix + ":command", number);
                }
            }
            default -> {
            }
        }
    }

    /**
     * For each deleted saved id: a console permission check and a requires_deleted error on every
     * remaining achievement that still requires it.
     */
    private static void deleted(AchDraft draft, Set<String> consoleChanged, List<Issue> out) {
        for (String saved : draft.deletedSet()) {
            if (consoleChanged.contains(saved) && !draft.mayConsole()) {
                out.add(new Issue(Severity.ERROR, KEY_PREFIX + "console_delete_denied",
                        new Object[]{saved}, new JumpTarget("list", saved, null), true));
            }
            // a surviving requires now points into the void
            for (AchievementDefinition other : draft.work().values()) {
                // Matching is by the saved id, since requirements name achievements by id.
                if (other.getRequiresList().contains(saved)) {
                    out.add(new Issue(Severity.ERROR, KEY_PREFIX + "requires_deleted",
                            new Object[]{saved},
                            JumpTarget.achievement(other.getId(), "requires"), true));
                }
            }
        }
    }

    /**
     * Ids listed in dedupe() are skipped; the rest give one error per distinct id, dropped file
     * and index.
     */
    private static void duplicates(AchDraft draft, List<Issue> out) {
        Set<String> seen = new HashSet<>();
        for (AchContent.Duplicate dup : draft.base().duplicates) {
            if (draft.dedupe().contains(dup.id())) {
                continue;
            }
            // one row per file and index
            if (!seen.add(dup.id() + "|" + dup.droppedFile() + "|" + dup.droppedIndex())) {
                continue;
            }
            // The jump goes to the current name when one is found, else to the duplicated id;
            // inDraft needs a current name that the draft changed.
            String current = currentIdOf(draft, dup.id());
            boolean inDraft = current != null && draft.isChanged(current);
            out.add(new Issue(Severity.ERROR, KEY_PREFIX + "duplicate",
                    new Object[]{dup.id(), DraftDiff.fileName(dup.droppedFile()),
                            DraftDiff.fileName(dup.keptFile())},
                    JumpTarget.achievement(current != null ? current : dup.id(), "source"), inDraft));
        }
    }

    /**
     * anyChanged is true when the title text was edited or any achievement carrying the title
     * changed, so the missing-text warning is draft-related in either case.
     */
    private static void titles(AchDraft draft, List<Issue> out) {
        for (TitleInfo title : draft.titles()) {
            boolean edited = draft.translations().isEdited(title.textKey());
            boolean anyChanged = edited;
            for (String achievementId : title.achievements()) {
                anyChanged |= draft.isChanged(achievementId);
            }

            if (!draft.translations().has(title.textKey(), "en-US")) {
                out.add(new Issue(Severity.WARNING, KEY_PREFIX + "title_text_missing",
                        new Object[]{title.titleId()},
                        JumpTarget.title(title.titleId(), "text"), anyChanged));
            }
            if (title.shared() && edited) {
                // the edited text is shared by several achievements
                out.add(new Issue(Severity.INFO, KEY_PREFIX + "title_shared",
                        new Object[]{title.titleId(), title.achievements().size()},
                        JumpTarget.title(title.titleId(), "text"), true));
            }
        }
    }

    /**
     * Each edited text, per language, that a language pack overrides gives a warning naming the
     * pack.
     */
    private static void texts(AchDraft draft, List<Issue> out) {
        // an edited text that a language pack overrides
        TranslationDraft translations = draft.translations();
        for (var byLang : translations.edits().entrySet()) {
            for (String key : byLang.getValue().keySet()) {
                // A null result means no pack overrides this key in this language, so nothing is
                // reported.
                var pack = translations.packOverride(key, byLang.getKey());
                if (pack == null) {
                    continue;
                }
                out.add(new Issue(Severity.WARNING, KEY_PREFIX + "text_pack_shadow",
                        new Object[]{key, byLang.getKey(), pack}, textTarget(draft, key), true));
            }
        }
    }

    /**
     * Where a translation key is edited; null for keys of no known kind.
     */
    private static JumpTarget textTarget(AchDraft draft, String key) {
        // Prefixes map to jump targets, e.g. "achievements.desc.first_kill" jumps to achievement
        // "first_kill", field "description".
        if (key.startsWith("achievements.name.")) {
            return JumpTarget.achievement(key.substring("achievements.name.".length()), "name");
        }
        if (key.startsWith("achievements.desc.")) {
            return JumpTarget.achievement(key.substring("achievements.desc.".length()), "description");
        }
        if (key.startsWith("achievements.title.")) {
            return JumpTarget.title(key.substring("achievements.title.".length()), "text");
        }
        if (key.startsWith("achievements.book.cat.")) {
            return JumpTarget.category(key.substring("achievements.book.cat.".length()), "name");
        }
        return null;
    }

    /**
     * Every loaded file that has a problem yields one error, whether or not the draft changed it.
     */
    private static void files(AchDraft draft, List<Issue> out) {
        for (AchContent.FileDoc fileDoc : draft.base().files.values()) {
            if (fileDoc.problem() == null) {
                continue;
            }
            boolean config = fileDoc.rel().equals("config.json");
            // config.json counts as draft-related when any setting changed; other files when a
            // changed achievement writes there or a deleted one came from there.
            boolean inDraft = config ? settingsChanged(draft) : touchesFile(draft, fileDoc.rel());
            // The config is not an achievement: it points at the first setting instead
            JumpTarget target = config
                    ? JumpTarget.settings("language")
                    : new JumpTarget("list", null, null);
            out.add(new Issue(Severity.ERROR, KEY_PREFIX + (config ? "settings_unreadable" : "file_unreadable"),
                    new Object[]{fileDoc.rel(), shortMessage(fileDoc.problem())}, target, inDraft));
        }
    }

    /**
     * Checks changed achievements by their target file first, then deleted ids by the file their
     * saved entry came from.
     */
    private static boolean touchesFile(AchDraft draft, String rel) {
        for (String id : draft.work().keySet()) {
            if (draft.isChanged(id) && rel.equals(draft.sourceFile(id))) {
                return true;
            }
        }
        for (String saved : draft.deletedSet()) {
            AchContent.Entry entry = draft.base().entry(saved);
            if (entry != null && rel.equals(entry.file())) {
                return true;
            }
        }
        return false;
    }

    /**
     * All setting findings are flagged by whether their own path differs from the baseline, except
     * the type check, which is always a draft issue.
     */
    private static void settings(AchDraft draft, List<Issue> out) {
        JsonObject current = draft.settings();
        JsonObject baseline = draft.base().settings;

        // The whole type check first -- if this fails, nothing else is readable
        try {
            // A whole parse into ConfigData; any RuntimeException from Gson ends the settings
            // checks after one error, since the later checks assume readable values.
            AchContentLoader.GSON.fromJson(current, AchievementConfig.ConfigData.class);
        } catch (RuntimeException e) {
            out.add(new Issue(Severity.ERROR, KEY_PREFIX + "settings_type",
                    new Object[]{shortMessage(e.getMessage())}, JumpTarget.settings("language"), true));
            return;
        }

        color(current, baseline, "display.titleColor", out);
        color(current, baseline, "display.rpgLevelColor", out);
        choice(current, baseline, "display.displayMode", Set.of("nametag", "chat", "both"), out);
        choice(current, baseline, "display.titlePosition", Set.of("prefix", "above", "below"), out);
        choice(current, baseline, "display.rpgLevelPosition",
                Set.of("before_name", "after_name", "after_title"), out);
        choice(current, baseline, "notifications.displayMode", Set.of("chat", "banner", "both"), out);

        // A max of Integer.MAX_VALUE means no upper bound and selects the setting_min message:
        // saveIntervalSeconds 5 gives [path, 5, 10], while hotbarSlot 9 gives setting_range with
        // [path, 9, 0, 8].
        range(current, baseline, "tracking.saveIntervalSeconds", 10, Integer.MAX_VALUE, out);
        range(current, baseline, "notifications.displayDurationMs", 500, 120_000, out);
        range(current, baseline, "export.intervalSeconds", 10, Integer.MAX_VALUE, out);
        range(current, baseline, "export.leaderboardSize", 1, 10_000, out);
        range(current, baseline, "export.recentUnlocksSize", 1, 10_000, out);
        range(current, baseline, "item.hotbarSlot", 0, 8, out);
        range(current, baseline, "item.giveDelaySeconds", 0, 600, out);
        for (String diff : DIFFICULTIES) {
            range(current, baseline, "points." + diff, 0, 1_000_000, out);
        }

        // each format must keep its placeholder
        placeholder(current, baseline, "display.nametagFormat", "{name}", out);
        placeholder(current, baseline, "display.chatFormat", "{message}", out);
        placeholder(current, baseline, "notifications.broadcastFormat", "{achievement}", out);

        // The configured item is probed only when its value changed, and only a definite FALSE
        // warns.
        JsonElement itemId = JsonDiff.get(current, "item.itemId");
        if (!JsonDiff.isAbsent(itemId) && itemId.isJsonPrimitive()
                && changed(current, baseline, "item.itemId")
                && Boolean.FALSE.equals(draft.lookup().itemExists(itemId.getAsString()))) {
            out.add(new Issue(Severity.WARNING, KEY_PREFIX + "item_unknown",
                    new Object[]{itemId.getAsString()}, JumpTarget.settings("item.itemId"), true));
        }

        // Group prefix names and colors are checked per group the draft lists.
        prefixes(draft, current, baseline, out);

        // A disabled id that no longer exists counts as a draft issue only when the list changed
        for (String id : draft.disabledIds()) {
            if (!draft.work().containsKey(id)) {
                out.add(new Issue(Severity.WARNING, KEY_PREFIX + "disabled_unknown",
                        new Object[]{id}, JumpTarget.settings("disabledAchievements"),
                        changed(current, baseline, "disabledAchievements")));
            }
        }
    }

    private static void prefixes(AchDraft draft, JsonObject current, JsonObject baseline,
                                 List<Issue> out) {
        // Group names must be 1 to 32 of lowercase letters, digits, '_' or '-'; "VIP" or a
        // 33-character name is an error.
        for (String group : draft.prefixGroups()) {
            String path = "groupPrefixes." + group;
            boolean inDraft = changed(current, baseline, path);
            if (!group.matches("[a-z0-9_-]{1,32}")) {
                out.add(new Issue(Severity.ERROR, KEY_PREFIX + "prefix_name",
                        new Object[]{group}, JumpTarget.settings(path), inDraft));
            }
            // A null or absent color is accepted; a non-string or badly formed one is an error.
            JsonElement color = JsonDiff.get(current, path + ".color");
            if (!JsonDiff.isAbsent(color) && !color.isJsonNull()
                    && (!color.isJsonPrimitive() || !COLOR.matcher(color.getAsString()).matches())) {
                out.add(new Issue(Severity.ERROR, KEY_PREFIX + "color_format",
                        new Object[]{JsonDiff.text(color)},
                        JumpTarget.settings(path + ".color"), inDraft));
            }
        }
    }

    /**
     * Absent or JSON null passes; any other value must be a string matching COLOR.
     */
    private static void color(JsonObject current, JsonObject baseline, String path, List<Issue> out) {
        JsonElement value = JsonDiff.get(current, path);
        if (JsonDiff.isAbsent(value) || value.isJsonNull()) {
            // absent or null leaves the color unset
            return;
        }
        if (!value.isJsonPrimitive() || !COLOR.matcher(value.getAsString()).matches()) {
            out.add(new Issue(Severity.ERROR, KEY_PREFIX + "color_format",
                    new Object[]{JsonDiff.text(value)}, JumpTarget.settings(path), changed(current, baseline, path)));
        }
    }

    /**
     * Compared case-sensitively as text, so "Chat" or a number such as 5 (read as "5") is
     * rejected.
     */
    private static void choice(JsonObject current, JsonObject baseline, String path,
                               Set<String> allowed, List<Issue> out) {
        JsonElement value = JsonDiff.get(current, path);
        if (JsonDiff.isAbsent(value) || value.isJsonNull()) {
            return;
        }
        if (!value.isJsonPrimitive() || !allowed.contains(value.getAsString())) {
            out.add(new Issue(Severity.ERROR, KEY_PREFIX + "setting_choice",
                    new Object[]{path, JsonDiff.text(value)}, JumpTarget.settings(path), changed(current, baseline, path)));
        }
    }

    private static void range(JsonObject current, JsonObject baseline, String path,
                              long min, long max, List<Issue> out) {
        JsonElement value = JsonDiff.get(current, path);
        // The bounds are compared as long, so a huge value such as 3000000000 for hotbarSlot is
        // still caught as out of range.
        if (JsonDiff.isAbsent(value) || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            // non-numbers are left to the type check
            return;
        }
        long number = value.getAsLong();
        if (number < min || number > max) {
            boolean open = max == Integer.MAX_VALUE;
            out.add(new Issue(Severity.ERROR, KEY_PREFIX + (open ? "setting_min" : "setting_range"),
                    open ? new Object[]{path, number, min} : new Object[]{path, number, min, max},
                    JumpTarget.settings(path), changed(current, baseline, path)));
        }
    }

    /**
     * The token is a literal substring test, and an unchanged format missing it is not reported.
     */
    private static void placeholder(JsonObject current, JsonObject baseline, String path,
                                    String token, List<Issue> out) {
        JsonElement value = JsonDiff.get(current, path);
        if (JsonDiff.isAbsent(value) || !value.isJsonPrimitive()) {
            return;
        }
        if (!value.getAsString().contains(token) && changed(current, baseline, path)) {
            // only a changed format is reported
            out.add(new Issue(Severity.WARNING, KEY_PREFIX + "format_placeholder",
                    new Object[]{path, token}, JumpTarget.settings(path), true));
        }
    }

    /**
     * Compares the value at one dotted path in current and baseline; a value added, removed or
     * altered counts as changed.
     */
    private static boolean changed(JsonObject current, JsonObject baseline, String path) {
        return !JsonDiff.same(JsonDiff.get(current, path), JsonDiff.get(baseline, path));
    }

    /**
     * Compares the whole settings object with the baseline, so any single setting change makes
     * this true.
     */
    static boolean settingsChanged(AchDraft draft) {
        return !JsonDiff.same(draft.settings(), draft.base().settings);
    }

    /**
     * The ids whose console-command rewards changed, plus deleted ids that had any.
     */
    static Set<String> consoleChangedIds(AchDraft draft) {
        // A new achievement has an empty before-signature, so it appears here only if it has
        // console commands; the lists are compared in order, so reordering two console rewards
        // also counts as a change.
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, AchievementDefinition> work : draft.work().entrySet()) {
            AchContent.Entry entry = draft.base().entry(draft.savedIdOf(work.getKey()));
            List<String> before = entry != null ? consoleSignature(entry.def()) : List.of();
            if (!before.equals(consoleSignature(work.getValue()))) {
                out.add(work.getKey());
            }
        }
        // Deleted ids count whenever their saved definition had any console-run reward.
        for (String saved : draft.deletedSet()) {
            AchContent.Entry entry = draft.base().entry(saved);
            if (entry != null && !consoleSignature(entry.def()).isEmpty()) {
                out.add(saved);
            }
        }
        return out;
    }

    /**
     * Whether the draft touches anything that runs with console authority.
     */
    static boolean consoleChanged(AchDraft draft) {
        // True as soon as one achievement's console signature changed or a deleted one had console
        // rewards.
        return !consoleChangedIds(draft).isEmpty();
    }

    /** The console-relevant part of an achievement -- empty when there is no definition. */
    static List<String> consoleSignature(AchievementDefinition def) {
        // Each console reward becomes "command|executor" with the executor lower-cased, so "say
        // hi" run by "CONSOLE" gives "say hi|console" and a change in executor case alone is not a
        // change; a null command becomes "".
        List<String> out = new ArrayList<>();
        if (def == null) {
            return out;
        }
        for (Reward reward : def.getRewards()) {
            if (reward != null && isConsole(reward)) {
                out.add(Objects.toString(reward.getCommand(), "") + "|"
                        + reward.getExecutor().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /**
     * Every command reward whose executor is not "player" in any case counts as console-run,
     * including unknown executors.
     */
    static boolean isConsole(Reward reward) {
        return "command".equals(reward.getType())
                && !"player".equalsIgnoreCase(reward.getExecutor());
    }

    /** The executor as serialized, not as the getter returns it. */
    private static String rawExecutor(Reward reward) {
        // The reward is serialized with the loader's Gson and the field read back, so this is the
        // stored value; missing or non-primitive gives null.
        JsonElement element = AchContentLoader.GSON.toJsonTree(reward).getAsJsonObject().get("executor");
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** The amount as serialized -- 0 when it is missing. */
    private static int rawAmount(Reward reward) {
        // Missing or non-primitive amount gives 0, which the reward checks treat as not set.
        JsonElement element = AchContentLoader.GSON.toJsonTree(reward).getAsJsonObject().get("amount");
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : 0;
    }

    /** The title color as serialized. */
    private static String rawTitleColor(AchievementDefinition def) {
        // No title means no color; otherwise the title is serialized and its raw color field read,
        // null when absent or not a primitive.
        if (def.getTitle() == null) {
            return null;
        }
        JsonElement colorElement = AchContentLoader.GSON.toJsonTree(def.getTitle()).getAsJsonObject().get("color");
        return colorElement != null && colorElement.isJsonPrimitive()
                ? colorElement.getAsString() : null;
    }

    /**
     * Depth-first search where visiting holds the current path; removing the id on the way back
     * keeps a diamond (A needs B and C, both need D) from counting as a cycle, and ids without a
     * definition end the path.
     */
    private static boolean cyclic(AchDraft draft, String id, Set<String> visiting) {
        if (!visiting.add(id)) {
            return true;
        }
        AchievementDefinition def = draft.work().get(id);
        if (def != null) {
            for (String requirement : def.getRequiresList()) {
                // Self references are skipped here because achievement() already reports them as
                // requires_self.
                if (!requirement.equals(id) && cyclic(draft, requirement, visiting)) {
                    return true;
                }
            }
        }
        visiting.remove(id);
        return false;
    }

    /** The draft id for a saved id -- null when it no longer exists. */
    private static String currentIdOf(AchDraft draft, String savedId) {
        // The saved id still exists under its own name only if the draft maps it back to itself.
        if (draft.work().containsKey(savedId) && draft.savedIdOf(savedId).equals(savedId)) {
            return savedId;
        }
        // A renamed achievement is found by the entry whose value is the saved id; its key is the
        // current name.
        for (Map.Entry<String, String> rename : draft.renames().entrySet()) {
            if (rename.getValue().equals(savedId)) {
                return rename.getKey();
            }
        }
        // an untouched duplicate is alive under its own name
        return draft.work().containsKey(savedId) ? savedId : null;
    }

    /**
     * A null message becomes "?"; newlines become spaces and anything over 120 characters is cut
     * to 119 plus an ellipsis, e.g. 200 characters become 120.
     */
    private static String shortMessage(String message) {
        if (message == null) {
            return "?";
        }
        // one line, short enough for a tooltip
        String one = message.replace('\n', ' ');
        return one.length() > 120 ? one.substring(0, 119) + "…" : one;
    }

    /**
     * Per-achievement findings share the id, the field and the DRAFT flag.
     */
    private record Issues(List<Issue> out, String id, boolean inDraft) {

        /**
         * Each helper adds one finding with the rule's full key and a jump to this achievement's
         * field, carrying the draft flag fixed when the record was made.
         */
        void error(String rule, String field, Object... args) {
            out.add(new Issue(Severity.ERROR, KEY_PREFIX + rule, args,
                    JumpTarget.achievement(id, field), inDraft));
        }

        void warning(String rule, String field, Object... args) {
            out.add(new Issue(Severity.WARNING, KEY_PREFIX + rule, args,
                    JumpTarget.achievement(id, field), inDraft));
        }

        void info(String rule, String field, Object... args) {
            out.add(new Issue(Severity.INFO, KEY_PREFIX + rule, args,
                    JumpTarget.achievement(id, field), inDraft));
        }
    }

    /** Compact key/severity pairs. */
    static Map<String, Severity> keys(List<Issue> issues) {
        // Insertion order is kept; a key seen twice keeps its first position but takes the later
        // issue's severity.
        Map<String, Severity> out = new LinkedHashMap<>();
        for (Issue issue : issues) {
            out.put(issue.key(), issue.severity());
        }
        return out;
    }
}

/*
 * Builds the References for one achievement in a draft. It gathers local references from the
 * draft's other achievements and its disabled list, then read-only references from the context's
 * quest and core-dialog uses. External uses are matched against both the current id and the saved
 * id, so references are still found after an unsaved rename. Player counts are fetched under the
 * saved id when there is one.
 */
package com.talmevia.achievements.admin;

import com.talmevia.achievements.config.AchievementDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds what references an achievement: draft achievements that require it or share its
 * title, the disabled list, quests/chapters and core dialogs, plus the player counts.
 * Local references are editable; quest, chapter and dialog references are read-only.
 */
final class ReferenceFinder {
    private ReferenceFinder() {}

    // ───── references + player counts ──────────────────────────────────

    static References references(AchDraft d, String id) {
        List<References.Ref> refs = new ArrayList<>();
        // def is null when the id is not in the draft; then there is no title id and no
        // title-sharing checks run.
        AchievementDefinition def = d.work().get(id);
        String saved = d.savedIdOf(id);
        // 1) requires entries + shared title.
        String titleId = def != null && def.getTitle() != null ? def.getTitle().getId() : null;
        for (AchievementDefinition other : d.work().values()) {
            // The achievement itself is skipped, so it never lists itself as requiring or sharing
            // its own title.
            if (other.getId().equals(id)) continue;
            if (other.getRequiresList().contains(id)) {
                refs.add(new References.Ref(References.Type.REQUIRES, other.getId(), null,
                        JumpTarget.achievement(other.getId(), "requires"), true));
            }
            // Blank title ids are ignored, so untitled achievements are not reported as sharing a
            // title.
            if (titleId != null && !titleId.isBlank() && other.getTitle() != null
                    && titleId.equals(other.getTitle().getId())) {
                refs.add(new References.Ref(References.Type.TITLE_SHARED, other.getId(), titleId,
                        JumpTarget.achievement(other.getId(), "title.id"), true));
            }
        }
        // 2) disabled list.
        if (d.isDisabled(id)) {
            refs.add(new References.Ref(References.Type.DISABLED_LIST, id, null,
                    JumpTarget.settings("disabledAchievements"), true));
        }
        // 3+4) quests and chapters — read-only, with the use kind as detail.
        AchContext ctx = d.ctx();
        for (AchContext.QuestUse u : ctx.questUses()) {
            // saved may be null, in which case equals(null) is simply false and only the current
            // id matches.
            boolean idUse = u.value().equals(id) || u.value().equals(saved);
            boolean titleUse = titleId != null && u.value().equals(titleId);
            boolean chapter = "chapter".equals(u.ownerKind());
            References.Type type = null;
            // The use kind decides the type; chapter rewards of an achievement or a title both map
            // to CHAPTER_REWARD, with the kind kept as detail to tell them apart.
            if (idUse && "prerequisite".equals(u.kind())) type = References.Type.QUEST_PREREQUISITE;
            else if (idUse && "reward_achievement".equals(u.kind())) type = chapter
                    ? References.Type.CHAPTER_REWARD : References.Type.QUEST_REWARD;
            else if (titleUse && "reward_title".equals(u.kind())) type = chapter
                    ? References.Type.CHAPTER_REWARD : References.Type.QUEST_TITLE;
            // External references have no jump target and are marked not editable.
            if (type != null) refs.add(new References.Ref(type, u.ownerId(), u.kind(), null, false));
        }
        // 5) core-mod dialogs — read-only.
        for (AchContext.DialogUse u : ctx.coreDialogUses()) {
            // Dialog values are trimmed before comparing, and only ids match; titles are not
            // checked against dialogs.
            if (u.value() != null && (u.value().trim().equals(id) || u.value().trim().equals(saved))) {
                refs.add(new References.Ref(References.Type.CORE_DIALOG, u.dialogId(),
                        u.nodeId(), null, false));
            }
        }
        return new References(id, refs, ctx.playerCounts(saved != null ? saved : id));
    }

}

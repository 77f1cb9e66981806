/*
 * Renders the editor's preview panel: a book-style card of the achievement being edited, followed
 * by an impact box describing what the current draft would do to players. render reads everything
 * from the Ed context. Names and descriptions come from the draft translations in the selected
 * preview language, falling back per key when a value is blank. When there is no definition, empty
 * blanks every element instead. The impact result is stored on e.st keyed by achievement id, and
 * owner counts reuse RefsView's stored references, so repeated renders for the same id reuse
 * earlier results.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.ImpactPreview;
import com.talmevia.achievements.admin.References;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.admin.TriggerCatalog;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.config.Title;
import com.talmevia.achievements.config.Trigger;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.editor.model.ChainNav;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.aadmin.editor.model.RewardEdits;
import com.talmevia.achievements.ui.aadmin.editor.model.TargetList;
import com.talmevia.achievements.ui.aadmin.editor.model.TitleColors;
import com.talmevia.achievements.ui.book.BookModel;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview of the edited achievement as it would appear in the book, plus the
 * impact the current draft would have on players.
 */
final class PreviewView {

    /**
     * Upper bound on drawn reward cells; it is also part of the grid's rebuild key, so extra
     * rewards beyond it do not force a rebuild.
     */
    private static final int MAX_CELLS = 7;

    private PreviewView() {}

    /**
     * The impact header is set before the null check so the section is labelled in both the empty
     * and the filled state.
     */
    static void render(UICommandBuilder ui, Ed e) {
        AchievementDefinition def = e.def;
        EdUi.section(ui, "#PvSec", e.t("aadmin.editor.pv.sec"));

        ui.set("#ImSec.Text", e.t("aadmin.editor.im.sec"));
        if (def == null) {
            empty(ui, e);
            return;
        }

        TranslationDraft tr = e.d.translations();
        // The language chosen here is used for every translation lookup below and for the fallback
        // notice, so the card matches the language label.
        String lang = TextsView.current(e, tr.languages());
        ui.set("#PvLangLabel.Text", TextsView.code(lang));

        boolean disabled = e.d.isDisabled(e.id);
        // Disabled wins over hidden; when neither applies the chip gets null text.
        String badgeText = disabled ? e.t("aadmin.editor.head.disabled")
                : def.isHidden() ? e.t("aadmin.editor.head.hidden") : null;
        EdUi.chip(ui, "#PvBadge", badgeText,
                disabled ? "#e0a23cff" : "#938f86ff",
                disabled ? "#5a4420ff" : "#2a3240ff", 15, 1);

        String name = text(tr, AchDraft.nameKey(e.id), lang);
        String desc = text(tr, AchDraft.descKey(e.id), lang);
        // True when the exact-language name or description is blank, meaning text() had to use the
        // fallback for at least one of them.
        boolean hasFallback = blank(tr.get(AchDraft.nameKey(e.id), lang))
                || blank(tr.get(AchDraft.descKey(e.id), lang));

        Trigger trigger = def.getTrigger();
        // Target count shown in progress and goal: the trigger count when positive, otherwise 1.
        // For example, count 5 gives 5, while count 0 or no trigger gives 1.
        int need = trigger != null && trigger.getCount() > 0 ? trigger.getCount() : 1;
        String diff = null;

        // Row: icon/ring + name/sub exactly like a card.
        String icon = Items.valid(def.getIconItem());
        // A hidden achievement shows a question mark, no rarity ring, "???" as its name and muted
        // colours, whatever its real icon and name are.
        boolean hidden = def.isHidden();
        // The icon is only shown, and its ItemId only set, when the achievement is visible and
        // Items.valid returned a non-null id.
        ui.set("#PvIcon.Visible", !hidden && icon != null);
        if (!hidden && icon != null) ui.set("#PvIcon.ItemId", icon);
        ui.set("#PvQuestion.Visible", hidden);
        EdUi.ring(ui, "#PvRar", hidden ? null : BookModel.ring(def.getDifficulty()));
        ui.set("#PvRowName.Text", hidden ? "???"
                : AaUi.ellipsis(name.isEmpty() ? e.id : name, 26));
        ui.set("#PvRowName.Style.TextColor", hidden ? "#5f6470ff" : "#eef0f4ff");

        ChainNav.Position pos = ChainNav.of(e.d.achievements(), e.id);
        // The stage label is hidden for non-chain or hidden achievements, but its text is still
        // filled for any chain member.
        ui.set("#PvRowStage.Visible", pos.isChain() && !hidden);
        if (pos.isChain()) {
            ui.set("#PvRowStage.Text",
                    e.t("achievements.book.stage_of", pos.stage(), pos.total()));
        }
        ui.set("#PvRowSub.Text", hidden ? e.t("achievements.book.row.hidden")
                : rowSub(e, def, need));

        diff = EdUi.difficultyKey(def.getDifficulty());
        String chip = hidden ? e.t("achievements.book.chip.hidden")
                : e.t("achievements.book.diff." + diff);
        ui.set("#PvRowChipLabel.Text", chip);
        ui.set("#PvRowChipLabel.Style.TextColor",
                hidden ? "#938f86ff" : BookModel.difficultyColor(diff));
        AaUi.color(ui, "#PvRowChip", hidden ? "#2a3240ff" : BookModel.difficultyLine(diff));
        // The chip's width follows its label, capped at 70 px.
        AaUi.size(ui, "#PvRowChip", Math.min(70, EdUi.chipWidth(chip)), 18);

        ui.set("#PvName.Text", AaUi.ellipsis(name.isEmpty() ? e.id : name, 30));
        ui.set("#PvDesc.Text", desc.isEmpty() ? e.t("aadmin.editor.pv.no_desc") : AaUi.ellipsis(desc, 160));
        ui.set("#PvDesc.Style.TextColor", desc.isEmpty() ? "#5f6470ff" : "#938f86ff");
        ui.set("#PvFb.Text", hasFallback ? e.t("aadmin.editor.pv.fallback", TextsView.code(lang)) : "");

        // Caption column width is the widest of the three captions, never below 70; the value
        // column gets the rest of 306 px. For example, a widest caption of 90 leaves innerW = 216.
        int capW = Math.max(70, Math.max(EdUi.capWidth(e.t("aadmin.editor.pv.goal_cap")),
                Math.max(EdUi.capWidth(e.t("aadmin.editor.pv.req_cap")),
                        EdUi.capWidth(e.t("aadmin.editor.pv.title_cap")))));
        int innerW = 306 - capW;

        ui.set("#PvGoalCap.Text", e.t("aadmin.editor.pv.goal_cap"));
        AaUi.width(ui, "#PvGoalCap", capW);
        // Text is first cut at 40 characters, then fitted to innerW using the regular-weight
        // measurement from lineWidth.
        ui.set("#PvGoal.Text", Pack.fit(AaUi.ellipsis(goal(e, trigger, need), 40), innerW, PreviewView::lineWidth));

        List<String> req = def.getRequiresList();
        ui.set("#PvReqRow.Visible", !req.isEmpty());
        if (!req.isEmpty()) {
            ui.set("#PvReqCap.Text", e.t("aadmin.editor.pv.req_cap"));
            AaUi.width(ui, "#PvReqCap", capW);
            List<String> names = new ArrayList<>();
            // Requirement ids are shown as display names via e.nameOf, in their stored order.
            for (String r : req) names.add(e.nameOf(r));
            ui.set("#PvReq.Text", Pack.fit(AaUi.ellipsis(String.join(", ", names), 40), innerW, PreviewView::lineWidth));
        }
        Title title = def.getTitle();
        // The title row appears only when the title has a non-blank id; a title object with a
        // blank id is treated as none.
        boolean hasTitle = title != null && title.getId() != null && !title.getId().isBlank();
        ui.set("#PvTitleRow.Visible", hasTitle);
        if (hasTitle) {
            ui.set("#PvTitleCap.Text", e.t("aadmin.editor.pv.title_cap"));
            AaUi.width(ui, "#PvTitleCap", capW);
            String shown = Pack.fit(AaUi.ellipsis(Names.title(e, title.getId(), lang), 26), innerW,
                    s -> boldWidth("[" + s + "]"));
            ui.set("#PvTitle.Text", "[" + shown + "]");
            ui.set("#PvTitle.Style.TextColor", TitleColors.readable(title.getColor()));
        }

        // Rewards: item and lootbag cells, everything else counted as special.
        ui.set("#PvRwSec.Text", e.t("aadmin.editor.pv.rewards"));
        AaUi.width(ui, "#PvRwSec", 120);
        // Points are looked up by the difficulty key computed above.
        ui.set("#PvPts.Text", e.t("aadmin.editor.pv.points", e.d.points(diff)));

        List<RewardsView.Item> cells = new ArrayList<>();
        List<Reward> rewards = RewardEdits.list(def);
        int unreadable = 0;
        // Items with an item id become cells with their amount. Lootbags with an id become one
        // cell with the bag's icon, or a null icon when the bag's contents are unknown. Every
        // other reward, including an item or lootbag without an id, is counted as special.
        for (Reward r : rewards) {
            RewardEdits.Type t = RewardEdits.Type.of(r.getType());
            if (t == RewardEdits.Type.ITEM && r.getItemId() != null) {
                cells.add(new RewardsView.Item(r.getItemId(), r.getAmount()));
            } else if (t == RewardEdits.Type.LOOTBAG && r.getLootbagId() != null) {
                var bag = RewardsView.contents(r.getLootbagId());
                cells.add(new RewardsView.Item(bag != null ? bag.icon() : null, 1));
            } else {
                unreadable++;
            }
        }
        // Rebuild the grid only when its contents change.
        if (e.st.rebuild("#PvRewards", String.valueOf(Math.min(MAX_CELLS, cells.size())) + ":" + cells)) {
            RewardsView.cells(ui, "#PvRewards", cells, MAX_CELLS);
        }
        ui.set("#PvRewards.Visible", !cells.isEmpty());
        // With no rewards at all a placeholder is shown. Otherwise the count of special rewards is
        // shown, or nothing when every reward became a cell.
        ui.set("#PvRwText.Text", rewards.isEmpty() ? e.t("aadmin.editor.pv.no_rewards")
                : unreadable > 0 ? e.t("aadmin.editor.pv.special", unreadable) : "");
        ui.set("#PvNote.Text", e.t(rewards.isEmpty()
                ? "aadmin.editor.pv.note_points" : "aadmin.editor.pv.note"));

        // The impact box uses the same difficulty key as the points above.
        impact(ui, e, def, diff);
    }

    /**
     * Resets every preview and impact element so nothing from a previously shown achievement
     * remains. The language label uses the editor's own language, since no draft language is
     * resolved here.
     */
    private static void empty(UICommandBuilder ui, Ed e) {
        ui.set("#PvLangLabel.Text", TextsView.code(e.lang));
        ui.set("#PvBadge.Visible", false);
        ui.set("#PvIcon.Visible", false);
        ui.set("#PvQuestion.Visible", true);
        EdUi.ring(ui, "#PvRar", null);
        ui.set("#PvRowName.Text", "");
        ui.set("#PvRowStage.Visible", false);
        ui.set("#PvRowSub.Text", "");
        ui.set("#PvRowChipLabel.Text", "");
        ui.set("#PvName.Text", "");
        ui.set("#PvDesc.Text", "");
        ui.set("#PvFb.Text", "");
        ui.set("#PvGoalCap.Text", "");
        ui.set("#PvGoal.Text", "");
        ui.set("#PvReqRow.Visible", false);
        ui.set("#PvTitleRow.Visible", false);
        ui.set("#PvRwSec.Text", "");
        ui.set("#PvPts.Text", "");
        ui.set("#PvRewards.Visible", false);
        ui.set("#PvRwText.Text", "");
        ui.set("#PvNote.Text", "");
        ui.set("#ImText.Text", e.t("aadmin.editor.im.none"));
        ui.set("#ImText.Style.TextColor", "#eef0f4ff");
        AaUi.color(ui, "#ImBox", "#2a3240ff");
        ui.set("#ImOwners.Text", "");
        ui.set("#ImPoints.Text", "");
        ui.set("#ImDotOk.Visible", false);
        ui.set("#ImDotWarn.Visible", false);
        ui.set("#ImDotMuted.Visible", true);
    }

    /**
     * Builds the progress line of a fresh card: a missing trigger counts as manual and gives the
     * special text. Prerequisite triggers show 0 of the requirement count. Anything else shows "0
     * / need"; for example, need 5 gives "0 / 5" with the number formatted for e.lang.
     */
    private static String rowSub(Ed e, AchievementDefinition def, int need) {
        String type = def.getTrigger() != null ? def.getTrigger().getType() : "manual";
        if ("manual".equals(type)) return e.t("achievements.book.row.special");
        if ("auto_on_prerequisites".equals(type)) {
            return e.t("achievements.book.row.prereqs", 0, def.getRequiresList().size());
        }
        return "0" + " / " + EdUi.n(need, e.lang);
    }

    /**
     * Checks run in order: no trigger, unknown type (shown with the raw type string), manual,
     * prerequisite-based, then typed goals. With a specific target list only the first target is
     * named plus a count of the rest. For example, targets a, b, c give "a +2".
     */
    private static String goal(Ed e, Trigger trigger, int need) {
        if (trigger == null) return e.t("aadmin.editor.pv.goal_manual");
        TriggerCatalog.TriggerType type = TriggerCatalog.get(trigger.getType());
        if (type == null) return e.t("aadmin.editor.tg.unknown", trigger.getType());
        if ("manual".equals(type.id())) return e.t("aadmin.editor.pv.goal_manual");
        if ("auto_on_prerequisites".equals(type.id())) return e.t("aadmin.editor.pv.goal_auto");
        String name = e.t(type.nameKey());
        if (type.hasTarget() && !TargetList.isAny(trigger.getTarget())) {
            List<String> targets = TargetList.split(trigger.getTarget());
            String first = targets.isEmpty() ? "" : targets.get(0)
                    + (targets.size() > 1 ? " +" + (targets.size() - 1) : "");
            return e.t("aadmin.editor.pv.goal_target", name, first, EdUi.n(need, e.lang));
        }
        return e.t("aadmin.editor.pv.goal_any", name, EdUi.n(need, e.lang));
    }

    // ── Impact ─────────────────────────────────────────────

    /**
     * Cached per achievement id, the same way the references are.
     */
    static ImpactPreview.Result impact(Ed e) {
        // A stored value is returned only when it is a non-null Result for the current id; a null
        // result never matches the pattern, so it is requested again on the next call.
        if (e.st.impact instanceof ImpactPreview.Result r && e.id.equals(e.st.impactFor)) return r;
        ImpactPreview.Result r = e.d.impact(e.id);
        e.st.impact = r;
        e.st.impactFor = e.id;
        return r;
    }

    private static void impact(UICommandBuilder ui, Ed e, AchievementDefinition def, String diff) {
        ImpactPreview.Result im = impact(e);
        // Three states: not applicable, would unlock for some players, or for none.
        String text;
        String tone;
        // Three tones follow from the result. Null or not applicable is muted. Any would-unlock
        // count above zero is warn, with a separate message when rewards would be granted; for
        // example, 3 of 40 checked players gives the unlock text with 3 and 40. Otherwise the tone
        // is ok.
        if (im == null || !im.applicable()) {
            text = e.t("aadmin.editor.im.not_applicable");
            tone = "muted";
        } else if (im.wouldUnlock() > 0) {
            text = e.t(im.hasRewards() ? "aadmin.editor.im.unlock_rewards" : "aadmin.editor.im.unlock",
                    im.wouldUnlock(), im.checked());
            tone = "warn";
        } else {
            text = e.t("aadmin.editor.im.unlock_none", im.checked());
            tone = "ok";
        }
        ui.set("#ImText.Text", text);
        ui.set("#ImText.Style.TextColor", "warn".equals(tone) ? "#e0a23cff" : "#eef0f4ff");
        ui.set("#ImDotOk.Visible", "ok".equals(tone));
        ui.set("#ImDotWarn.Visible", "warn".equals(tone));
        ui.set("#ImDotMuted.Visible", "muted".equals(tone));
        AaUi.color(ui, "#ImBox", "warn".equals(tone) ? "#5a4420ff" : "#2a3240ff");

        // Owners: new achievements have none yet; otherwise the counts come
        // from the references and may be unknown.
        References refs = e.d.isNew(e.id) ? null : RefsView.of(e);
        References.PlayerCounts pc = refs == null ? null : refs.players();
        ui.set("#ImOwners.Text", e.d.isNew(e.id)
                ? e.t("aadmin.editor.im.owners_new")
                : (pc == null ? ""
                        : e.t("aadmin.editor.im.owners",
                                EdUi.n(pc.owners(), e.lang), EdUi.n(pc.ownersOnline(), e.lang))));
        ui.set("#ImPoints.Text", e.t("aadmin.editor.im.points", e.d.points(diff)));
    }

    /**
     * Pixel width at the regular 12.0 size plus 6 px padding; boldWidth uses 13.0 for the title
     * line.
     */
    private static int lineWidth(String text) {
        return Pack.textWidth(text, 12.0) + 6;
    }

    private static int boldWidth(String text) {
        return Pack.textWidth(text, 13.0) + 6;
    }

    /**
     * Returns the exact-language value, or the fallback when that value is blank, or "" when both
     * are missing, so callers can test isEmpty instead of null.
     */
    private static String text(TranslationDraft tr, String key, String lang) {
        String v = tr.get(key, lang);
        if (blank(v)) v = tr.fallback(key, lang);
        return v == null ? "" : v;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}

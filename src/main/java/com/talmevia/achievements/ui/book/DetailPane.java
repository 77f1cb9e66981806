/*
 * Fills a detail pane for one selected achievement entry, or its empty state, through
 * UICommandBuilder set, append and clear calls. render first switches the pane's sections on or
 * off and writes the fixed labels. It then branches: no entry shows the empty text, a HIDDEN entry
 * gets a masked name, hint, two question-mark reward cells and a rarity line, and any other state
 * goes through renderVisible. renderVisible calls the progress, stage, prerequisite and reward
 * helpers in turn before writing the footer and track button. Both entry branches set the hint,
 * progress, stages, requirement, special and title visibility, so widgets from the previously
 * shown entry are switched off. The only instance state is the BookContext, used to look up the
 * viewer's pending rewards.
 */
package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.book.CategoryView;
import com.talmevia.achievements.book.EntryState;
import com.talmevia.achievements.book.EntryView;
import com.talmevia.achievements.book.PendingView;
import com.talmevia.achievements.book.PrereqView;
import com.talmevia.achievements.book.RarityView;
import com.talmevia.achievements.book.RewardView;
import com.talmevia.achievements.book.StageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The right-hand detail pane: nothing (empty state) plus, for a selected entry, the icon + rarity
 * ring + name, status chips, description, quest-style progress, multi-stage timeline, prerequisites,
 * requirement, reward cards (with a hidden-reward state), title row, rarity footer + first finder,
 * and track button.
 */
public final class DetailPane {

    /**
     * Cell template appended once per reward cell into #DRewards, in both the hidden and the
     * visible reward strip.
     */
    public static final String REWARD_UI = "Pages/Achievements/AchievementBookReward.ui";
    /**
     * Chip template appended once per prerequisite that fits into #DReqRow.
     */
    public static final String REQ_UI = "Pages/Achievements/AchievementBookReq.ui";

    private static final int BAR_INNER = 464;    // inner width of the progress bar fill
    private static final int PATH_WIDTH = 466;   // width of the stage path
    /**
     * Counts the points cell too, so when points are above zero at most four RewardView cells
     * follow it.
     */
    private static final int MAX_REWARD_CELLS = 5;
    private static final int CELL_WIDTH = 58;    // width of one reward cell in #DRewards
    private static final int REQ_ROW_WIDTH = 466;  // width of #DReqRow
    /**
     * Matches the #DChip0..#DChip3 slots; there are only CHIPS - 1 gap widgets between them.
     */
    private static final int CHIPS = 4;           // pre-allocated chip slots
    private static final int CHIP_ROW_WIDTH = 404;
    private static final int CHIP_GAP = 6;

    /**
     * Read only by waiting(), which needs the service and the viewer's uuid.
     */
    private final BookContext ctx;

    public DetailPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Renders the pane. Returns the id to track when the shown entry is trackable, else null. */
    public String render(UICommandBuilder ui, EntryView e, CategoryView cat) {
        // All section flags below derive from this one test, so the empty text and the entry
        // sections are never shown together.
        boolean has = e != null;
        ui.set("#DetailEmpty.Visible", !has);
        ui.set("#DHead.Visible", has);
        ui.set("#DHeadGap.Visible", has);
        ui.set("#DBodyBox.Visible", has);
        ui.set("#DFootLine.Visible", has);
        ui.set("#DFootGap.Visible", has);
        ui.set("#DFoot.Visible", has);
        // Written before the early returns, so the fixed labels are current even in the empty and
        // hidden states.
        renderStatic(ui);
        if (!has) {
            ui.set("#DetailEmpty.Text", BookText.t("detail.empty"));
            return null;
        }
        // Prefers the id of the category passed in and falls back to the entry's own category when
        // none is given.
        String catName = cat != null ? BookText.category(cat.id()) : BookText.category(e.category());
        // Hidden entries take the masked path and never offer tracking, so null is returned.
        if (e.state() == EntryState.HIDDEN) {
            renderHidden(ui, e, catName);
            return null;
        }
        return renderVisible(ui, e, catName);
    }

    /** The translated labels that are the same for every selection. */
    private void renderStatic(UICommandBuilder ui) {
        ui.set("#DHintHead.Text", BookText.t("detail.hint"));
        ui.set("#DProgHead.Text", BookText.t("detail.progress"));
        ui.set("#DStHead.Text", BookText.t("detail.stages"));
        ui.set("#DReqHead.Text", BookText.t("detail.requirement"));
        ui.set("#DRewardHead.Text", BookText.t("detail.reward"));
        ui.set("#DTitleCap.Text", BookText.t("detail.title_cap"));
    }

    /**
     * Masks the entry: a question mark replaces the icon, the ring gets no variant, and only the
     * category and a hidden chip are shown.
     */
    private void renderHidden(UICommandBuilder ui, EntryView e, String catName) {
        ui.set("#DIcon.Visible", false);
        ui.set("#DQuestion.Visible", true);
        Ui.ring(ui, "#DRar", null);
        ui.set("#DName.Text", BookText.t("detail.hidden_name"));
        ui.set("#DName.Style.TextColor", Ui.MUTED);
        chips(ui, List.of(
                new String[] { catName, Ui.MUTED, Ui.LINE },
                new String[] { BookText.t("chip.hidden"), Ui.MUTED, Ui.LINE }));
        ui.set("#DDesc.Text", BookText.t("detail.hidden_desc"));

        String hint = e.hintKey() != null ? BookText.raw(e.hintKey()) : null;
        // A lookup that comes back equal to the key itself, blank or null counts as no hint, and
        // the faint "no hint" text is shown instead.
        boolean hasHint = hint != null && !hint.isBlank() && !hint.equals(e.hintKey());
        ui.set("#DHint.Visible", true);
        ui.set("#DHintText.Text", hasHint ? hint : BookText.t("detail.no_hint"));
        ui.set("#DHintText.Style.TextColor", hasHint ? Ui.CHAMPAGNE : Ui.FAINT);

        ui.set("#DProg.Visible", false);
        ui.set("#DStages.Visible", false);
        ui.set("#DReq.Visible", false);
        ui.set("#DSpecial.Visible", false);

        ui.set("#DRewardNote.Text", BookText.t("detail.reward_hidden_note"));
        ui.clear("#DRewards");
        // Two placeholder cells with only their question mark shown, so the reward count stays
        // secret.
        for (int i = 0; i < 2; i++) {
            ui.append("#DRewards", REWARD_UI);
            ui.set("#DRewards[" + i + "] #RwQuestion.Visible", true);
        }
        // 116 is two cells of CELL_WIDTH 58, matching the two placeholders appended above.
        Ui.width(ui, "#DRewards", 116);
        ui.set("#DTitleBox.Visible", false);
        ui.set("#DRewardHidden.Visible", true);
        ui.set("#DRewardHidden.Text", BookText.t("detail.hidden_reward"));

        // With no counted players the rarity is dropped, and footerRarity then hides the icon and
        // blanks the text.
        RarityView r = known(e.rarity());
        footerRarity(ui, r,
                r != null ? BookText.t("detail.rarity_hidden", BookText.share(r.percentTenths())) : null);
        ui.set("#DFirst.Visible", false);
        // Hidden entries are always shown as not trackable.
        trackOff(ui, BookText.t("track.not_trackable"));
    }

    private String renderVisible(UICommandBuilder ui, EntryView e, String catName) {
        EntryState state = e.state();
        boolean done = state == EntryState.UNLOCKED;
        // A single stage counts as a plain achievement; only two or more stages get the timeline
        // and the per-stage texts.
        boolean chain = e.stages() != null && e.stages().size() > 1;

        ui.set("#DQuestion.Visible", false);
        Ui.icon(ui, "#DIcon", e.iconItem());
        Ui.ring(ui, "#DRar", BookModel.ring(e.difficulty()));
        ui.set("#DName.Text", BookText.name(e.achievementId()));
        ui.set("#DName.Style.TextColor", Ui.CHAMPAGNE);

        List<String[]> chips = new ArrayList<>();
        chips.add(new String[] { catName, Ui.MUTED, Ui.LINE });
        chips.add(new String[] {
                BookText.t("chip.diff_points", BookText.difficulty(e.difficulty()), BookText.n(e.points())),
                BookModel.difficultyColor(e.difficulty()),
                BookModel.difficultyLine(e.difficulty()) });
        // The done chip takes precedence over the stage chip. With the optional special chip this
        // gives at most four chips, the number of slots.
        if (done) {
            // A timestamp of zero or less means no unlock time is known, so the chip falls back to
            // the plain done label.
            String when = e.unlockedAtMillis() > 0 ? BookText.date(e.unlockedAtMillis()) : "";
            chips.add(new String[] {
                    when.isEmpty() ? BookText.t("chip.done") : BookText.t("chip.done_at", when),
                    Ui.OK, Ui.OK_LINE });
        } else if (chain) {
            // stageIndex is zero-based and shown one-based: index 1 of 3 stages reads as stage 2
            // of 3.
            chips.add(new String[] {
                    BookText.t("stage_of", e.stageIndex() + 1, e.stages().size()),
                    Ui.CHAMPAGNE, Ui.GOLD_DIM });
        }
        if (state == EntryState.SPECIAL) {
            chips.add(new String[] { BookText.t("chip.special"), "#c9a45cff", "#6a5428ff" });
        }
        chips(ui, chips);

        ui.set("#DDesc.Text", BookText.desc(e.achievementId()));
        ui.set("#DHint.Visible", false);

        renderProgress(ui, e, chain);
        renderStages(ui, e, chain);
        renderPrereqs(ui, e);

        ui.set("#DSpecial.Visible", state == EntryState.SPECIAL);
        if (state == EntryState.SPECIAL) {
            ui.set("#DSpecialText.Text", BookText.t("detail.special"));
        }

        renderRewards(ui, e, chain);

        RarityView r = known(e.rarity());
        String rareText = null;
        if (r != null) {
            String share = BookText.share(r.percentTenths());
            // Chains name the current stage (stageIndex + 1, as a roman numeral) in the rarity
            // line; plain entries show only the share.
            rareText = chain ? BookText.t("detail.rarity_stage", share, BookModel.roman(e.stageIndex() + 1))
                    : BookText.t("detail.rarity", share);
        }
        footerRarity(ui, r, rareText);
        // The first finder line needs a known rarity and a non-blank player name.
        boolean first = r != null && r.firstPlayerName() != null && !r.firstPlayerName().isBlank();
        ui.set("#DFirst.Visible", first);
        if (first) {
            ui.set("#DFirst.Text",
                    BookText.t("detail.first", r.firstPlayerName(), BookText.date(r.firstAtMillis())));
        }

        // Unlocked and special entries show a disabled label. Every other state shows the button
        // and returns the id so the caller can wire it.
        switch (state) {
            case UNLOCKED -> {
                trackOff(ui, BookText.t("track.unlocked"));
                return null;
            }
            case SPECIAL -> {
                trackOff(ui, BookText.t("track.special"));
                return null;
            }
            default -> {
                ui.set("#DTrackOff.Visible", false);
                ui.set("#DTrackBtn.Visible", true);
                ui.set("#DTrackBtn.Text",
                        BookText.t(e.tracked() ? "track.tracked" : "track.track"));
                return e.achievementId();
            }
        }
    }

    private void renderProgress(UICommandBuilder ui, EntryView e, boolean chain) {
        boolean done = e.state() == EntryState.UNLOCKED;
        // Shown while OPEN unless the entry completes from its prerequisites alone, and after
        // unlocking only when more than one step was needed, so a one-step goal gets no bar.
        boolean show = (e.state() == EntryState.OPEN && !e.autoFromPrereqs()) || (done && e.need() > 1);
        ui.set("#DProg.Visible", show);
        if (!show) {
            return;
        }
        // An unlocked entry always draws a full bar, whatever have holds.
        double f = done ? 1.0 : BookModel.fraction(e.have(), e.need());
        ui.set("#DProgPct.Text", BookText.t("percent", BookModel.percent(f)));
        ui.set("#DProgText.Text", chain && !done
                ? BookText.t("detail.prog_stage", BookModel.roman(e.stageIndex() + 1))
                : BookText.t("detail.prog"));
        // Clamps overshoot: have 12 with need 10 reads "10 / 10".
        long have = done ? e.need() : Math.min(e.have(), e.need());
        ui.set("#DProgCount.Text", BookText.n(have) + " / " + BookText.n(e.need()));
        ui.set("#DProgCount.Style.TextColor", done ? Ui.GOLD : Ui.MUTED);
        // The fill width is the fraction of BAR_INNER, e.g. 0.5 gives about 232 px.
        Ui.fill(ui, "#DFill", f, BAR_INNER);
        Ui.background(ui, "#DFill", done ? Ui.GOLD : Ui.OK);
    }

    private void renderStages(UICommandBuilder ui, EntryView e, boolean chain) {
        ui.set("#DStages.Visible", chain);
        if (!chain) {
            return;
        }
        List<StageView> stages = e.stages();
        // At most nine nodes exist (#DSt0..#DSt8), so longer chains are cut to nine.
        int n = Math.min(stages.size(), 9);
        boolean allDone = e.state() == EntryState.UNLOCKED;
        // Clamped into 0..n-1: stageIndex 12 with 5 stages marks node 4, and a negative index
        // marks node 0.
        int current = Math.max(0, Math.min(e.stageIndex(), n - 1));

        // Counts only the displayed stages, so the line reads against n, not the full chain
        // length.
        int doneCount = 0;
        for (int i = 0; i < n; i++) {
            if (stages.get(i).unlocked()) {
                doneCount++;
            }
        }
        ui.set("#DStLine.Text", BookText.t("detail.stage_line", doneCount, n));

        // Track and fill are 2px lines at y 15 across the stage nodes.
        BookModel.StagePath path = BookModel.stagePath(n, current, allDone, PATH_WIDTH);
        Ui.box(ui, "#DStTrack", path.trackLeft(), 15, path.trackWidth(), 2);
        // With zero fill width the fill line is hidden rather than drawn empty.
        ui.set("#DStFill.Visible", path.fillWidth() > 0);
        if (path.fillWidth() > 0) {
            Ui.box(ui, "#DStFill", path.trackLeft(), 15, path.fillWidth(), 2);
        }
        // Walks all nine slots so nodes beyond n, left from a longer chain, are hidden.
        for (int i = 0; i < 9; i++) {
            String s = "#DSt" + i;
            boolean visible = i < n;
            ui.set(s + ".Visible", visible);
            if (!visible) {
                continue;
            }
            StageView stage = stages.get(i);
            boolean isDone = stage.unlocked();
            // The current marker needs an entry that is not fully done and a stage not yet
            // unlocked; any other node that is not done shows the lock.
            boolean isCur = !allDone && !isDone && i == current;
            Ui.width(ui, s, path.nodeWidth());

            ui.set(s + "Done.Visible", isDone);
            ui.set(s + "Cur.Visible", isCur);
            ui.set(s + "Lock.Visible", !isDone && !isCur);
            ui.set(s + "Glow.Visible", isCur);
            ui.set(s + "Label.Text", BookModel.roman(i + 1));
            ui.set(s + "Label.Style.TextColor", isCur ? Ui.CHAMPAGNE : isDone ? "#c9a45cff" : Ui.FAINT);
            // A need of zero or less shows "?" instead of a count.
            ui.set(s + "Count.Text", stage.need() > 0 ? BookText.n(stage.need()) : "?");
            ui.set(s + "Count.Style.TextColor", isCur ? Ui.TEXT : isDone ? Ui.MUTED : Ui.FAINT);

            boolean title = stage.titleId() != null;
            ui.set(s + "Title.Text", title ? BookText.title(stage.titleId()) : "");
            // The colour is only set when a title exists; the text is blanked otherwise.
            if (title) {
                ui.set(s + "Title.Style.TextColor",
                        (isDone || isCur) ? BookModel.lift(stage.titleColor()) : Ui.FAINT);
            }
        }
    }

    private void renderPrereqs(UICommandBuilder ui, EntryView e) {
        // A null list is treated as empty and hides the requirement section.
        List<PrereqView> reqs = e.prereqs() != null ? e.prereqs() : List.of();
        ui.set("#DReq.Visible", !reqs.isEmpty());
        if (reqs.isEmpty()) {
            return;
        }
        // Counted over the whole list, including chips that do not fit the row below.
        long met = reqs.stream().filter(PrereqView::met).count();
        ui.set("#DReqLine.Text", BookText.t("detail.req_line", met, reqs.size()));
        ui.clear("#DReqRow");
        // Estimate each chip's width from its label and stop once the next chip would overflow the row.
        int used = 0;
        int n = 0;
        for (PrereqView p : reqs) {
            String name = p.hidden() ? "???" : BookText.name(p.achievementId());
            // Width is 40 px plus 6.6 px per character, at least 80: a 10-character name gives
            // 106. Each chip takes a further 6 px gap in the 466 px row. The loop stops at the
            // first chip that overflows, so shorter names after it are not tried.
            int w = Math.max(80, 40 + (int) Math.ceil(name.length() * 6.6));
            if (used + w + 6 > REQ_ROW_WIDTH) {
                break;
            }
            ui.append("#DReqRow", REQ_UI);
            // n is the position among appended children, which equals the number of chips placed
            // so far.
            String s = "#DReqRow[" + n + "]";
            Ui.size(ui, s, w + 6, 30);
            Ui.size(ui, s + " #RqChip", w, 30);
            Ui.background(ui, s + " #RqChip", p.met() ? Ui.OK_LINE : Ui.LINE);
            ui.set(s + " #RqDotOn.Visible", p.met());
            ui.set(s + " #RqDotOff.Visible", !p.met());
            ui.set(s + " #RqName.Text", name);
            ui.set(s + " #RqName.Style.TextColor", p.met() ? Ui.TEXT : Ui.MUTED);
            used += w + 6;
            n++;
        }
    }

    private void renderRewards(UICommandBuilder ui, EntryView e, boolean chain) {
        boolean done = e.state() == EntryState.UNLOCKED;
        String note;
        // Unlocked entries say whether a reward still waits in the pending list; chains name the
        // stage being worked on; plain entries say the reward comes on unlock.
        if (done) {
            note = BookText.t(waiting(e.achievementId()) ? "detail.reward_waiting" : "detail.reward_collected");
        } else if (chain) {
            note = BookText.t("detail.reward_for_stage", BookModel.roman(e.stageIndex() + 1));
        } else {
            note = BookText.t("detail.reward_on_unlock");
        }
        ui.set("#DRewardNote.Text", note);

        ui.clear("#DRewards");
        int cells = 0;
        // The points cell, when present, is always child 0 and shifts the RewardView cells up by
        // one.
        if (e.points() > 0) {
            ui.append("#DRewards", REWARD_UI);
            String s = "#DRewards[0]";
            ui.set(s + " #RwPoints.Visible", true);
            ui.set(s + " #RwQty.Visible", true);
            ui.set(s + " #RwQty.Text", BookText.n(e.points()));
            cells++;
        }
        List<RewardView> rewards = e.rewards() != null ? e.rewards() : List.of();
        for (RewardView r : rewards) {
            if (cells >= MAX_REWARD_CELLS) {
                break;
            }
            ui.append("#DRewards", REWARD_UI);
            RewardCells.render(ui, RewardCells.Cell.detail("#DRewards[" + cells + "]"), r,
                    Math.max(1, r.amount()));
            cells++;
        }
        // Give the reward group an explicit width from its cell count, so a short reward strip
        // still centres in the pane.
        Ui.width(ui, "#DRewards", Math.max(1, cells) * CELL_WIDTH);
        ui.set("#DRewardHidden.Visible", false);

        boolean title = e.titleId() != null;
        ui.set("#DTitleBox.Visible", title);
        if (title) {
            String name = BookText.title(e.titleId());
            ui.set("#DTitleName.Text", name);
            ui.set("#DTitleName.Style.TextColor", BookModel.lift(e.titleColor()));
            // The dot is lit only once the entry is unlocked.
            ui.set("#DTitleDotOn.Visible", done);
            ui.set("#DTitleDotOff.Visible", !done);
            // Width is 64 px plus 8.6 px per character, clamped to 130..250: a 10-character title
            // gives 150.
            Ui.size(ui, "#DTitleBox", Math.max(130, Math.min(250, 64 + (int) Math.ceil(name.length() * 8.6))), 52);
        }
    }

    private boolean waiting(String achievementId) {
        // Scans the viewer's pending rewards; any entry whose source is this achievement counts as
        // waiting.
        for (PendingView p : ctx.service().pending(ctx.uuid())) {
            if (achievementId.equals(p.sourceAchievementId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the pre-allocated {@code #DChip0..#DChip3} slots, dropping any chip that would not fit
     * the row rather than letting it spill off the pane.
     */
    private static void chips(UICommandBuilder ui, List<String[]> all) {
        // Fit each chip's label first, then let the layout helper drop what would not fit, so a
        // long label is shortened instead of spilling off the pane.
        List<String[]> fitted = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (String[] c : all) {
            // Labels are shortened to the row width before measuring, so the widths below belong
            // to the fitted text.
            String text = BookModel.fitChip(c[0], CHIP_ROW_WIDTH);
            fitted.add(new String[] { text, c[1], c[2] });
            widths.add(BookModel.chipWidth(text));
        }
        List<String[]> chips = new ArrayList<>();
        // Keeps only the indices fitChips returns, in the order it returns them.
        for (int i : BookModel.fitChips(widths, CHIP_GAP, CHIP_ROW_WIDTH)) {
            chips.add(fitted.get(i));
        }
        // Writes all four slots so chips from a previous selection are hidden.
        for (int i = 0; i < CHIPS; i++) {
            boolean visible = i < chips.size();
            ui.set("#DChip" + i + ".Visible", visible);
            if (i < CHIPS - 1) {
                // A gap shows only between two visible chips: three chips light gaps 0 and 1 and
                // hide gap 2.
                ui.set("#DChipGap" + i + ".Visible", visible && i < chips.size() - 1);
            }
            if (visible) {
                String[] c = chips.get(i);
                Ui.chip(ui, "#DChip" + i, "#DChip" + i + "Label", c[0], c[1], c[2]);
            }
        }
    }

    /** The rarity to show, or null when it is missing or no players are counted yet. */
    static RarityView known(RarityView r) {
        // Package-private so other book code can apply the same test; zero counted players means
        // no share can be shown.
        return r != null && r.totalPlayers() > 0 ? r : null;
    }

    /** Shows the rarity footer text and icon, or hides the icon and clears the text when there is none. */
    private static void footerRarity(UICommandBuilder ui, RarityView r, String text) {
        // Needs both a rarity and its text, so a null text hides the icon even when the rarity is
        // known.
        boolean show = r != null && text != null;
        ui.set("#DRareIcon.Visible", show);
        ui.set("#DRare.Text", show ? text : "");
    }

    /**
     * Swaps the track button for a disabled label carrying the reason.
     */
    private static void trackOff(UICommandBuilder ui, String label) {
        ui.set("#DTrackBtn.Visible", false);
        ui.set("#DTrackOff.Visible", true);
        ui.set("#DTrackOffLabel.Text", label);
    }

}

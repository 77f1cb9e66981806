/*
 * Renders the Rewards page. It reads the player's pending rewards and collected history from the
 * context's service, fills the header and the Collect All button, builds one card per pending
 * reward and up to fifty history rows, and returns a Rendered. That Rendered's actions list holds
 * one "open:" or "collect:" string per card, in card order. Card i in #RwPendList always pairs
 * with actions index i, so the caller can map a clicked card back to its action.
 */
package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.book.HistoryView;
import com.talmevia.achievements.book.PendingView;
import com.talmevia.achievements.book.RewardView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Rewards category — uncollected rewards (pending cards) + the collected-reward history.
 * A lootbag card offers {@code open}; other cards offer {@code collect}.
 */
public final class RewardsPane {
    /**
     * Templates appended once per pending card and once per history row.
     */
    public static final String PENDING_UI = "Pages/Achievements/AchievementBookPending.ui";
    public static final String HISTORY_UI = "Pages/Achievements/AchievementBookHistory.ui";

    /**
     * Caps the content cells drawn for an opened lootbag; contents past the fourth are not drawn.
     */
    private static final int CELLS = 4;
    private static final int HISTORY_MAX = 50;

    private final BookContext ctx;

    public RewardsPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Render the rewards page and return its per-card actions. */
    public BookState.Rendered render(UICommandBuilder ui, BookState.Rendered base) {
        // The list is fetched once, so the count line, the Collect All state and the cards all
        // describe the same rewards.
        List<PendingView> pending = ctx.service().pending(ctx.uuid());

        ui.set("#RwHead.Text", BookText.t("rewards.head"));
        ui.set("#RwPendLine.Text", pending.isEmpty() ? "" : BookText.t("rewards.open_count", pending.size()));
        // Lootbags aren't part of Collect All — only non-lootbag rewards enable the button.
        boolean anyCollectable = false;
        // A null reward reads as type "command", so it counts as collectable too.
        for (PendingView p : pending) if (!"lootbag".equals(RewardCells.type(p.reward()))) anyCollectable = true;
        // Only one of the live button and the disabled placeholder is visible, and the label goes
        // to whichever one shows.
        ui.set("#RwAllBtn.Visible", anyCollectable);
        ui.set("#RwAllOff.Visible", !anyCollectable);
        if (anyCollectable) ui.set("#RwAllBtn.Text", BookText.t("rewards.collect_all"));
        else ui.set("#RwAllOffLabel.Text", BookText.t("rewards.collect_all"));

        List<String> actions = renderPending(ui, pending);
        renderHistory(ui, ctx.service().history(ctx.uuid()));
        ui.set("#RwNote.Text", BookText.t("rewards.note"));

        // Only navCategories carries over from base; the pending actions and the Collect All flag
        // fill their slots, and the other lists stay empty.
        return new BookState.Rendered(base.navCategories(), List.of(), null, null, List.of(), List.of(),
                List.of(), List.of(), actions, false, anyCollectable, false, false);
    }

    private List<String> renderPending(UICommandBuilder ui, List<PendingView> pending) {
        // Clearing first means the list holds exactly pending.size() cards, so the indexed
        // selectors below can't land on stale cards from an earlier render.
        ui.clear("#RwPendList");
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < pending.size(); i++) ui.append("#RwPendList", PENDING_UI);
        for (int i = 0; i < pending.size(); i++) {
            PendingView p = pending.get(i);
            String s = "#RwPendList[" + i + "]";
            Defs.Info info = Defs.of(p.sourceAchievementId());
            Ui.icon(ui, s + " #PrIcon", info.icon());
            ui.set(s + " #PrSrc.Text", BookText.name(p.sourceAchievementId()));
            ui.set(s + " #PrWhen.Text", BookText.t("rewards.when", BookText.when(p.earnedAtMillis())));

            RewardView r = p.reward();
            String type = RewardCells.type(r);
            boolean lootbag = "lootbag".equals(type);
            // total is at least 1. For example, amount 5 with collectedSoFar 2 leaves rest 3;
            // collectedSoFar -1 leaves rest 5; collectedSoFar 7 leaves rest 0.
            int total = r != null ? Math.max(1, r.amount()) : 1;
            // What's left: amount minus collectedSoFar, with a negative collectedSoFar treated as zero.
            int rest = Math.max(0, total - Math.max(0, p.collectedSoFar()));

            String action;
            // An opened bag with null or empty contents falls through to the else branch and is
            // drawn like an unopened bag, with an open action.
            if (lootbag && p.lootbagOpened() && p.lootbagContents() != null && !p.lootbagContents().isEmpty()) {
                // An opened bag — each content item gets its own cell (icon + quantity badge).
                List<RewardView> contents = p.lootbagContents();
                // Each cell is made visible before it is drawn.
                for (int k = 0; k < Math.min(CELLS, contents.size()); k++) {
                    ui.set(s + " #PrCell" + k + ".Visible", true);
                    RewardView c = contents.get(k);
                    // Each content amount is at least 1, so the badge shows only for amounts above
                    // one.
                    RewardCells.render(ui, RewardCells.Cell.pending(s, k), c, Math.max(1, c.amount()));
                }
                // The lootbag label ignores the amount, so 1 is passed.
                ui.set(s + " #PrLabel.TextSpans", RewardCells.label(r, 1));
                note(ui, s, BookText.t("rewards.note_lootbag_rest"), Ui.WARN);
                action = "collect:" + p.rewardUid();
                ui.set(s + " #PrBtn.Text", BookText.t("rewards.collect_rest"));
            } else { // an unopened lootbag, or any plain reward
                ui.set(s + " #PrCell0.Visible", true);
                // A bag is drawn with amount 1 so no badge shows; a plain reward shows what is
                // left, for example 3 of 5.
                RewardCells.render(ui, RewardCells.Cell.pending(s, 0), r, lootbag ? 1 : rest);
                ui.set(s + " #PrLabel.TextSpans", RewardCells.label(r, lootbag ? 1 : rest));
                if (lootbag) {
                    note(ui, s, BookText.t("rewards.note_lootbag"), Ui.MUTED);
                    action = "open:" + p.rewardUid();
                    ui.set(s + " #PrBtn.Text", BookText.t("rewards.open"));
                } else if (p.collectedSoFar() > 0) {
                    // Shows how much has been collected against the full amount, for example 2 and
                    // 5.
                    note(ui, s, BookText.t("rewards.note_partial", BookText.n(p.collectedSoFar()), BookText.n(total)), Ui.WARN);
                    action = "collect:" + p.rewardUid();
                    ui.set(s + " #PrBtn.Text", BookText.t("rewards.collect_rest"));
                } else {
                    action = "collect:" + p.rewardUid();
                    ui.set(s + " #PrBtn.Text", BookText.t("rewards.collect"));
                }
            }
            // Exactly one action is added per card, which keeps the indexes aligned with the
            // cards.
            actions.add(action);
        }
        ui.set("#RwPendEmpty.Visible", pending.isEmpty());
        if (pending.isEmpty()) ui.set("#RwPendEmpty.Text", BookText.t("rewards.empty"));
        return actions;
    }

    /**
     * Shows the card's note line with the given text and colour.
     */
    private static void note(UICommandBuilder ui, String s, String text, String color) {
        ui.set(s + " #PrNote.Visible", true);
        ui.set(s + " #PrNote.Text", text);
        ui.set(s + " #PrNote.Style.TextColor", color);
    }

    private void renderHistory(UICommandBuilder ui, List<HistoryView> history) {
        ui.set("#RwHistHead.Text", BookText.t("rewards.history"));
        // A null history is treated as empty; otherwise this is a view of the first fifty entries.
        List<HistoryView> shown = history == null ? List.of() : history.subList(0, Math.min(HISTORY_MAX, history.size()));
        ui.clear("#RwHistList");
        for (int i = 0; i < shown.size(); i++) ui.append("#RwHistList", HISTORY_UI);
        for (int i = 0; i < shown.size(); i++) {
            HistoryView h = shown.get(i);
            String s = "#RwHistList[" + i + "]";
            ui.set(s + " #HsName.Text", BookText.name(h.sourceAchievementId()));
            // reward summary: name + full amount
            RewardView r = h.reward();
            // History shows the reward's full amount, not what was left.
            ui.set(s + " #HsItems.TextSpans", RewardCells.label(r, r != null ? Math.max(1, r.amount()) : 1));
            ui.set(s + " #HsWhen.Text", BookText.when(h.collectedAtMillis()));
        }
        ui.set("#RwHistEmpty.Visible", shown.isEmpty());
        if (shown.isEmpty()) ui.set("#RwHistEmpty.Text", BookText.t("rewards.history_empty"));
    }
}

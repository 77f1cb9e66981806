/*
 * Renders the overview page: four stat tiles, category rows with progress bars, the next title to
 * earn, up to four near-complete entries and up to eight recent unlocks. Each list is cleared and
 * rebuilt on every render. The list sections return a target string per filled row, in row order,
 * which render packs with the base snapshot's nav categories into a new Rendered whose list-view
 * fields are empty. Near targets are "category/key"; recent targets are "category/achievementId",
 * with an empty category when Defs has none.
 */
package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.book.CategoryView;
import com.talmevia.achievements.book.EntryView;
import com.talmevia.achievements.book.OverviewView;
import com.talmevia.achievements.book.RecentUnlock;
import com.talmevia.achievements.book.StageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview: four stat tiles, the category list, the next title, "almost there", and "recent unlocks".
 */
public final class OverviewPane {

    /** The category row template. */
    public static final String CAT_ROW_UI = "Pages/Achievements/AchievementBookCatRow.ui";
    /**
     * Row template shared by "almost there" and "recent unlocks"; each list makes visible only the
     * parts it fills.
     */
    public static final String MINI_UI = "Pages/Achievements/AchievementBookMini.ui";

    /** The category row bar's inner width. */
    private static final int CAT_BAR_INNER = 268;
    /**
     * Inner width handed to Ui.fill for the progress bar in "almost there" rows.
     */
    private static final int MINI_BAR_INNER = 288;

    /** Most rows shown in "almost there". */
    private static final int NEAR_MAX = 4;
    /** Most rows shown in "recent unlocks". */
    private static final int RECENT_MAX = 8;
    /** Longest achievement name the tile shows before ellipsizing. */
    private static final int TILE_NAME_MAX = 16;

    private final BookContext ctx;

    public OverviewPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /**
     * ov and base must be non-null; each section writes its own elements, so their order only
     * decides the order of UI commands.
     */
    public BookState.Rendered render(UICommandBuilder ui, OverviewView ov, List<CategoryView> cats,
                                     BookState.Rendered base) {
        renderTiles(ui, ov);
        final List<String> catIds = renderCategories(ui, ov, cats);
        renderNextTitle(ui, ov.nextTitle());
        final List<String> nearKeys = renderNear(ui, ov.almostDone());
        final List<String> recent = renderRecent(ui, ov.recent());
        // base must not be null here. No row list or selection exists in this view, so those fields
        // are empty or null.
        return new BookState.Rendered(base.navCategories(), List.of(), null, null,
                catIds, nearKeys, recent, List.of(), List.of(), false, false, false, false);
    }

    private void renderTiles(UICommandBuilder ui, OverviewView ov) {
        // The first tile shows unlocked over total with the percent in its sub line.
        tile(ui, 0, BookText.t("tile.unlocked"),
                BookText.n(ov.unlocked()) + " / " + BookText.n(ov.total()),
                BookText.t("tile.unlocked_sub", BookModel.percent(ov.unlocked(), ov.total())),
                Ui.TEXT);
        tile(ui, 1, BookText.t("tile.points"), BookText.n(ov.points()),
                BookText.t("tile.points_sub"), Ui.GOLD);

        // The titles tile names the active title, or a none text when no title is active.
        final String active = ov.activeTitleId() != null ? BookText.title(ov.activeTitleId()) : BookText.t("tile.titles_none");
        tile(ui, 2, BookText.t("tile.titles"),
                BookText.n(ov.titlesUnlocked()) + " / " + BookText.n(ov.titlesTotal()),
                BookText.t("tile.titles_sub", active), Ui.TEXT);

        final EntryView rare = ov.rarestUnlocked();
        // The rarity share appears only when DetailPane.known accepts the rarity; otherwise the
        // sub line is empty.
        if (rare != null) {
            final String sub = DetailPane.known(rare.rarity()) != null
                    ? BookText.t("tile.rarest_sub", BookText.share(rare.rarity().percentTenths())) : "";
            tile(ui, 3, BookText.t("tile.rarest"),
                    BookModel.ellipsize(BookText.name(rare.achievementId()), TILE_NAME_MAX),
                    sub, Ui.CHAMPAGNE);
        } else {
            // With no rare unlock the tile shows a dash in the faint color.
            tile(ui, 3, BookText.t("tile.rarest"), "-", BookText.t("tile.rarest_none"), Ui.FAINT);
        }
    }

    private static void tile(UICommandBuilder ui, int i, String head, String value, String sub, String color) {
        ui.set("#Tile" + i + "Head.Text", head);
        ui.set("#Tile" + i + "Value.Text", value);
        ui.set("#Tile" + i + "Value.Style.TextColor", color);
        ui.set("#Tile" + i + "Sub.Text", sub);
    }

    /** Append and fill the category rows.
     *  @return the category ids, in row order */
    private List<String> renderCategories(UICommandBuilder ui, OverviewView ov, List<CategoryView> cats) {
        ui.set("#OvCatHead.Text", BookText.t("ov.categories"));
        ui.set("#OvTotalLine.Text", BookText.n(ov.unlocked()) + " / " + BookText.n(ov.total()));

        // The list is rebuilt in full on every render.
        ui.clear("#OvCatList");
        final List<String> ids = new ArrayList<>();
        // Templates are all appended first, then filled by index, so "#OvCatList[i]" matches
        // cats.get(i) and ids stays in row order.
        for (int i = 0; i < cats.size(); i++) {
            ui.append("#OvCatList", CAT_ROW_UI);
        }
        for (int i = 0; i < cats.size(); i++) {
            final CategoryView c = cats.get(i);
            ids.add(c.id());
            final String s = "#OvCatList[" + i + "]";
            Ui.icon(ui, s + " #CrIcon", c.iconItem());
            ui.set(s + " #CrName.Text", BookText.category(c.id()));
            ui.set(s + " #CrCount.Text", BookText.n(c.unlocked()) + " / " + BookText.n(c.total()));
            final int pct = BookModel.percent(c.unlocked(), c.total());
            // full needs a non-zero total, so an empty 0 / 0 category never turns its bar gold.
            final boolean full = c.total() > 0 && c.unlocked() >= c.total();
            Ui.fill(ui, s + " #CrFill", BookModel.fraction(c.unlocked(), c.total()), CAT_BAR_INNER);
            if (full) {
                Ui.background(ui, s + " #CrFill", Ui.GOLD);
            }
            ui.set(s + " #CrPct.Text", BookText.t("percent", pct));
            // Categories at 60 percent or more get the highlight color for their percent text.
            ui.set(s + " #CrPct.Style.TextColor", pct >= 60 ? Ui.CHAMPAGNE : Ui.MUTED);
        }
        return ids;
    }

    private void renderNextTitle(UICommandBuilder ui, EntryView nextTitle) {
        ui.set("#OvNextHead.Text", BookText.t("ov.next_title"));
        // Prefer the first upcoming stage that names a title, else the entry's own title.
        final StageView nextStage = nextTitle != null ? nextTitleStage(nextTitle) : null;
        final String titleId = nextStage != null ? nextStage.titleId()
                : (nextTitle != null ? nextTitle.titleId() : null);
        // Both an entry and a resolvable title id are required; otherwise the none text is shown
        // and the rest line is cleared.
        final boolean has = nextTitle != null && titleId != null;
        ui.set("#OvNextDotOn.Visible", has);
        ui.set("#OvNextDotOff.Visible", !has);
        if (!has) {
            ui.set("#OvNextName.Text", BookText.t("ov.next_title_none"));
            ui.set("#OvNextName.Style.TextColor", Ui.FAINT);
            ui.set("#OvNextRest.Text", "");
            return;
        }
        final String color = nextStage != null ? nextStage.titleColor() : nextTitle.titleColor();
        ui.set("#OvNextName.Text", BookText.title(titleId));
        ui.set("#OvNextName.Style.TextColor", BookModel.lift(color));
        final String sourceId = nextStage != null ? nextStage.achievementId() : nextTitle.achievementId();
        final long need = nextStage != null ? nextStage.need() : nextTitle.need();
        // The stage's need is set against the entry's have and clamped at zero: need 50 with have
        // 20 gives 30, and with have 65 gives 0.
        final long rest = Math.max(0, need - nextTitle.have());
        ui.set("#OvNextRest.Text", BookText.t("ov.next_title_rest",
                BookText.name(sourceId), BookText.n(rest)));
    }

    /** The first stage that is not yet unlocked and names a title, or {@code null}. */
    private static StageView nextTitleStage(EntryView e) {
        // Stages are scanned in list order, so the first locked stage carrying a title wins; a
        // null stage list yields null.
        if (e.stages() == null) return null;
        for (StageView s : e.stages()) {
            if (!s.unlocked() && s.titleId() != null) {
                return s;
            }
        }
        return null;
    }

    /** @return the category/key targets of the rows that were filled */
    private List<String> renderNear(UICommandBuilder ui, List<EntryView> almost) {
        ui.set("#OvNearHead.Text", BookText.t("ov.near"));
        // A null list counts as empty, and at most NEAR_MAX entries are shown, so six candidates
        // show only the first four.
        final List<EntryView> shown = almost == null ? List.of() : almost.subList(0, Math.min(NEAR_MAX, almost.size()));
        ui.clear("#OvNearList");
        final List<String> targets = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            ui.append("#OvNearList", MINI_UI);
        }
        for (int i = 0; i < shown.size(); i++) {
            final EntryView e = shown.get(i);
            targets.add(e.category() + "/" + e.key());
            final String s = "#OvNearList[" + i + "]";
            Ui.icon(ui, s + " #MrIcon", e.iconItem());
            Ui.ringOn(ui, s + " #MrRar", BookModel.ring(e.difficulty()));
            ui.set(s + " #MrName.Text", BookText.name(e.achievementId()));

            ui.set(s + " #MrCount.Visible", true);
            // have is capped at need for the count, while the bar and percent below use the
            // fraction.
            ui.set(s + " #MrCount.Text", BookText.n(Math.min(e.have(), e.need())) + " / " + BookText.n(e.need()));

            ui.set(s + " #MrBarBox.Visible", true);
            final double f = BookModel.fraction(e.have(), e.need());
            Ui.fill(ui, s + " #MrFill", f, MINI_BAR_INNER);

            ui.set(s + " #MrPct.Visible", true);
            ui.set(s + " #MrPct.Text", BookText.t("percent", BookModel.percent(f)));
        }
        ui.set("#OvNearEmpty.Visible", shown.isEmpty());
        if (shown.isEmpty()) ui.set("#OvNearEmpty.Text", BookText.t("ov.near_empty"));
        return targets;
    }

    /** @return the category/achievement targets of the rows that were filled */
    private List<String> renderRecent(UICommandBuilder ui, List<RecentUnlock> recent) {
        ui.set("#OvRecentHead.Text", BookText.t("ov.recent"));
        // A null list counts as empty, and at most RECENT_MAX unlocks are shown from the front of
        // the list.
        final List<RecentUnlock> shown = recent == null ? List.of() : recent.subList(0, Math.min(RECENT_MAX, recent.size()));
        ui.clear("#OvRecentList");
        final List<String> targets = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            ui.append("#OvRecentList", MINI_UI);
        }
        for (int i = 0; i < shown.size(); i++) {
            final RecentUnlock r = shown.get(i);
            // Recent unlocks carry only an achievement id, so category, icon and difficulty come
            // from the Defs lookup.
            final Defs.Info info = Defs.of(r.achievementId());
            // With no category the target begins with "/", keeping the same category/id shape as
            // the near targets.
            targets.add((info.category() != null ? info.category() : "") + "/" + r.achievementId());
            final String s = "#OvRecentList[" + i + "]";
            Ui.icon(ui, s + " #MrIcon", info.icon());
            Ui.ringOn(ui, s + " #MrRar", BookModel.ring(info.difficulty()));
            ui.set(s + " #MrName.Text", BookText.name(r.achievementId()));

            ui.set(s + " #MrSub.Visible", true);
            final String cat = info.category() != null ? BookText.category(info.category()) : "";
            final String when = BookText.when(r.atMillis());
            // The category and time are joined with a middle dot; when the category text is empty
            // only the time is shown.
            ui.set(s + " #MrSub.Text", cat.isEmpty() ? when : cat + " \u00b7 " + when);

            // The title plate appears only for unlocks that granted a title, its width capped at
            // 146.
            if (r.titleId() != null) {
                final String title = BookText.title(r.titleId());
                ui.set(s + " #MrChipBox.Visible", true);
                ui.set(s + " #MrChipLabel.Text", title);
                ui.set(s + " #MrChipLabel.Style.TextColor", BookModel.lift(r.titleColor()));
                // Size the title plate to its text.
                Ui.size(ui, s + " #MrChip", Math.min(146, BookModel.chipWidth(title)), 18);
            }

            // The points label is shown only for positive points.
            ui.set(s + " #MrPts.Visible", r.points() > 0);
            if (r.points() > 0) {
                ui.set(s + " #MrPts.Text", BookText.t("points_short", BookText.n(r.points())));
            }
        }
        ui.set("#OvRecentEmpty.Visible", shown.isEmpty());
        if (shown.isEmpty()) ui.set("#OvRecentEmpty.Text", BookText.t("ov.recent_empty"));
        return targets;
    }
}

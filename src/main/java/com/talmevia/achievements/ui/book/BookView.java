/*
 * Draws the whole book page for one player. render fetches the overview from the service once and
 * clamps its categories to NAV_SLOTS. If the state points at a category tab whose category is
 * gone, it corrects the tab before anything is drawn. It then writes the static labels, header and
 * navigation, shows the container for the current tab, and hands off to that tab's pane. The modal
 * is drawn last. The returned Rendered snapshot starts with the navigation ids and is then filled
 * in by the pane.
 */
package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.book.CategoryView;
import com.talmevia.achievements.book.OverviewView;

import java.util.ArrayList;
import java.util.List;

/**
 * Renderer entry point: publishes the navigation, dispatches to the active
 * tab's pane, and draws the header and modal overlay. All state lives in
 * {@link BookState}.
 */
public final class BookView {

    /** The fixed category slots the markup declares. */
    public static final int NAV_SLOTS = 10;

    /**
     * Category ids that renderNav looks for in the service's visible list; the missing-mods note
     * is shown when either one is absent.
     */
    private static final String MMO = "mmo_skills";
    private static final String RPG = "rpg_leveling";

    private final BookContext ctx;

    public BookView(BookContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Renders the whole page and the active tab. Returns the rendered-data
     * snapshot the event handlers hit-test against.
     *
     * @param rebuildList whether the category list must be rebuilt
     * @param previous    the snapshot of the previous render
     */
    public BookState.Rendered render(UICommandBuilder ui, boolean rebuildList, BookState.Rendered previous) {
        BookState st = ctx.state();
        OverviewView ov = ctx.service().overview(ctx.uuid());
        List<CategoryView> cats = visibleCategories(ov);

        // Normalise: a stale CATEGORY tab whose category vanished falls back so
        // the page is never blank without an empty-state.
        if (st.tab == BookModel.Tab.CATEGORY && !hasCategory(cats, st.categoryId)) {
            // With categoryId "x" no longer present, the first visible category is chosen instead;
            // with no categories at all, the tab drops back to OVERVIEW.
            st.categoryId = cats.isEmpty() ? null : cats.get(0).id();
            if (st.categoryId == null) {
                st.tab = BookModel.Tab.OVERVIEW;
            }
        }

        // Computed once and passed to both header and nav, so the subtitle and the nav badge show
        // the same count.
        int pending = ctx.service().pendingCount(ctx.uuid());

        // Runs after the correction above, so header and nav reflect the corrected tab and
        // category.
        renderStatic(ui);
        renderHeader(ui, ov, pending);
        List<String> navIds = renderNav(ui, ov, cats, pending);

        // Exactly one mode container is visible for any tab value.
        ui.set("#OvMode.Visible", st.tab == BookModel.Tab.OVERVIEW);
        ui.set("#CatMode.Visible", st.tab == BookModel.Tab.CATEGORY);
        ui.set("#TiMode.Visible", st.tab == BookModel.Tab.TITLES);
        ui.set("#RwMode.Visible", st.tab == BookModel.Tab.REWARDS);

        // Base snapshot holding only the nav ids; the pane receives it and returns the snapshot
        // this render hands back.
        BookState.Rendered out = new BookState.Rendered(navIds, List.of(), null, null,
                List.of(), List.of(), List.of(), List.of(), List.of(), false, false, false, false);

        switch (st.tab) {
            case OVERVIEW -> out = new OverviewPane(ctx).render(ui, ov, cats, out);
            case CATEGORY -> {
                CategoryView cat = categoryOf(cats, st.categoryId);
                // After the correction step this category is always found, because an unmatched id
                // was replaced or the tab left CATEGORY. Only this pane receives rebuildList and
                // the previous snapshot.
                out = new ListPane(ctx).render(ui, cat, rebuildList, previous, out);
            }
            case TITLES -> out = new TitlesPane(ctx).render(ui, out);
            case REWARDS -> out = new RewardsPane(ctx).render(ui, out);
        }

        // Drawn on every render whatever the tab, after the pane.
        new ModalPane(ctx).render(ui);
        return out;
    }

    // ---- static + header ----

    private void renderStatic(UICommandBuilder ui) {
        ui.set("#Title.Text", BookText.t("title"));
        ui.set("#PointsLabel.Text", BookText.t("points"));
        ui.set("#NavOverviewLabel.Text", BookText.t("nav.overview"));
        ui.set("#NavCatHead.Text", BookText.t("nav.categories"));
        ui.set("#NavCollHead.Text", BookText.t("nav.collection"));
        ui.set("#NavTitlesLabel.Text", BookText.t("nav.titles"));
        ui.set("#NavRewardsLabel.Text", BookText.t("nav.rewards"));
        ui.set("#NavFoot.Text", BookText.t("nav.foot"));
    }

    private void renderHeader(UICommandBuilder ui, OverviewView ov, int pending) {
        BookState st = ctx.state();
        String sub = switch (st.tab) {
            case OVERVIEW -> BookText.t("sub.overview", BookText.n(ov.unlocked()), BookText.n(ov.total()),
                    BookModel.percent(ov.unlocked(), ov.total()));
            case CATEGORY -> {
                // Recomputes the clamped list from the same overview; an empty subtitle covers a
                // category that cannot be found.
                CategoryView c = categoryOf(visibleCategories(ov), st.categoryId);
                yield c == null ? "" : BookText.t("sub.category", BookText.category(c.id()),
                        BookText.n(c.unlocked()), BookText.n(c.total()));
            }
            case TITLES -> BookText.t("sub.titles", BookText.n(ov.titlesUnlocked()), BookText.n(ov.titlesTotal()));
            // Three pending rewards give sub.rewards with 3, one gives sub.rewards_one, and zero
            // or less gives sub.rewards_none; the count is passed unformatted.
            case REWARDS -> pending > 1
                    ? BookText.t("sub.rewards", pending)
                    : (pending == 1 ? BookText.t("sub.rewards_one") : BookText.t("sub.rewards_none"));
        };
        ui.set("#Subtitle.Text", sub);
        ui.set("#PointsValue.Text", BookText.n(ov.points()));

        // A null or blank status hides the bar; the label and dots are only rewritten while it is
        // shown.
        boolean hasStatus = st.status != null && !st.status.isBlank();
        ui.set("#Status.Visible", hasStatus);
        if (hasStatus) {
            ui.set("#StatusLabel.Text", st.status);
            ui.set("#StatusLabel.Style.TextColor", st.statusOk ? Ui.OK : Ui.BAD);
            ui.set("#StatusDotOk.Visible", st.statusOk);
            ui.set("#StatusDotBad.Visible", !st.statusOk);
        }
    }

    // ---- nav ----

    private List<String> renderNav(UICommandBuilder ui, OverviewView ov, List<CategoryView> cats, int pending) {
        BookState st = ctx.state();
        boolean overviewActive = st.tab == BookModel.Tab.OVERVIEW;
        navItem(ui, "#NavOverview", overviewActive, "");

        // Fill the category slots: markup pre-builds NAV_SLOTS rows.
        List<String> ids = new ArrayList<>();
        // Walks every slot the markup declares, so slots past cats.size() are hidden and not left
        // showing an earlier category. ids keeps slot order, so slot i maps to ids.get(i).
        for (int i = 0; i < NAV_SLOTS; i++) {
            String sel = "#NavCat" + i;
            boolean used = i < cats.size();
            ui.set(sel + ".Visible", used);
            if (used) {
                CategoryView c = cats.get(i);
                ids.add(c.id());
                ui.set(sel + "Label.Text", BookText.category(c.id()));
                boolean active = st.tab == BookModel.Tab.CATEGORY && c.id().equals(st.categoryId);
                // The count reads as unlocked over total, for example "3/12".
                navItem(ui, sel, active, c.unlocked() + "/" + c.total());
            }
        }

        navItem(ui, "#NavTitles", st.tab == BookModel.Tab.TITLES,
                ov.titlesUnlocked() + "/" + ov.titlesTotal());

        // The rewards badge stays blank and the dot hidden unless at least one reward is pending.
        boolean actionable = pending > 0;
        navItem(ui, "#NavRewards", st.tab == BookModel.Tab.REWARDS,
                actionable ? String.valueOf(pending) : "");
        ui.set("#NavRewardsDot.Visible", actionable);

        // Uses the service's list of category ids, not the clamped view list, so the note also
        // depends on categories beyond the tenth slot.
        List<String> visible = ctx.service().visibleCategories();
        boolean missingMods = !visible.contains(MMO) || !visible.contains(RPG);
        ui.set("#NavNote.Visible", missingMods);
        if (missingMods) {
            ui.set("#NavNote.Text", BookText.t("nav.note_mods"));
        }
        return ids;
    }

    /**
     * sel is a selector prefix; the item's On, Bar, Label and Count elements are derived from it.
     */
    private static void navItem(UICommandBuilder ui, String sel, boolean active, String count) {
        ui.set(sel + "On.Visible", active);
        ui.set(sel + "Bar.Visible", active);
        ui.set(sel + "Label.Style.TextColor", active ? Ui.CHAMPAGNE : Ui.MUTED);
        ui.set(sel + "Count.Text", count);
    }

    // ---- data helpers ----

    /**
     * The categories the book shows, in engine order, clamped to the
     * {@link #NAV_SLOTS} the markup can carry.
     */
    public List<CategoryView> visibleCategories(OverviewView ov) {
        // A null category list counts as empty. With 12 categories only the first 10 are returned,
        // copied out of the sublist into a new list.
        List<CategoryView> cats = ov.categories() != null ? ov.categories() : List.of();
        if (cats.size() > NAV_SLOTS) {
            return new ArrayList<>(cats.subList(0, NAV_SLOTS));
        }
        return cats;
    }

    private static boolean hasCategory(List<CategoryView> cats, String id) {
        return categoryOf(cats, id) != null;
    }

    /**
     * Linear search by id; a null id, or no match, returns null.
     */
    static CategoryView categoryOf(List<CategoryView> cats, String id) {
        if (id == null) {
            return null;
        }
        for (CategoryView c : cats) {
            if (c.id().equals(id)) {
                return c;
            }
        }
        return null;
    }
}

/*
 * Renders the Titles page. It reads every title for the player from the service, picks the active
 * unlocked title for the preview panel, and counts unlocked titles for the three filter pills. It
 * then filters by BookState.titleFilter and pages the result eighteen at a time into a fixed grid
 * of cards #TC0 to #TC17, laid out in six rows of three. The page from BookModel.clampPage is
 * written back to the shared BookState.titlePage, so the next render starts from it. The returned
 * Rendered carries the shown title ids in card order, whether Clear is enabled, and the prev/next
 * pager flags.
 */
package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.book.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Titles category — the active title with its chat and nameplate preview, filter pills, and a
 * paged grid of title cards showing unlocked / locked-with-progress / hidden.
 */
public final class TitlesPane {
    /**
     * Pixel width of a card's progress track, passed to fillFlat.
     */
    private static final int BAR_WIDTH = 150;
    private final BookContext ctx;

    public TitlesPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Render the titles page and return the shown title ids and pager state. */
    public BookState.Rendered render(UICommandBuilder ui, BookState.Rendered base) {
        BookState st = ctx.state();
        List<TitleView> all = ctx.service().titles(ctx.uuid());

        TitleView active = null;
        int unlocked = 0;
        for (TitleView t : all) {
            if (t.unlocked()) unlocked++;
            // A title flagged active but still locked is ignored; if several qualify, the last one
            // in list order wins.
            if (t.active() && t.unlocked()) active = t;
        }
        boolean canClear = renderActive(ui, active);

        // Pill counts come from the unfiltered list, and the locked count is all minus unlocked.
        ListPane.pill(ui, "#TPillAll", BookText.t("titles.filter_all", all.size()), st.titleFilter == BookModel.TitleFilter.ALL);
        ListPane.pill(ui, "#TPillUnlocked", BookText.t("titles.filter_unlocked", unlocked), st.titleFilter == BookModel.TitleFilter.UNLOCKED);
        ListPane.pill(ui, "#TPillLocked", BookText.t("titles.filter_locked", all.size() - unlocked), st.titleFilter == BookModel.TitleFilter.LOCKED);

        List<TitleView> filtered = new ArrayList<>();
        for (TitleView t : all) {
            // ALL skips neither test, so it keeps every title.
            if (st.titleFilter == BookModel.TitleFilter.UNLOCKED && !t.unlocked()) continue;
            if (st.titleFilter == BookModel.TitleFilter.LOCKED && t.unlocked()) continue;
            filtered.add(t);
        }
        // 18 matches the number of grid cards.
        int pages = BookModel.pageCount(filtered.size(), 18);
        // Stored back into state, so a page left past the end after the filter shrinks is
        // corrected for later renders.
        st.titlePage = BookModel.clampPage(st.titlePage, filtered.size(), 18);
        List<TitleView> page = BookModel.page(filtered, st.titlePage, 18);

        // The page is shown 1-based, for example page index 0 of 3 appears as 1 and 3.
        ui.set("#TiPageInfo.Text", BookText.t("titles.page", st.titlePage + 1, pages));
        boolean prev = st.titlePage > 0, next = st.titlePage < pages - 1;
        // Both arrows and the gap show whenever either direction is possible, and they are hidden
        // on a single page.
        ui.set("#TiPrev.Visible", prev || next);
        ui.set("#TiNext.Visible", prev || next);
        ui.set("#TiPagerGap.Visible", prev || next);
        ui.set("#TiEmpty.Visible", page.isEmpty());
        if (page.isEmpty()) ui.set("#TiEmpty.Text", BookText.t("titles.empty"));

        List<String> ids = new ArrayList<>();
        // Every slot is visited so slots past the page get hidden. A row's visibility is set at
        // its first slot: with 7 titles, rows 0 to 2 show (slots 0, 3 and 6) and rows 3 to 5 hide.
        for (int i = 0; i < 18; i++) {
            if (i % 3 == 0) ui.set("#TiRow" + (i / 3) + ".Visible", i < page.size());
            boolean visible = i < page.size();
            ui.set("#TC" + i + ".Visible", visible);
            if (visible) {
                TitleView t = page.get(i);
                // ids[i] belongs to card #TCi.
                ids.add(t.titleId());
                card(ui, i, t);
            }
        }
        ui.set("#TiNote.Text", BookText.t("titles.note"));

        return new BookState.Rendered(base.navCategories(), List.of(), null, null, List.of(), List.of(),
                List.of(), ids, List.of(), canClear, false, prev, next);
    }

    /** The "currently using" preview; returns whether a title is equipped (so Clear can enable). */
    private boolean renderActive(UICommandBuilder ui, TitleView active) {
        ui.set("#TiActHead.Text", BookText.t("titles.active"));
        ui.set("#TiChatCap.Text", BookText.t("titles.chat_cap"));
        ui.set("#TiPlateCap.Text", BookText.t("titles.plate_cap"));
        String player = ctx.playerName();
        ui.set("#TiPlateName.Text", player);
        String sample = BookText.t("titles.chat_sample");

        // With no active title, the preview shows a faint placeholder, a chat line without a title
        // run, and the disabled Clear control.
        if (active == null) {
            ui.set("#TiActName.Text", BookText.t("titles.none"));
            ui.set("#TiActName.Style.TextColor", Ui.FAINT);
            ui.set("#TiActSrc.Text", BookText.t("titles.none_hint"));
            ui.set("#TiChat.TextSpans", Message.join(
                    Message.raw(player).color("#eef0f4").bold(true), Message.raw(": " + sample).color("#c8ccd4")));
            ui.set("#TiPlateTitle.Text", "");
            ui.set("#TiClearBtn.Visible", false);
            ui.set("#TiClearOff.Visible", true);
            ui.set("#TiClearOffLabel.Text", BookText.t("titles.clear"));
            return false;
        }

        String name = BookText.title(active.titleId());
        ui.set("#TiActName.Text", name);
        ui.set("#TiActName.Style.TextColor", BookModel.lift(active.color()));
        String source = active.sourceAchievementId() != null ? BookText.name(active.sourceAchievementId()) : "";
        ui.set("#TiActSrc.Text", BookText.t("titles.active_src", source));
        // The chat preview colours the "[Title]" run with the title's colour in #RRGGBB form.
        String real = rgb(BookModel.opaque(active.color()));
        // The chat run uses the 7-character #RRGGBB form of the opaque colour; the nameplate gets
        // the full opaque value, and the name uses the lifted colour.
        ui.set("#TiChat.TextSpans", Message.join(
                Message.raw("[" + name + "] ").color(real).bold(true),
                Message.raw(player).color("#eef0f4").bold(true),
                Message.raw(": " + sample).color("#c8ccd4")));
        ui.set("#TiPlateTitle.Text", name);
        ui.set("#TiPlateTitle.Style.TextColor", BookModel.opaque(active.color()));
        ui.set("#TiClearOff.Visible", false);
        ui.set("#TiClearBtn.Visible", true);
        ui.set("#TiClearBtn.Text", BookText.t("titles.clear"));
        return true;
    }

    /** #RRGGBB prefix of a 6- or 8-digit colour. */
    private static String rgb(String rrggbbaa) {
        // Keeps the first seven characters, for example "#c9a45cff" becomes "#c9a45c"; a string of
        // six characters or fewer is returned unchanged.
        return rrggbbaa.length() >= 7 ? rrggbbaa.substring(0, 7) : rrggbbaa;
    }

    private void card(UICommandBuilder ui, int i, TitleView t) {
        String c = "#TC" + i;
        // A hidden title is masked only while it is locked; once unlocked it shows normally.
        boolean hidden = t.hidden() && !t.unlocked();
        boolean isActive = t.active() && t.unlocked();

        // The active card gets the gold frame, and all others get the soft line.
        Ui.background(ui, c, isActive ? Ui.GOLD_LINE : Ui.LINE_SOFT);
        ui.set(c + "DotOn.Visible", t.unlocked());
        ui.set(c + "DotOff.Visible", !t.unlocked());

        String name = hidden ? "???" : BookText.title(t.titleId());
        ui.set(c + "Name.Text", name);
        ui.set(c + "Name.Style.TextColor", hidden ? Ui.FAINT : t.unlocked() ? BookModel.lift(t.color()) : Ui.MUTED);

        String source = (t.sourceAchievementId() != null && !hidden) ? BookText.name(t.sourceAchievementId()) : "";
        String src;
        // Hidden titles get the hidden hint, unlocked ones "from" their source, locked special
        // ones the special text, and other locked ones just the source name.
        if (hidden) src = BookText.t("titles.src_hidden");
        else if (t.unlocked()) src = BookText.t("titles.src_from", source);
        else if (t.special()) src = BookText.t("titles.src_special", source);
        else src = source;
        ui.set(c + "Src.Text", src);

        // The bar shows only for locked, visible, non-special titles with a positive need, which
        // also keeps the fraction's divisor above zero.
        boolean bar = !t.unlocked() && !hidden && !t.special() && t.need() > 0;
        ui.set(c + "Bar.Visible", bar);
        if (bar) Ui.fillFlat(ui, c + "Fill", BookModel.fraction(t.have(), t.need()), BAR_WIDTH);

        ui.set(c + "Chip.Visible", isActive);
        if (isActive) ui.set(c + "ChipLabel.Text", BookText.t("titles.active_chip"));

        // Pick is offered only for unlocked titles that are not already active.
        boolean canPick = t.unlocked() && !isActive;
        ui.set(c + "Pick.Visible", canPick);
        if (canPick) ui.set(c + "PickLabel.Text", BookText.t("titles.pick"));

        boolean locked = !t.unlocked();
        ui.set(c + "Prog.Visible", locked);
        if (locked) {
            // have is capped at need, for example have 12 and need 10 shows "10 / 10".
            String prog = hidden ? BookText.t("titles.prog_hidden")
                    : t.special() ? BookText.t("titles.prog_special")
                    : BookText.n(Math.min(t.have(), t.need())) + " / " + BookText.n(t.need());
            ui.set(c + "Prog.Text", prog);
        }
    }
}

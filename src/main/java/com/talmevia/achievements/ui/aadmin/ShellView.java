/*
 * Fills the admin window's shared chrome on each render pass: header, nav list, the global-search
 * popup, the footer with its status line, the pending-changes flyout and the confirm/close
 * overlays. It writes values through the command builder and re-sends click bindings through the
 * event builder every time. The pass reads and updates ShellState, which remembers a signature of
 * the rows last drawn in each popup so unchanged rows are not rebuilt. render fetches the change
 * list once and hands the same list to the footer, the flyout and the close overlay, so all three
 * agree on the count.
 */
package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.Change;
import com.talmevia.achievements.admin.Issue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * The admin window's chrome: header, nav, search results, footer and the two popups.
 *
 * @see AdminNav
 */
final class ShellView {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Order must match the Tone constants (GOLD, OK, WARN, BAD, MUTED, INFO), because status()
     * lights the dot at index tone.ordinal(); reordering either side lights the wrong dot.
     */
    private static final String[] DOTS = { "Gold", "Ok", "Warn", "Bad", "Muted", "Info" };

    /** Most rows the change list shows before summarising the rest. */
    private static final int MAX_CHANGE_ROWS = 12;

    // popup placement, as constants so the anchor math reads as a layout
    private static final int LAYER_LEFT = 22;
    /**
     * The search popup hangs down from a fixed top, while the changes flyout uses CHANGES_BOTTOM
     * as its bottom edge and grows upward: top = 810 - height.
     */
    private static final int SEARCH_TOP = 148;
    private static final int SEARCH_WIDTH = 380;
    private static final int CHANGES_BOTTOM = 810;
    private static final int CHANGES_WIDTH = 470;

    private ShellView() {}

    /**
     * fresh only affects the search field's placeholder and pushed text; every other part is
     * rewritten on every call.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminShell c, ShellState st,
            AdminTab tab, boolean fresh) {
        header(ui, ev, c);
        nav(ui, ev, c, tab);
        search(ui, ev, c, st, fresh);
        List<Change> changes = c.changes();
        footer(ui, ev, c, st, changes);
        changeList(ui, ev, c, st, changes);
        overlay(ui, ev, c, st, changes);
    }

    private static void header(UICommandBuilder ui, UIEventBuilder ev, AdminShell c) {
        ui.set("#AaTitle.Text", c.t("aadmin.title"));
        ui.set("#AaSubtitle.Text", ShellText.subtitle(c));
        ui.set("#AaAccessLabel.Text", c.t("aadmin.access"));
        // In view-only mode a translated label replaces the literal permission node.
        ui.set("#AaAccessPerm.Text",
                c.viewOnly() ? c.t("aadmin.access_view") : "ks.achievements.admin");

        // the console tile and its spacer retire together, so the header keeps the
        // gap you'd get without the tile at all
        boolean console = c.mayConsole();
        // The tile carries the "console locked" label, so it and its gap show only when
        // mayConsole() is false.
        ui.set("#AaConsole.Visible", !console);
        ui.set("#AaConsoleGap.Visible", !console);
        ui.set("#AaConsoleLabel.Text", c.t("aadmin.console_locked"));
        ui.set("#AaSearchNewLabel.Text", c.t("aadmin.chip.new"));

        Bind.click(ev, "#AaBack", "aa:back");
        Bind.click(ev, "#AaClose", "aa:close");
    }

    private static void nav(UICommandBuilder ui, UIEventBuilder ev, AdminShell c, AdminTab tab) {
        // group heads + items are fixed: translate in place, never rebuild
        for (String[] g : AdminNav.GROUPS) {
            ui.set(g[0] + ".Text", c.t(g[1]));
        }
        // the currently open page may be a detail, which nav() has no key for
        String lit = tab != null ? tab.navId() : c.currentTab();
        for (AdminNav.Item item : AdminNav.ITEMS) {
            String s = item.selector();
            boolean on = item.id().equals(lit);
            ui.set(s + "On.Visible", on);
            ui.set(s + "Bar.Visible", on);
            // The plain diamond and the lit diamond swap, so exactly one of the pair is visible
            // per item.
            ui.set(s + "Dia.Visible", !on);
            ui.set(s + "DiaOn.Visible", on);
            ui.set(s + "Label.Text", c.t(item.labelKey()));
            ui.set(s + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#c9c4baff");

            // a "new" item has no live count to show, so the chip takes the counter's spot
            if (item.isNew()) {
                ui.set(s + "NewLabel.Text", c.t("aadmin.chip.new"));
            } else {
                ui.set(s + "Count.Text", navCount(c, item));
            }
            Bind.click(ev, s, "aa:nav:" + item.id());
        }
        ui.set("#AaNavNote.Text", c.t("aadmin.nav.note"));
    }

    /** The right-aligned counter beside a nav item — its content, or a chevron for an action row. */
    private static String navCount(AdminShell c, AdminNav.Item item) {
        // A RuntimeException from a tab's counter yields an empty counter instead of aborting the
        // whole render; a null tab also gives "".
        try {
            if (item.kind() == AdminNav.Kind.LOOTBAG_PAGE) {
                return "»";
            }
            AdminTab t = c.tab(item.tab());
            return t != null ? t.navCount(c) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ search

    private static void search(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
            ShellState st, boolean fresh) {
        if (fresh) {
            ui.set("#AaSearch.PlaceholderText", c.t("aadmin.search.placeholder"));
        }
        // the field self-owns its text — re-set it only when we put it there
        if (fresh && st.pushSearch) {
            // pushSearch is cleared after one push so later renders never overwrite what the
            // player is typing.
            ui.set("#AaSearch.Value", st.searchQuery);
            st.pushSearch = false;
        }
        Bind.input(ev, "#AaSearch", "aa:in:search");

        // When the query is not active the popup is only hidden; the rows and shownHits stay, so
        // reopening with the same results skips the rebuild.
        boolean open = GlobalSearch.active(st.searchQuery);
        ui.set("#AaSearchLayer.Visible", open);
        if (!open) {
            return;
        }

        // rebuild the popup rows only when the results actually changed; the
        // click bindings are re-sent every time
        String sig = signature(st.hits);
        boolean rebuild = !sig.equals(st.shownHits);
        if (rebuild) {
            ui.clear("#AaHits");
        }
        // row counts every child of #AaHits, group heads included, while hit counts only hits, so
        // "aa:hit:N" means the Nth hit across all groups in order. Two groups with 2 and 1 hits
        // give rows 0 head, 1-2 hits, 3 head, 4 hit; hits 0-2; height 10+24+36+36+24+36 = 166.
        int row = 0;
        int height = 10;
        int hit = 0;
        for (GlobalSearch.Group g : st.hits) {
            if (rebuild) {
                ui.append("#AaHits", "Pages/AchievementAdmin/AaWindowHitHead.ui");
                ui.set("#AaHits[" + row + "] #AaHitHead.Text",
                        c.t("aadmin.search.group." + g.kind().name().toLowerCase()));
            }
            // row advances even when nothing was appended, keeping selectors aligned with the
            // children left from the last rebuild.
            row++;
            height += 24;
            for (GlobalSearch.Hit h : g.hits()) {
                String p = "#AaHits[" + row + "] ";
                if (rebuild) {
                    ui.append("#AaHits", "Pages/AchievementAdmin/AaWindowHit.ui");
                    hitRow(ui, p, h);
                }
                Bind.click(ev, p + "#AaHitBtn", "aa:hit:" + hit);
                row++;
                hit++;
                height += 36;
            }
        }
        // Stored after the loop so the next render compares against what is now on screen.
        st.shownHits = sig;

        boolean none = st.hits.isEmpty();
        ui.set("#AaHitsNone.Visible", none);
        if (none) {
            // The no-results line shows the trimmed query, and it adds 36 to the popup height.
            ui.set("#AaHitsNone.Text", c.t("aadmin.search.none", st.searchQuery.trim()));
            height += 36;
        }
        layer(ui, "#AaSearchLayer", SEARCH_TOP, SEARCH_WIDTH, height);
    }

    private static void hitRow(UICommandBuilder ui, String p, GlobalSearch.Hit h) {
        // A hit with no name falls back to its id; a missing sub becomes empty text.
        ui.set(p + "#AaHitName.Text", h.name() != null ? h.name() : h.id());
        ui.set(p + "#AaHitSub.Text", h.sub() != null ? h.sub() : "");

        // lead cell: item icon, player initial, or the kind glyph when neither applies
        boolean icon = h.icon() != null;
        boolean ini = h.kind() == GlobalSearch.Kind.PLAYER;
        ui.set(p + "#AaHitIcon.Visible", icon);
        if (icon) {
            ui.set(p + "#AaHitIcon.ItemId", h.icon());
        }
        ui.set(p + "#AaHitIni.Visible", ini);
        if (ini) {
            ui.set(p + "#AaHitIni.Text", AaUi.initial(h.name()));
        }
        // The kind glyph shows only when there is neither an icon nor a player initial.
        ui.set(p + "#AaHitDia.Visible", !icon && !ini);
    }

    /** Identity of the shown result set — used to skip redundant popup rebuilds. */
    private static String signature(List<GlobalSearch.Group> groups) {
        // Produces e.g. "ITEM[a,b,]PLAYER[c,]"; only kinds and ids enter it, so a hit whose name,
        // sub or icon changed while ids stayed the same is not repainted.
        StringBuilder sb = new StringBuilder();
        for (GlobalSearch.Group g : groups) {
            sb.append(g.kind()).append('[');
            for (GlobalSearch.Hit h : g.hits()) {
                sb.append(h.id()).append(',');
            }
            sb.append(']');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ footer

    private static void footer(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
            ShellState st, List<Change> changes) {
        int n = changes.size();
        boolean dirty = n > 0;
        boolean viewOnly = c.viewOnly();

        // the dot and arrow show only while changes are pending
        ui.set("#AaChgDot.Visible", dirty);
        ui.set("#AaChgDotOff.Visible", !dirty);
        ui.set("#AaChgArrow.Visible", dirty);
        // View-only wins over the draft count; n == 1 picks the singular key, so 1 reads through
        // draft_one and 3 through draft.
        ui.set("#AaChgLabel.Text", viewOnly ? c.t("aadmin.footer.view_only")
                : dirty ? c.t(n == 1 ? "aadmin.footer.draft_one" : "aadmin.footer.draft", n)
                : c.t("aadmin.footer.no_draft"));
        ui.set("#AaChgLabel.Style.TextColor", dirty ? "#e9d3a0ff" : "#938f86ff");
        ui.set("#AaEscHint.Text", c.t("aadmin.footer.esc"));
        ui.set("#AaEscNewLabel.Text", c.t("aadmin.chip.new"));

        boolean busy = st.busyText != null;
        // Discard and save are enabled and bound only when there are changes, editing is allowed
        // and no save is running; the changes toggle is bound always.
        boolean can = dirty && !viewOnly && !busy;
        AaUi.button(ui, "#AaDiscard", c.t("aadmin.footer.discard"), can);
        // While busy, the save button's caption is the busy text itself.
        AaUi.button(ui, "#AaSave", busy ? st.busyText : c.t("aadmin.footer.save"), can);
        Bind.click(ev, "#AaChg", "aa:changes");
        if (can) {
            Bind.click(ev, "#AaDiscard", "aa:discard");
            Bind.click(ev, "#AaSave", "aa:save");
        }
        // Status priority: busy text, then a recorded status not older than the last edit, then
        // view-only, blocking issues, last-saved time, plain draft, clean. A status set at 1000
        // with lastEditAt 1200 is skipped.
        if (busy) {
            status(ui, st.busyText, Tone.INFO);
        } else if (st.status != null && st.statusAt >= c.draft().lastEditAt()) {
            // a status goes stale the moment an edit lands after it
            status(ui, st.status, st.statusTone);
        } else if (viewOnly) {
            status(ui, c.t("aadmin.status.view_only"), Tone.INFO);
        } else {
            // Only issues marked blocking count; non-blocking ones never change the status line.
            int blocking = 0;
            for (Issue i : c.issues()) {
                if (i.blocking()) {
                    blocking++;
                }
            }
            if (blocking > 0) {
                status(ui, c.t("aadmin.status.blocked", blocking), Tone.BAD);
            } else if (dirty && st.lastSave != null) {
                status(ui, c.t("aadmin.status.last_saved", time(st.lastSave)), Tone.MUTED);
            } else if (dirty) {
                status(ui, c.t("aadmin.status.draft"), Tone.MUTED);
            } else {
                status(ui, c.t("aadmin.status.clean"), Tone.OK);
            }
        }
    }

    /** Paint the footer status line and its dot in {@code tone}. */
    static void status(UICommandBuilder ui, String text, Tone tone) {
        // A null tone falls back to MUTED and null text to an empty string.
        Tone t = tone != null ? tone : Tone.MUTED;
        ui.set("#AaStatus.Text", text != null ? text : "");
        ui.set("#AaStatus.Style.TextColor", t.color());
        // Exactly one dot is visible, the one whose name sits at the tone's ordinal.
        for (int i = 0; i < DOTS.length; i++) {
            ui.set("#AaStatusDot" + DOTS[i] + ".Visible", i == t.ordinal());
        }
    }

    static String time(long millis) {
        // Formats as HH:mm in the server's default zone, so the shown time follows the host
        // clock's zone.
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    // ------------------------------------------------------------------ popups

    /** The "N changes" flyout above the footer: one line per change, with a jump button where it has a target. */
    private static void changeList(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
            ShellState st, List<Change> changes) {
        ui.set("#AaChgLayer.Visible", st.changesOpen);
        if (!st.changesOpen) {
            // Clearing the signature on close forces a full rebuild the next time the flyout
            // opens.
            st.shownChanges = null;
            return;
        }
        ui.set("#AaChgHead.Text", c.t("aadmin.changes.head"));
        ui.set("#AaChgNote.Text", c.t("aadmin.changes.note"));

        // At most 12 rows are drawn; the remainder is reported by the "more" line.
        int shown = Math.min(MAX_CHANGE_ROWS, changes.size());
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            // The rebuild signature comes from the hashCodes of the shown changes only, so it
            // depends on Change.hashCode reflecting the row's content.
            sig.append(changes.get(i).hashCode()).append(',');
        }
        boolean rebuild = !sig.toString().equals(st.shownChanges);
        if (rebuild) {
            ui.clear("#AaChgRows");
        }
        for (int i = 0; i < shown; i++) {
            Change ch = changes.get(i);
            String p = "#AaChgRows[" + i + "] ";
            if (rebuild) {
                ui.append("#AaChgRows", "Pages/AchievementAdmin/AaWindowChange.ui");
                ui.set(p + "#AaChgText.Text", ShellText.changeLine(c, ch));
                ui.set(p + "#AaChgGoLabel.Text", c.t("aadmin.changes.show"));
                ui.set(p + "#AaChgGo.Visible", ch.target() != null);
            }
            if (ch.target() != null) {
                // The bound index is the change's position in the full list, and only changes with
                // a target get a jump binding.
                Bind.click(ev, p + "#AaChgGo", "aa:chg:" + i);
            }
        }
        st.shownChanges = sig.toString();

        boolean none = changes.isEmpty();
        ui.set("#AaChgNone.Visible", none);
        if (none) {
            ui.set("#AaChgNone.Text", c.t("aadmin.changes.none"));
        }
        int more = changes.size() - shown;
        ui.set("#AaChgMore.Visible", more > 0);
        if (more > 0) {
            ui.set("#AaChgMore.Text", c.t("aadmin.changes.more", more));
        }

        // Three changes give 44+96 = 140 and top 670; fifteen give 44+384+26 = 454 and top 356;
        // none gives 44+30 = 74 and top 736.
        int height = 44 + shown * 32 + (none ? 30 : 0) + (more > 0 ? 26 : 0);
        layer(ui, "#AaChgLayer", CHANGES_BOTTOM - height, CHANGES_WIDTH, height);
    }

    private static void overlay(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
            ShellState st, List<Change> changes) {
        // At most one overlay is active; the shared backdrop shows for either.
        boolean confirm = st.overlay == AdminShell.Overlay.CONFIRM;
        boolean close = st.overlay == AdminShell.Overlay.CLOSE;
        ui.set("#AaOverlay.Visible", confirm || close);
        ui.set("#AaConfirmWin.Visible", confirm);
        ui.set("#AaCloseWin.Visible", close);

        if (confirm) {
            ui.set("#AaConfirmTitle.Text", st.confirmTitle != null ? st.confirmTitle : "");
            ui.set("#AaConfirmText.Text", st.confirmText != null ? st.confirmText : "");
            ui.set("#AaConfirmNo.Text", c.t("aadmin.confirm.cancel"));
            String ok = st.confirmOk != null ? st.confirmOk : c.t("aadmin.confirm.ok");
            ui.set("#AaConfirmOk.Text", ok);
            ui.set("#AaConfirmOkDanger.Text", ok);
            ui.set("#AaConfirmOk.Visible", !st.confirmDanger);
            ui.set("#AaConfirmOkDanger.Visible", st.confirmDanger);
            Bind.click(ev, "#AaConfirmNo", "aa:confirm:cancel");
            // Only the button that is visible, danger or normal, receives the ok binding.
            Bind.click(ev, st.confirmDanger ? "#AaConfirmOkDanger" : "#AaConfirmOk",
                    "aa:confirm:ok");
        }

        if (close) {
            int n = changes.size();
            ui.set("#AaCloseTitle.Text", c.t("aadmin.close.title"));
            // Singular key for one change; both keys get the count and the changed-object summary
            // as arguments.
            ui.set("#AaCloseText.Text", c.t(n == 1 ? "aadmin.close.text_one" : "aadmin.close.text",
                    n, ShellText.changedObjects(c, changes)));
            ui.set("#AaCloseHint.Text", c.t("aadmin.close.hint"));
            ui.set("#AaCloseKeep.Text", c.t("aadmin.close.keep"));
            ui.set("#AaCloseDiscard.Text", c.t("aadmin.close.discard"));
            ui.set("#AaCloseSave.Text", c.t("aadmin.close.save"));
            Bind.click(ev, "#AaCloseKeep", "aa:closeask:keep");
            Bind.click(ev, "#AaCloseDiscard", "aa:closeask:discard");
            Bind.click(ev, "#AaCloseSave", "aa:closeask:save");
        }
    }

    /** Anchor a popup layer at the left edge of the panel's content area. */
    private static void layer(UICommandBuilder ui, String id, int top, int width, int height) {
        // Left is fixed for every popup; callers supply top, width and the height computed from
        // their row counts.
        Anchor a = new Anchor();
        a.setLeft(Value.of(LAYER_LEFT));
        a.setTop(Value.of(top));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }
}

/*
 * Builds the readiness review: it takes the context's findings, keeps only unsaved ones when the
 * draft scope is on, and groups them by severity into header and row templates. The result panel
 * counts blocking findings across every finding, whatever the scope. open() records where to go
 * back to and seeds the scope, and mount() appends the page and forgets the last row layout. Each
 * render() then fills the texts and calls list(), which rebuilds rows only when the per-group row
 * counts change. list() also records jump targets whose indices are encoded in "go:<n>" bindings,
 * and handle() reads those indices back.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.aadmin.editor.model.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CHECK: readiness review. Groups every finding by severity; shows only the
 * unsaved findings when the draft scope is on. Clicking a finding opens its
 * target. Bindings {@code check:<action>}.
 */
public class CheckTab implements AdminTab {

    static final String DOC = "Pages/AchievementAdmin/AaCheck.ui";
    static final String HEAD = "Pages/AchievementAdmin/AaCheckHead.ui";
    static final String ROW = "Pages/AchievementAdmin/AaCheckRow.ui";

    /**
     * Each group shows at most this many findings, followed by one extra overflow row when it has
     * more.
     */
    private static final int MAX_ROWS = 40; // per severity before "…and N more"
    /** what-gets-checked lines under the result panel — keys aadmin.editor.ck.w0..w(N-1). */
    private static final int CHECK_LINES = 9;

    /** true ⇒ show unsaved findings only (open() seeds this from the caller context). */
    private boolean draftScope = true;
    private String backTab = "list";
    private String backArg;
    private final List<JumpTarget> targets = new ArrayList<>();
    /**
     * Holds one row count per severity, each followed by a comma. For example, groups of 3, 0 and
     * 45 findings give "3,0,41,", because 45 is capped at 40 and gains one overflow row.
     */
    private String shownSignature; // last built row template signature

    @Override
    public String id() {
        return "check";
    }

    @Override
    public String navId() {
        return "list";
    }

    @Override
    public String navCount(AdminCtx c) {
        return "";
    }

    @Override
    public void open(String arg, AdminCtx c) {
        // Opening the tab from itself keeps the earlier back target, so "back" never lands on
        // check.
        String from = c.currentTab();
        if (from != null && !"check".equals(from)) {
            backTab = from;
            // The argument is remembered only when coming from the editor with an item id, so
            // "back" reopens that item; "draft", "all" and null are scope words, not ids.
            backArg = "editor".equals(from) && arg != null
                    && !"draft".equals(arg) && !"all".equals(arg) ? arg : null;
        }
        AchDraft d = c.draft();
        if ("all".equals(arg)) {
            draftScope = false; // whole-server review
        } else if ("draft".equals(arg) || arg == null) {
            // With no unsaved changes, the default scope falls back to the whole-server view.
            draftScope = d.hasChanges();
        } else {
            // a per-item review is scoped to that item's own (unsaved) findings
            draftScope = d.isNew(arg) || d.isChanged(arg);
        }
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // The freshly appended page has an empty list, so clearing the signature forces list() to
        // rebuild the rows.
        shownSignature = null;
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        List<Issue> all = c.issues();
        // The number of changes only picks subtitle and result wording; it does not filter
        // anything.
        int changes = c.changes().size();

        List<Issue> shown = new ArrayList<>();
        for (Issue i : all) {
            if (draftScope && !i.inDraft()) {
                continue;
            }
            shown.add(i);
        }

        String title = c.t("aadmin.editor.ck.title");
        ui.set("#CkTitle.Text", title);
        AaUi.width(ui, "#CkTitle", Pack.textWidth(title, 16) + 14);
        ui.set("#CkSub.Text", draftScope
                ? (changes > 0 ? c.t("aadmin.editor.ck.sub_draft", changes) : c.t("aadmin.editor.ck.sub_nodraft"))
                : c.t("aadmin.editor.ck.sub_all", c.draft().ids().size()));

        EdUi.pill(ui, "#CkScope0", c.t("aadmin.editor.ck.scope_draft"), draftScope, 100, 26, 4);
        EdUi.pill(ui, "#CkScope1", c.t("aadmin.editor.ck.scope_all"), !draftScope, 100, 26, 4);
        bind(ev, "#CkScope0 #P", "scope:draft");
        bind(ev, "#CkScope1 #P", "scope:all");
        bind(ev, "#CkBack", "back");

        list(ui, ev, c, shown);

        // result panel: green "save is safe" vs blocked
        int blocking = 0;
        // Blocking findings are counted over all findings, not just the shown ones, so the verdict
        // stays the same when the scope changes.
        for (Issue i : all) {
            if (i.blocking()) {
                blocking++;
            }
        }
        ui.set("#CkResSec.Text", c.t("aadmin.editor.ck.result"));
        ui.set("#CkResOk.Visible", blocking == 0);
        ui.set("#CkResBad.Visible", blocking > 0);
        ui.set("#CkResTitle.Text", c.t(blocking > 0 ? "aadmin.editor.ck.blocked" : "aadmin.editor.ck.ok"));
        ui.set("#CkResTitle.Style.TextColor", blocking > 0 ? "#f18da0ff" : "#43c98bff");
        ui.set("#CkResText.Text", blocking > 0 ? c.t("aadmin.editor.ck.blocked_text", blocking)
                : (changes > 0 ? c.t("aadmin.editor.ck.ok_text") : c.t("aadmin.editor.ck.ok_nodraft")));

        ui.set("#CkWhatSec.Text", c.t("aadmin.editor.ck.what"));
        for (int i = 0; i < CHECK_LINES; i++) {
            ui.set("#CkW" + i + ".Text", c.t("aadmin.editor.ck.w" + i));
        }
        ui.set("#CkFoot.Text", c.t("aadmin.editor.ck.foot"));
    }

    private void list(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, List<Issue> shown) {
        List<List<Issue>> groups = new ArrayList<>();
        for (Severity s : Severity.values()) {
            List<Issue> g = new ArrayList<>();
            for (Issue i : shown) {
                if (i.severity() == s) {
                    g.add(i);
                }
            }
            groups.add(g);
        }
        StringBuilder sig = new StringBuilder();
        for (List<Issue> g : groups) {
            // The overflow row counts toward the signature, so a change in how many rows are
            // needed triggers a rebuild.
            sig.append(Math.min(MAX_ROWS, g.size()) + (g.size() > MAX_ROWS ? 1 : 0)).append(',');
        }
        // When the layout matches the last build, the existing children are reused and only their
        // texts and bindings are refreshed below.
        if (!sig.toString().equals(shownSignature)) {
            ui.clear("#CkList");
            for (List<Issue> g : groups) {
                if (g.isEmpty()) {
                    continue;
                }
                ui.append("#CkList", HEAD);
                // The total includes the overflow row; the fill loop below must use the same
                // formula, or child indices will drift.
                int n = Math.min(MAX_ROWS, g.size()) + (g.size() > MAX_ROWS ? 1 : 0);
                for (int k = 0; k < n; k++) {
                    ui.append("#CkList", ROW);
                }
            }
            shownSignature = sig.toString();
        }
        ui.set("#CkNone.Visible", shown.isEmpty());
        ui.set("#CkNoneText.Text", c.t(draftScope && c.changes().isEmpty()
                ? "aadmin.editor.ck.none_nodraft" : "aadmin.editor.ck.none"));

        // Targets are rebuilt on every render so that each "go:<n>" index points into the list
        // that is currently shown.
        targets.clear();
        // Children are addressed in the order they were appended: a head for each non-empty group,
        // its rows, then an optional overflow row. For example, 2 errors and 1 info give head 0,
        // rows 1 and 2, head 3, row 4.
        int child = 0;
        Severity[] sevs = Severity.values();
        for (int gi = 0; gi < groups.size(); gi++) {
            List<Issue> g = groups.get(gi);
            if (g.isEmpty()) {
                continue;
            }
            // Groups were built in Severity.values() order, so the group index maps straight to
            // its severity.
            Severity s = sevs[gi];
            String h = "#CkList[" + (child++) + "]";
            String key = s.name().toLowerCase(Locale.ROOT);
            ui.set(h + " #IhErr.Visible", s == Severity.ERROR);
            ui.set(h + " #IhWarn.Visible", s == Severity.WARNING);
            ui.set(h + " #IhInfo.Visible", s == Severity.INFO);
            ui.set(h + " #IhLabel.Text", c.t("aadmin.editor.ck.g_" + key));
            ui.set(h + " #IhLabel.Style.TextColor", EdUi.color(s));
            ui.set(h + " #IhCount.Text", String.valueOf(g.size()));
            ui.set(h + " #IhHint.Text", c.t("aadmin.editor.ck.h_" + key));
            for (int k = 0; k < Math.min(MAX_ROWS, g.size()); k++) {
                Issue i = g.get(k);
                String r = "#CkList[" + (child++) + "]";
                ui.set(r + " #IrText.Text", AaUi.ellipsis(c.t(i.key(), i.args()), 150));
                ui.set(r + " #IrSub.Text", AaUi.ellipsis(where(c, i.target()), 60));
                // Only errors carry a tag: an unsaved error is marked as blocking, while one
                // already saved gets the muted saved tag.
                boolean tag = s == Severity.ERROR;
                ui.set(r + " #IrTag.Visible", tag);
                if (tag) {
                    String t = c.t(i.inDraft() ? "aadmin.editor.ck.tag_block" : "aadmin.editor.ck.tag_saved");
                    EdUi.chip(ui, r + " #IrTag", t,
                            i.inDraft() ? "#f18da0ff" : "#938f86ff",
                            i.inDraft() ? "#9a3346ff" : "#2a3240ff", 15, 0);
                }
                boolean go = i.target() != null;
                ui.set(r + " #IrGo.Visible", go);
                if (go) {
                    ui.set(r + " #IrGoLabel.Text", c.t("aadmin.editor.ck.go"));
                    // Only rows with a target take a slot, so a target index can differ from the
                    // row's child index.
                    targets.add(i.target());
                    bind(ev, r + " #IrGo", "go:" + (targets.size() - 1));
                }
            }
            if (g.size() > MAX_ROWS) {
                String r = "#CkList[" + (child++) + "]";
                // The overflow row reports the hidden remainder, e.g. 45 findings show "more" with
                // 5.
                ui.set(r + " #IrText.Text", c.t("aadmin.editor.ck.more", g.size() - MAX_ROWS));
                ui.set(r + " #IrSub.Text", "");
                ui.set(r + " #IrTag.Visible", false);
                ui.set(r + " #IrGo.Visible", false);
            }
        }
    }

    /**
     * Builds the short location line under a finding; a null target gives an empty line.
     */
    private static String where(AdminCtx c, JumpTarget t) {
        if (t == null) {
            return "";
        }
        AchDraft d = c.draft();
        String lang = c.language();
        String s;
        switch (t.tab()) {
            case "editor":
            case "list": {
                // An id missing from the draft is shown raw, and a null id gives an empty name
                // before the optional section label.
                String name = t.objectId() == null ? ""
                        : (d.has(t.objectId()) ? d.displayName(t.objectId(), lang) : t.objectId());
                s = name + (t.section() != null ? " · " + c.t(Section.of(t.section()).labelKey()) : "");
                break;
            }
            case "categories":
                s = c.t("aadmin.editor.ck.t_category", String.valueOf(t.objectId()));
                break;
            case "titles":
                s = c.t("aadmin.editor.ck.t_title", String.valueOf(t.objectId()));
                break;
            default:
                // Any tab not named above is described as a settings location, plus the field when
                // there is one.
                s = c.t("aadmin.editor.ck.t_settings") + (t.field() != null ? " · " + t.field() : "");
                break;
        }
        return s;
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        if (action == null) {
            return false;
        }
        if (action.equals("back")) {
            c.openTab(backTab, backArg);
            return true;
        }
        if (action.startsWith("scope:")) {
            // Any action ending in "draft" selects the draft scope; "scope:all" and anything else
            // clear it.
            draftScope = action.endsWith("draft");
            return true;
        }
        if (action.startsWith("go:")) {
            int i = EdUi.parse(action.substring(3));
            // A missing, malformed or out-of-range index is ignored rather than failing.
            if (i >= 0 && i < targets.size()) {
                JumpTarget t = targets.get(i);
                // Editor or list targets whose item still exists open the editor directly, passing
                // "id#field" when a field is set. All other targets go through the context's
                // generic jump.
                if (("editor".equals(t.tab()) || "list".equals(t.tab())) && t.objectId() != null
                        && c.draft().has(t.objectId())) {
                    c.openTab("editor", t.objectId() + (t.field() != null ? "#" + t.field() : ""));
                } else {
                    c.jump(t);
                }
            }
            // Every "go:" action counts as handled, even when its index was rejected.
            return true;
        }
        return false;
    }

    @Override
    public void leave(AdminCtx c) {
        // Dropping the targets here means a stale "go:" index cannot reach an entry from an
        // earlier visit.
        targets.clear();
    }

    private static void bind(UIEventBuilder ev, String selector, String verb) {
        // Prefixes every verb with the "check" tab id, which is how the actions reach handle().
        Bind.click(ev, selector, Bind.action("check", verb));
    }
}

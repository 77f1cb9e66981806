package com.talmevia.achievements.ui.aadmin.list;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.admin.TriggerCatalog;
import com.talmevia.achievements.book.ChainIndex;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Achievement admin — list mode: the screen-local filter stack, rows with chain collapse and
 *  size-10 paging. Selecting a row opens the Editor; the open arg is either a category facet
 *  ({@code cat:<category>}) or an entry id to page to. */
public final class ListTab implements AdminTab {

    /** Page body UI file. */
    static final String DOC = "Pages/AchievementAdmin/AaList.ui";
    static final String ROW = "Pages/AchievementAdmin/AaListRow.ui";
    static final String ALL = "*";
    /** Arg prefix for a category drill-down: sets the category facet. */
    public static final String CATEGORY_ARG = "cat:";

    ListModel.Filter filter = ListModel.Filter.NONE;
    int page;
    boolean pushSearch = true;
    /** Render state; reset to null to force a rebuild (rows on mount, drops on filter changes). */
    String shownRows;
    String shownDrops;
    /** Entry to page to on the next render; cleared by any user action. */
    String reveal;

    @Override public String id() { return "list"; }

    @Override public String navCount(AdminCtx c) { return String.valueOf(c.draft().ids().size()); }

    @Override public void open(String arg, AdminCtx c) {
        // A null or empty arg leaves all list state untouched.
        if (arg == null || arg.isEmpty()) return;
        if (arg.startsWith(CATEGORY_ARG)) {
            // Starts from NONE, so a category drill-down also clears source, group, status and
            // query.
            filter = ListModel.Filter.NONE.withCategory(arg.substring(CATEGORY_ARG.length()));
            page = 0;
            pushSearch = true;
            shownDrops = null;
            reveal = null;
        } else {
            reveal = arg; // a bare entry id: page to it without touching the filter
        }
    }

    @Override public void focus(JumpTarget target, AdminCtx c) {
        // A jump carrying an entry id pages to that entry on the next render.
        if (target != null && target.objectId() != null) reveal = target.objectId();
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // Clearing the render state makes the next render rebuild rows and chips on the freshly
        // appended body.
        shownRows = null;
        shownDrops = null;
        pushSearch = true;
    }

    /**
     * The reveal is not cleared here. It keeps paging to its entry on every render until handle()
     * runs.
     */
    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        Data data = data(c);
        List<ListModel.Row> rows = ListModel.filter(data.rows(), filter);
        // A revealed entry must be visible: when the active filter hides it, drop the filter and
        // re-derive the rows.
        if (reveal != null) {
            int p = ListModel.pageOf(rows, reveal);
            // The filter is dropped only when it is active. If the entry is missing even
            // unfiltered, the page is left as it was.
            if (p < 0 && filter.active()) {
                filter = ListModel.Filter.NONE;
                pushSearch = true;
                shownDrops = null; // full chip rebuild: chip states come from the filter
                rows = data.rows();
                p = ListModel.pageOf(rows, reveal);
            }
            if (p >= 0) page = p;
        }
        // Clamps after the reveal, and also absorbs out-of-range steps from the "page" action.
        page = ListModel.clampPage(page, rows.size());
        ListView.render(ui, ev, c, this, data, rows, push);
    }

    @Override public boolean handle(String action, String value, AdminCtx c) {
        // This is cleared before dispatch, so even unrecognised actions cancel a pending reveal.
        reveal = null; // any user action takes over from a pending reveal request
        // Inline live-change events from the search field and the category/group selects.
        if (action.startsWith("in:")) {
            switch (action.substring(3)) {
                case "search" -> filter = filter.withQuery(value);
                // A category or group change forces the chip rebuild. A search change does not.
                case "cat" -> { filter = filter.withCategory(ALL.equals(value) ? "" : value); shownDrops = null; }
                case "group" -> { filter = filter.withGroup(ALL.equals(value) ? "" : value); shownDrops = null; }
                default -> { return false; }
            }
            // Any facet or search change restarts at the first page.
            page = 0;
            return true;
        }
        // Splits at the first colon only, so "open:a:b" gives the arg "a:b".
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        return switch (verb) {
            case "open" -> {
                // The reveal is set even when the id is gone, in which case no tab opens.
                reveal = arg; // keep the row paged into view on the way back
                // Only open entries that still exist in the draft.
                if (c.draft().has(arg)) c.openTab("editor", arg);
                yield true;
            }
            case "stage" -> {
                reveal = arg;
                if (c.draft().has(arg)) c.openTab("editor", "new:stage:" + arg);
                yield true;
            }
            case "new" -> {
                // In view-only mode the action is refused without switching tabs.
                if (c.viewOnly()) yield false;
                c.openTab("editor", "new");
                yield true;
            }
            case "check" -> { c.openTab("check", "draft"); yield true; }
            case "src" -> { filter = filter.withSource(ListModel.SourceFilter.parse(arg)); page = 0; yield true; }
            case "st" -> { filter = filter.withStatus(ListModel.StatusFilter.parse(arg)); page = 0; yield true; }
            // Any arg other than "next" steps back one page.
            case "page" -> { page += "next".equals(arg) ? 1 : -1; yield true; } // render clamps it
            default -> false;
        };
    }

    /** One render's worth of catalogue data — pure logic over a draft + issue snapshot. */
    record Data(List<ListModel.Row> rows,
                Map<String, AchievementDefinition> defs,
                List<String> categories,
                Map<String, Integer> points,
                int total) { }

    private Data data(AdminCtx c) {
        AchDraft d = c.draft();
        String lang = c.language();
        List<AchievementDefinition> defs = d.achievements();
        Map<String, int[]> findings = findings(c.issues());
        List<ListModel.Entry> entries = new ArrayList<>(defs.size());
        Map<String, AchievementDefinition> byId = new LinkedHashMap<>();
        for (AchievementDefinition def : defs) {
            String id = def.getId();
            // Definitions without an id are left out of the rows, the lookup map and the total.
            if (id == null) continue;
            byId.put(id, def);
            String type = def.getTrigger() != null ? def.getTrigger().getType() : null;
            // Ids with no findings count zero errors and zero warnings.
            int[] f = findings.getOrDefault(id, new int[2]);
            entries.add(new ListModel.Entry(id, d.displayName(id, lang), def.getCategory(), type,
                TriggerCatalog.groupOf(type), def.getDifficulty(), Items.valid(def.getIconItem()),
                origin(d.source(id)), d.isDisabled(id), d.isChanged(id),
                def.isHidden(), f[0], f[1]));
        }
        ChainIndex chains = ChainIndex.build(defs);
        Map<String, List<String>> chainIds = new LinkedHashMap<>();
        for (String key : chains.keys()) {
            List<String> ids = new ArrayList<>();
            for (AchievementDefinition s : chains.stages(key)) ids.add(s.getId());
            chainIds.put(key, ids);
        }
        List<ListModel.Row> rows = ListModel.rows(entries, chainIds);
        // The configured category order is passed through unchanged.
        List<String> cats = d.categoryOrder();
        Map<String, Integer> points = new java.util.HashMap<>();
        // Points are looked up only for these five difficulty keys.
        for (String diff : new String[] {"easy", "normal", "hard", "epic", "legendary"}) {
            points.put(diff, d.points(diff));
        }
        return new Data(rows, byId, cats, points, entries.size());
    }

    static ListModel.Origin origin(Source s) {
        // A null source counts as a new entry. Source values not listed below map to OWN.
        if (s == null) return ListModel.Origin.NEW;
        return switch (s) {
            case STANDARD -> ListModel.Origin.STANDARD;
            case OVERRIDE -> ListModel.Origin.OVERRIDE;
            case NEW -> ListModel.Origin.NEW;
            default -> ListModel.Origin.OWN;
        };
    }

    /** Per-entry [errors, warnings] from the findings that target the Editor. */
    private static Map<String, int[]> findings(List<Issue> issues) {
        Map<String, int[]> out = new java.util.HashMap<>();
        for (Issue i : issues) {
            JumpTarget t = i.target();
            // Only findings that jump to the Editor with an object id are counted. Severities
            // other than ERROR and WARNING are ignored. Example: two errors and one warning for an
            // id give [2, 1].
            if (t == null || t.objectId() == null || !"editor".equals(t.tab())) continue;
            int[] n = out.computeIfAbsent(t.objectId(), k -> new int[2]);
            if (i.severity() == Severity.ERROR) n[0]++;
            else if (i.severity() == Severity.WARNING) n[1]++;
        }
        return out;
    }
}

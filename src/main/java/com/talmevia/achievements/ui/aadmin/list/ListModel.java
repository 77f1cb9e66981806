package com.talmevia.achievements.ui.aadmin.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Pure catalogue logic for the List tab: filter + paging + chain collapse. A chain is ONE row whose
 *  stages are kept in chain order. Input is a snapshot; no UUIDs, no engine types. */
public final class ListModel {

    private ListModel() {}

    public static final int PAGE_SIZE = 10;

    /** Origin of an entry (row tags). */
    public enum Origin { STANDARD, OVERRIDE, OWN, NEW }

    public enum SourceFilter {
        ALL, STANDARD, OVERRIDE, OWN, DISABLED;
        public static SourceFilter parse(String s) {
            // Null or unknown text falls back to ALL.
            for (SourceFilter f : values()) if (f.name().equalsIgnoreCase(s)) return f;
            return ALL;
        }
    }

    public enum StatusFilter {
        ALL, PROBLEM, CHANGED;
        public static StatusFilter parse(String s) {
            for (StatusFilter f : values()) if (f.name().equalsIgnoreCase(s)) return f;
            return ALL;
        }
    }

    /** One entry as the list sees it — [triggerType] carries the raw type, [group] its trigger group. */
    public record Entry(String id, String name, String category, String triggerType, String group,
                        String difficulty, /*nullable*/ String icon, Origin origin, boolean disabled,
                        boolean changed, boolean hidden, int errors, int warnings) {

        /**
         * Warnings alone are enough to mark a problem.
         */
        boolean problem() { return errors > 0 || warnings > 0; }
        /** Dirty = an unsaved change, or a brand-new entry. */
        boolean dirty() { return changed || origin == Origin.NEW; }
    }

    /** A list row: one entry, or a chain's stages in chain order. */
    public record Row(String key, List<Entry> stages) {
        /**
         * Throws on empty stages. rows() never builds an empty row.
         */
        public Entry first() { return stages.get(0); }
        public Entry last() { return stages.get(stages.size() - 1); }
        /**
         * A chain whose other stages are missing from the entries shows as a plain single row.
         */
        public boolean chain() { return stages.size() > 1; }
        public int errors() { int n = 0; for (Entry e : stages) n += e.errors(); return n; }
        public int warnings() { int n = 0; for (Entry e : stages) n += e.warnings(); return n; }
        public boolean dirty() { for (Entry e : stages) if (e.dirty()) return true; return false; }
        public boolean anyDisabled() { for (Entry e : stages) if (e.disabled()) return true; return false; }
        public boolean allDisabled() { for (Entry e : stages) if (!e.disabled()) return false; return true; }
        public boolean contains(String id) { for (Entry e : stages) if (e.id().equals(id)) return true; return false; }
    }

    /** The screen-local filter stack; [category]/[group] "" = all, [source]/[status] the single-axis
     *  selects. */
    public record Filter(String category, SourceFilter source, String group, StatusFilter status, String query) {

        public static final Filter NONE = new Filter("", SourceFilter.ALL, "", StatusFilter.ALL, "");

        /**
         * Nulls become the "all" values, so the with* methods accept null to clear a facet.
         */
        public Filter {
            category = category == null ? "" : category;
            source = source == null ? SourceFilter.ALL : source;
            group = group == null ? "" : group;
            status = status == null ? StatusFilter.ALL : status;
            query = query == null ? "" : query;
        }

        public Filter withCategory(String v) { return new Filter(v, source, group, status, query); }
        public Filter withSource(SourceFilter v) { return new Filter(category, v, group, status, query); }
        public Filter withGroup(String v) { return new Filter(category, source, v, status, query); }
        public Filter withStatus(StatusFilter v) { return new Filter(category, source, group, v, query); }
        public Filter withQuery(String v) { return new Filter(category, source, group, status, v); }

        /** True while any facet is set. */
        public boolean active() {
            // A whitespace-only query does not make the filter active.
            return !category.isEmpty() || source != SourceFilter.ALL || !group.isEmpty()
                    || status != StatusFilter.ALL || !query.isBlank();
        }
    }

    /** Builds the collapsed rows: {@code chains} maps a chain key to its stage ids in chain order; a
     *  chain collapses into one row placed at the position of its first member in [entries]. Entries
     *  outside a chain each form their own row. */
    public static List<Row> rows(List<Entry> entries, Map<String, List<String>> chains) {
        Map<String, Entry> byId = new LinkedHashMap<>();
        // Duplicate ids keep only their first entry.
        for (Entry e : entries) byId.putIfAbsent(e.id(), e);
        Map<String, String> keyOf = new LinkedHashMap<>();
        // An id listed in several chains belongs to the first chain in map iteration order.
        if (chains != null) for (var c : chains.entrySet())
            for (String id : c.getValue()) keyOf.putIfAbsent(id, c.getKey());

        Set<String> done = new LinkedHashSet<>();
        List<Row> out = new ArrayList<>();
        for (Entry e : byId.values()) {
            if (done.contains(e.id())) continue;
            String key = keyOf.get(e.id());
            List<Entry> stages = new ArrayList<>();
            if (key != null && chains.get(key) != null) {
                for (String id : chains.get(key)) {
                    Entry s = byId.get(id);
                    // Stage ids with no entry are skipped, and the done set stops a stage from
                    // appearing in two rows.
                    if (s != null && done.add(id)) stages.add(s);
                }
            }
            // Unchained entries, or any entry the chain walk did not add, become a single-stage
            // row.
            if (stages.isEmpty() || !stages.contains(e)) if (done.add(e.id())) stages.add(e);
            if (!stages.isEmpty()) out.add(new Row(stages.get(0).id(), List.copyOf(stages)));
        }
        return out;
    }

    /** Applies a filter to collapsed rows. A chain row survives while ANY stage matches. */
    public static List<Row> filter(List<Row> rows, Filter f) {
        // An inactive filter returns the same list instance, not a copy.
        if (f == null || !f.active()) return rows;
        // Normalised once here. matches() expects an already trimmed, lower-cased query.
        String q = f.query().trim().toLowerCase(java.util.Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : rows) for (Entry e : r.stages()) {
            // The break adds each row once, even when several stages match.
            if (matches(e, f, q)) { out.add(r); break; }
        }
        return out;
    }

    static boolean matches(Entry e, Filter f, String q) {
        // The category and group facets match exactly and case-sensitively. An entry with a null
        // category fails any set category.
        if (!f.category().isEmpty() && !f.category().equals(e.category())) return false;
        if (!f.group().isEmpty() && !f.group().equals(e.group())) return false;
        boolean sourceOk = switch (f.source()) {
            case ALL -> true;
            // A disabled standard entry is hidden under STANDARD and shown only under DISABLED,
            // which ignores origin.
            case STANDARD -> e.origin() == Origin.STANDARD && !e.disabled();
            case OVERRIDE -> e.origin() == Origin.OVERRIDE;
            // New entries count as own.
            case OWN -> e.origin() == Origin.OWN || e.origin() == Origin.NEW;
            case DISABLED -> e.disabled();
        };
        if (!sourceOk) return false;
        boolean statusOk = switch (f.status()) {
            case ALL -> true;
            case PROBLEM -> e.problem();
            case CHANGED -> e.dirty();
        };
        if (!statusOk) return false;
        if (q.isEmpty()) return true;
        // The search covers id and name only. A null name searches as empty.
        String hay = (e.id() + " " + (e.name() == null ? "" : e.name())).toLowerCase(java.util.Locale.ROOT);
        return hay.contains(q);
    }

    /* ---- paging ------------------------------------------------------------- */

    public static int pages(int size) { return Math.max(1, (size + PAGE_SIZE - 1) / PAGE_SIZE); }

    public static int clampPage(int page, int size) {
        return Math.max(0, Math.min(page, pages(size) - 1));
    }

    /**
     * Example: with 23 rows there are 3 pages. Page 5 clamps to page 2, which holds rows 20..22.
     * Rows are empty only when the list is.
     */
    public static List<Row> page(List<Row> rows, int page) {
        int from = clampPage(page, rows.size()) * PAGE_SIZE;
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        return from >= to ? List.of() : rows.subList(from, to);
    }

    /** The page holding the row that contains [id]; -1 when absent from [rows]. */
    public static int pageOf(List<Row> rows, String id) {
        // Indexes into the given, possibly filtered, rows. Row 23 falls on page 2.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(id)) return i / PAGE_SIZE;
        return -1;
    }

    /** Present categories: those listed in [order] first (in that order), then any remaining ones in
     *  first-appearance order. */
    public static List<String> categories(Collection<Entry> entries, List<String> order) {
        Set<String> out = new LinkedHashSet<>();
        Set<String> present = new LinkedHashSet<>();
        for (Entry e : entries) if (e.category() != null && !e.category().isEmpty()) present.add(e.category());
        // Ordered names that are not present are dropped.
        if (order != null) for (String c : order) if (present.contains(c)) out.add(c);
        // The set ignores categories already added. Example: order [b, z] with present [a, b]
        // gives [b, a].
        out.addAll(present);
        return List.copyOf(out);
    }
}

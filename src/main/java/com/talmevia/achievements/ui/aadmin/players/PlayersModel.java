package com.talmevia.achievements.ui.aadmin.players;

import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.service.players.PlayerSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** Pure decisions behind the Players tab: search filters, row shaping, action eligibility and
 * pagination - no UI classes. */
final class PlayersModel {

    static final int PLAYERS_PER_PAGE = 11; // dashboard rows
    static final int ACH_PER_PAGE = 8; // achievement rows per sub-page
    static final int REW_PER_PAGE = 7; // pending package rows per page
    static final int LOG_PER_PAGE = 7; // audit entries per page

    /** Dashboard search-results roster filter. */
    enum Filter { ALL, ONLINE, OFFLINE }

    /** Achievement-list filter: open goals (default), unlocked, or everything. */
    enum AchFilter { OPEN, UNLOCKED, ALL }

    /** Profile sub-pages. */
    enum Sub { ACH, REW, STAT, LOG }

    private PlayersModel() {}

    // ---- Achievement list rows ----

    /** One achievement row. {@code known} = present in config; {@code totals} = progress comes
     * from totals; {@code manual}/{@code auto} = manual or prerequisite-chain trigger;
     * {@code titleId} = the title this achievement grants, if any. */
    record AchRow(String id, String name, boolean known, boolean unlocked, long at,
                  int progress, int count, boolean totals, long baseline,
                  boolean manual, boolean auto, String titleId,
                  boolean activeTitle, boolean disabled, boolean hidden) {
        /** 0..1 progress for the open list. */
        double ratio() {
            // An unlocked row always reads as complete, even when its stored progress is below
            // count.
            if (unlocked) return 1.0;
            // Guards the division. rows() always builds count >= 1, but the record accepts any
            // value.
            if (count <= 0) return 0.0;
            // Overshoot is capped: progress 12 of count 10 gives 1.0, while 3 of 8 gives 0.375.
            return Math.min(1.0, (double) progress / count);
        }
    }

    // ---- Row shaping ----

    /** Shape config + snapshot: configured achievements in config order, then unlocked ids
     * unknown to the config, sorted by id. Disabled rows stay visible. */
    static List<AchRow> rows(Collection<AchievementDefinition> defs, PlayerSnapshot s,
                             Function<String, String> name, Predicate<String> isDisabled) {
        List<AchRow> out = new ArrayList<>();
        // A null snapshot yields an empty list rather than an error.
        if (s == null) return out;
        Set<String> configured = new HashSet<>();
        for (AchievementDefinition d : defs) {
            // Null definitions and ids are skipped. A repeated id fails configured.add, so the
            // first definition wins and each id appears once.
            if (d == null || d.getId() == null || !configured.add(d.getId())) continue;
            String trigger = d.getTrigger() != null ? d.getTrigger().getType() : null;
            // Totals only apply when the trigger accepts any target and its type uses totals.
            boolean totals = d.getTrigger() != null
                    && d.getTrigger().isAnyTarget() && AchievementService.usesTotals(trigger);
            // Chain goals count their prerequisites, other triggers their configured count, and a
            // missing trigger counts 1. The floor of 1 means an empty prerequisite list shows as 0
            // of 1 and ratio() never divides by zero.
            int count = "auto_on_prerequisites".equals(trigger)
                    ? Math.max(1, d.getRequiresList().size())
                    : d.getTrigger() != null ? Math.max(1, d.getTrigger().getCount()) : 1;
            // A blank title id is treated as none, so the Title action stays off for that row.
            String titleId = d.getTitle() != null && d.getTitle().getId() != null
                    && !d.getTitle().getId().isBlank() ? d.getTitle().getId() : null;
            out.add(new AchRow(
                    d.getId(), name.apply(d.getId()), true, s.has(d.getId()),
                    s.unlockedAt().getOrDefault(d.getId(), 0L),
                    s.progress().getOrDefault(d.getId(), 0), count, totals,
                    s.baselines().getOrDefault(d.getId(), 0L),
                    "manual".equals(trigger), "auto_on_prerequisites".equals(trigger),
                    titleId, d.getId().equals(s.activeTitle()),
                    isDisabled != null && isDisabled.test(d.getId()), d.isHidden()));
        }
        // Orphans are unlocked ids missing from the config, sorted by id so their order is stable
        // between renders.
        List<String> orphans = new ArrayList<>();
        for (String id : s.unlocked()) if (!configured.contains(id)) orphans.add(id);
        orphans.sort(String::compareTo);
        for (String id : orphans) {
            out.add(new AchRow(id, id, false, true, s.unlockedAt().getOrDefault(id, 0L),
                    0, 1, false, 0L, false, false,
                    // Never offer a title equip on an unknown id.
                    null, id.equals(s.activeTitle()), false, false));
        }
        return out;
    }

    /** AchFilter + case-insensitive substring over id and name. Open goals sort by how close
     * each row is ({@link AchRow#ratio}); Unlocked sorts newest first. */
    static List<AchRow> filter(List<AchRow> rows, AchFilter filter, String query) {
        // A null query means no text filter. Lowercasing uses Locale.ROOT so matching does not
        // depend on the server locale.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<AchRow> out = new ArrayList<>();
        for (AchRow r : rows) {
            if (filter == AchFilter.OPEN && r.unlocked) continue;
            if (filter == AchFilter.UNLOCKED && !r.unlocked) continue;
            // A null name cannot match, but the id alone still can.
            if (!q.isEmpty()
                    && !r.id.toLowerCase(Locale.ROOT).contains(q)
                    && (r.name == null || !r.name.toLowerCase(Locale.ROOT).contains(q))) continue;
            out.add(r);
        }
        Comparator<AchRow> newest = Comparator.comparingLong(AchRow::at).reversed();
        Comparator<AchRow> furthest = Comparator.comparingDouble(AchRow::ratio).reversed();
        if (filter == AchFilter.UNLOCKED) {
            // Most recently earned first; orphans (at=0) sink to the bottom.
            out.sort(newest);
        } else if (filter == AchFilter.OPEN) {
            out.sort(furthest);
        } else {
            // Everything: unlocked first (newest), then open goals (furthest).
            out.sort(Comparator.comparing((AchRow r) -> !r.unlocked)
                    .thenComparing((a, b) -> a.unlocked
                            ? newest.compare(a, b) : furthest.compare(a, b)));
        }
        return out;
    }

    // ---- Action eligibility ----

    /** Which of Grant/Revoke/Reset/Progress/Title apply to a row. */
    record Actions(boolean grant, boolean revoke, boolean reset, boolean progress,
                   boolean title) {
        static final Actions NONE = new Actions(false, false, false, false, false);
    }

    /** Eligible actions for this row; nothing without write access. */
    static Actions actions(AchRow r, boolean mayWrite) {
        // A null row and read-only access both yield no actions.
        if (r == null || !mayWrite) return Actions.NONE;
        boolean grant = r.known && !r.unlocked;
        // Revoke also applies to orphan rows, which are unlocked but unknown to the config.
        boolean revoke = r.unlocked;
        // Totals rows always offer Reset, even with progress 0.
        boolean reset = r.known && (r.unlocked || r.progress > 0 || r.totals);
        // Progress can only be set on plain counter goals: not totals-based, manual or chain.
        boolean progress = r.known && !r.unlocked && !r.totals && !r.manual && !r.auto;
        // Configured, unlocked, grants a title, and that title is not already equipped.
        boolean title = r.known && r.unlocked && r.titleId != null && !r.activeTitle;
        return new Actions(grant, revoke, reset, progress, title);
    }

    // ---- Selection ----

    /** Row by id, or null. */
    static AchRow find(List<AchRow> rows, String id) {
        if (id == null) return null;
        for (AchRow r : rows) if (r.id.equals(id)) return r;
        return null;
    }

    // ---- Pagination (shared by dashboard and achievement list) ----

    /** Page count for {@code size} items at {@code perPage}; always >= 1 so empty pages still paint. */
    static int pages(int size, int perPage) {
        // Ceiling division: 23 items at 11 per page gives 3 pages, and 0 items gives 1. perPage
        // must be positive.
        return Math.max(1, (size + perPage - 1) / perPage);
    }

    /** Clamp a stored page into range (results can shrink under an open page). */
    static int clampPage(int page, int size, int perPage) {
        // With 12 items at 11 per page, a stored page of 5 becomes 1, and a negative page becomes
        // 0.
        return Math.max(0, Math.min(page, pages(size, perPage) - 1));
    }

    /** The current slice, with the page clamped into range. */
    static <T> List<T> page(List<T> all, int page, int perPage) {
        int p = clampPage(page, all.size(), perPage);
        int from = p * perPage;
        // from can only reach size when the list is empty. The slice is copied so it does not
        // follow later changes to the source list.
        return from >= all.size() ? List.of()
                : List.copyOf(all.subList(from, Math.min(all.size(), from + perPage)));
    }

    // ---- Formatting ----

    /** Whole time since {@code then}: {@code unit} = now|min|h|d, {@code value} = whole units. */
    record Ago(String unit, long value) {}

    static Ago ago(long thenMillis, long nowMillis) {
        // A timestamp later than now counts as "now". Division truncates, so 119 s is 1 min.
        long s = Math.max(0, (nowMillis - thenMillis) / 1000);
        if (s < 60) return new Ago("now", 0);
        if (s < 3600) return new Ago("min", s / 60);
        if (s < 86_400) return new Ago("h", s / 3600);
        // 90,000 s is 1 d.
        return new Ago("d", s / 86_400);
    }

    /** minutes -> {hours, minutes} remainder. Never negative. */
    static long[] hoursMinutes(long minutes) {
        long m = Math.max(0, minutes);
        // 135 minutes gives {2, 15}.
        return new long[] {m / 60, m % 60};
    }

    /** First character of a name, uppercased - avatar label. "?" for null/blank. */
    static String initial(String name) {
        if (name == null || name.isBlank()) return "?";
        String t = name.trim();
        // Cutting by code point keeps a surrogate pair together instead of splitting it.
        return t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }
}

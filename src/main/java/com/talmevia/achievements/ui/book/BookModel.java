package com.talmevia.achievements.ui.book;

import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.aadmin.editor.model.TitleColors;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pure rules of the book - tabs, list filter/sort/selection, paging, percentages,
 * difficulty colours, chip and path geometry, number and day formatting - kept
 * free of server types (the HUD and the admin preview use them too).
 */
public final class BookModel {

    private static final String[] DIFFICULTIES = {"easy", "normal", "hard", "epic", "legendary"};

    /** The same table the chain tools use for stage names. */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX",
            "X", "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX"};

    private BookModel() {
    }

    public enum Tab {
        OVERVIEW, CATEGORY, TITLES, REWARDS;

        private static final String CATEGORY_PREFIX = "category:";

        /** "overview", "titles", "rewards", "category[:id]" in any case; anything else is OVERVIEW. */
        public static Tab parse(String tab) {
            if (tab == null) return OVERVIEW;
            String t = tab.trim();
            if (t.regionMatches(true, 0, CATEGORY_PREFIX, 0, CATEGORY_PREFIX.length())) return CATEGORY;
            for (Tab v : values()) {
                if (v.name().equalsIgnoreCase(t)) return v;
            }
            return OVERVIEW;
        }

        /** The id after "category:", or null when there is none. */
        public static String categoryOf(String tab) {
            if (tab == null) return null;
            String t = tab.trim();
            if (!t.regionMatches(true, 0, CATEGORY_PREFIX, 0, CATEGORY_PREFIX.length())) return null;
            String id = t.substring(CATEGORY_PREFIX.length()).trim();
            return id.isEmpty() ? null : id;
        }
    }

    public enum Filter {
        ALL, OPEN, DONE;

        public static Filter parse(String name) {
            for (Filter f : values()) {
                if (f.name().equalsIgnoreCase(name)) return f;
            }
            return ALL;
        }
    }

    /** List order; STANDARD keeps the engine's order. */
    public enum Sort {
        STANDARD, NAME, PROGRESS, RECENT;

        public Sort next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /** The suffix of the {@code list.sort_<id>} label. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum TitleFilter {
        ALL, UNLOCKED, LOCKED;

        public static TitleFilter parse(String name) {
            for (TitleFilter f : values()) {
                if (f.name().equalsIgnoreCase(name)) return f;
            }
            return ALL;
        }
    }

    public enum Day {
        TODAY, YESTERDAY, OLDER
    }

    /** One list row as filter and sort see it; {@code name} is null for hidden rows. */
    public record Row(String key, String name, boolean hidden, boolean done, double progress, long unlockedAtMillis) {
    }

    /** The stage timeline: a track from the first node's centre to the last one's, filled up to the current node. */
    public record StagePath(int trackLeft, int trackWidth, int fillWidth, int nodeWidth) {
    }

    // ---- list ----

    /** Rows passing the filter, then (for a non-blank query) whose name contains it, ignoring case. */
    public static List<Row> filter(List<Row> rows, Filter filter, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (filter == Filter.OPEN && r.done() || filter == Filter.DONE && !r.done()) continue;
            // Hidden rows have no name, so any search drops them.
            if (!q.isEmpty() && (r.name() == null || !r.name().toLowerCase(Locale.ROOT).contains(q))) continue;
            out.add(r);
        }
        return out;
    }

    /** A sorted copy; the sorts are stable, so ties keep the engine's order. */
    public static List<Row> sort(List<Row> rows, Sort sort) {
        List<Row> out = new ArrayList<>(rows);
        Comparator<Row> by = switch (sort) {
            case STANDARD -> null;
            case NAME -> Comparator.comparing(Row::name, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case PROGRESS -> Comparator.comparingDouble(Row::progress).reversed();
            case RECENT -> Comparator.comparingLong(Row::unlockedAtMillis).reversed();
        };
        if (by != null) out.sort(by);
        return out;
    }

    /** The remembered key while it is still shown, else the first row's; null for an empty list. */
    public static String pickSelection(List<Row> shown, String remembered) {
        if (shown.isEmpty()) return null;
        if (remembered != null) {
            for (Row r : shown) {
                if (remembered.equals(r.key())) return remembered;
            }
        }
        return shown.get(0).key();
    }

    // ---- paging ----

    /** At least one page, so an empty list still reads "1 / 1". */
    public static int pageCount(int total, int perPage) {
        int per = Math.max(1, perPage);
        return Math.max(1, (total + per - 1) / per);
    }

    public static int clampPage(int page, int total, int perPage) {
        return Math.max(0, Math.min(page, pageCount(total, perPage) - 1));
    }

    /** A copy of the clamped page's items. */
    public static <T> List<T> page(List<T> all, int page, int perPage) {
        int per = Math.max(1, perPage);
        int from = clampPage(page, all.size(), per) * per;
        return from >= all.size() ? List.of() : List.copyOf(all.subList(from, Math.min(all.size(), from + per)));
    }

    // ---- progress ----

    /** have/need clamped to 0..1; 0 when nothing is needed, so 0 / 0 is never drawn full. */
    public static double fraction(long have, long need) {
        if (need <= 0) return 0.0;
        return Math.max(0.0, Math.min(1.0, (double) have / need));
    }

    /** Whole percent 0..100 of part/total, the same as {@code percent(fraction(part, total))}. */
    public static int percent(long part, long total) {
        return percent(fraction(part, total));
    }

    /** Whole percent, rounded down so 99.6 % never reads 100. */
    public static int percent(double fraction) {
        double f = Math.max(0.0, Math.min(1.0, fraction));
        // The small epsilon keeps 0.29 * 100 = 28.999... at 29.
        return (int) Math.floor(f * 100 + 1e-9);
    }

    /** Permille as one decimal with the locale's separator: 385 gives "38.5" ("38,5" in German). */
    public static String percentTenths(int tenths, Locale locale) {
        int t = Math.max(0, tenths);
        return (t / 10) + String.valueOf(DecimalFormatSymbols.getInstance(locale).getDecimalSeparator()) + (t % 10);
    }

    /** Pixel width of a bar filled to {@code fraction}, 0..width. */
    public static int fillWidth(double fraction, int width) {
        double f = Math.max(0.0, Math.min(1.0, fraction));
        return (int) Math.max(0, Math.min(width, Math.round(f * width)));
    }

    // ---- difficulty ----

    /** The known difficulty a value matches, else "normal" (as the editor's rule). */
    public static String difficultyKey(String difficulty) {
        String d = difficulty == null ? "" : difficulty.toLowerCase(Locale.ROOT);
        for (String k : DIFFICULTIES) {
            if (k.equals(d)) return k;
        }
        return "normal";
    }

    /** The rarity ring a difficulty shows: easy common ... legendary legendary; never null. */
    public static String ring(String difficulty) {
        return switch (difficultyKey(difficulty)) {
            case "normal" -> "uncommon";
            case "hard" -> "rare";
            case "epic" -> "epic";
            case "legendary" -> "legendary";
            default -> "common";
        };
    }

    /** Chip text colour of a difficulty (the editor's rarity palette). */
    public static String difficultyColor(String difficulty) {
        return switch (ring(difficulty)) {
            case "uncommon" -> "#4ed36aff";
            case "rare" -> "#3a9bf0ff";
            case "epic" -> "#a66bf5ff";
            case "legendary" -> "#f0b13cff";
            default -> "#9aa3b5ff";
        };
    }

    /** Chip background of a difficulty: its text colour at 45 % brightness. */
    public static String difficultyLine(String difficulty) {
        return switch (ring(difficulty)) {
            case "uncommon" -> "#235f30ff";
            case "rare" -> "#1a466cff";
            case "epic" -> "#4b306eff";
            case "legendary" -> "#6c501bff";
            default -> "#454951ff";
        };
    }

    // ---- title colours ----

    /** A title colour made readable on the dark book; white for a missing or invalid one. */
    public static String lift(String color) {
        return TitleColors.readable(color);
    }

    /** The title colour itself as {@code #rrggbbff}; white for a missing or invalid one. */
    public static String opaque(String color) {
        return TitleColors.ui(color);
    }

    // ---- text and geometry ----

    /** I..XX; other numbers as digits. */
    public static String roman(int n) {
        return n > 0 && n < ROMAN.length ? ROMAN[n] : String.valueOf(n);
    }

    /** At most {@code max} characters, the trailing "…" included. */
    public static String ellipsize(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 1)) + "…";
    }

    /** Px width of a chip sized to its label, never below 34 (the editor's chip rule). */
    public static int chipWidth(String text) {
        return Math.max(34, Pack.capsWidth(text, 7, 1.0f) + 16);
    }

    /** The label shortened with "…" until its chip fits {@code maxWidth}. */
    public static String fitChip(String text, int maxWidth) {
        return Pack.fit(text, maxWidth, BookModel::chipWidth);
    }

    /** Indices of the chips that fit one row, in order; a chip that would overflow is dropped and the next tried. */
    public static List<Integer> fitChips(List<Integer> widths, int gap, int rowWidth) {
        List<Integer> out = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < widths.size(); i++) {
            int w = Math.max(0, widths.get(i)) + (out.isEmpty() ? 0 : gap);
            if (used + w <= rowWidth) {
                out.add(i);
                used += w;
            }
        }
        return out;
    }

    /** n equal nodes across {@code width}; the fill reaches the current node, or the end when all are done. */
    public static StagePath stagePath(int n, int current, boolean allDone, int width) {
        int count = Math.max(1, n);
        int node = width / count;
        int track = (count - 1) * node;
        int cur = Math.max(0, Math.min(current, count - 1));
        return new StagePath(node / 2, track, allDone ? track : cur * node, node);
    }

    // ---- numbers and dates ----

    /** A language tag as a Locale; en-US when missing. */
    public static Locale localeOf(String lang) {
        return lang == null || lang.isBlank() ? Locale.US : Locale.forLanguageTag(lang.trim().replace('_', '-'));
    }

    /** An integer grouped the locale's way. */
    public static String formatNumber(long value, Locale locale) {
        return NumberFormat.getIntegerInstance(locale).format(value);
    }

    public static String twoDigits(int value) {
        return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
    }

    /** Whether {@code millis} falls today, yesterday or earlier, by calendar day in {@code zone}. */
    public static Day dayOf(long millis, long nowMillis, ZoneId zone) {
        LocalDate day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        if (day.equals(today)) return Day.TODAY;
        return day.equals(today.minusDays(1)) ? Day.YESTERDAY : Day.OLDER;
    }
}

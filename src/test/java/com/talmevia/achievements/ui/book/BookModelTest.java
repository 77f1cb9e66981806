/*
 * Tests the pure helpers in BookModel that the achievement book relies on. These include tab
 * parsing, the sort cycle, filtering, sorting and selection of rows, title paging, and bar and
 * percent values with locale formatting. They also include difficulty rings and colours, stage
 * path geometry, label shortening and grouping times into calendar days. The three rows are OPEN
 * at half progress, HIDDEN with no name and its first flag set, and DONE with its second flag set,
 * full progress and a last value of 1000.
 */
package com.talmevia.achievements.ui.book;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/** Rules as ui/book/* and AchievementBookPage use them. */
class BookModelTest {

    private static final BookModel.Row OPEN = new BookModel.Row("k1", "Stone Breaker", false, false, 0.5, 0);
    private static final BookModel.Row HIDDEN = new BookModel.Row("k2", null, true, false, 0.0, 0);
    private static final BookModel.Row DONE = new BookModel.Row("k3", "Iron Will", false, true, 1.0, 1000);
    private static final List<BookModel.Row> ROWS = List.of(OPEN, HIDDEN, DONE);

    @Test
    void actionArgumentsParseToTheirStates() {
        assertEquals(BookModel.Tab.TITLES, BookModel.Tab.parse("titles"));
        assertEquals(BookModel.Tab.REWARDS, BookModel.Tab.parse("rewards"));
        assertEquals(BookModel.Tab.CATEGORY, BookModel.Tab.parse("category:mining"));
        assertEquals("mining", BookModel.Tab.categoryOf("category:mining"));
        assertEquals(BookModel.Tab.OVERVIEW, BookModel.Tab.parse(null));

        Set<String> ids = new HashSet<>();
        BookModel.Sort s = BookModel.Sort.STANDARD;
        // Stepping next() once per constant must give distinct ids and end back at STANDARD, so
        // the cycle visits every sort exactly once.
        for (int i = 0; i < BookModel.Sort.values().length; i++, s = s.next()) assertTrue(ids.add(s.id()));
        assertEquals(BookModel.Sort.STANDARD, s);
    }

    @Test
    void listFilterSortAndSelection() {
        assertEquals(ROWS, BookModel.filter(ROWS, BookModel.Filter.ALL, ""));
        assertEquals(List.of(OPEN, HIDDEN), BookModel.filter(ROWS, BookModel.Filter.OPEN, ""));
        assertEquals(List.of(DONE), BookModel.filter(ROWS, BookModel.Filter.DONE, ""));
        // The search is case-insensitive on the name, and HIDDEN with no name never matches.
        assertEquals(List.of(OPEN), BookModel.filter(ROWS, BookModel.Filter.ALL, "sTONE"));

        List<BookModel.Row> input = new ArrayList<>(List.of(HIDDEN, OPEN, DONE));
        // STANDARD keeps input order. Every sort returns a new list and leaves input as it was, as
        // the last check confirms.
        assertEquals(input, BookModel.sort(input, BookModel.Sort.STANDARD));
        // NAME puts Iron Will before Stone Breaker and the unnamed row last.
        assertEquals(List.of(DONE, OPEN, HIDDEN), BookModel.sort(input, BookModel.Sort.NAME));
        // PROGRESS orders by fraction from high to low: 1.0, 0.5, 0.0.
        assertEquals(List.of(DONE, OPEN, HIDDEN), BookModel.sort(input, BookModel.Sort.PROGRESS));
        // RECENT puts DONE first with 1000, and the two rows at 0 keep their input order, HIDDEN
        // before OPEN.
        assertEquals(List.of(DONE, HIDDEN, OPEN), BookModel.sort(input, BookModel.Sort.RECENT));
        assertEquals(List.of(HIDDEN, OPEN, DONE), input);

        assertEquals("k3", BookModel.pickSelection(ROWS, "k3"));
        // A key that is gone falls back to the first row, and an empty list gives null.
        assertEquals("k1", BookModel.pickSelection(ROWS, "gone"));
        assertNull(BookModel.pickSelection(List.of(), "k1"));
    }

    @Test
    void titlePagesClampIntoRange() {
        List<Integer> nineteen = IntStream.range(0, 19).boxed().toList();
        // There is always at least one page. At 18 per page, 19 items need 2 pages, so page 5
        // clamps to 1 and page 1 holds only the 19th item. With no items, any page clamps to 0.
        assertEquals(1, BookModel.pageCount(0, 18));
        assertEquals(1, BookModel.pageCount(18, 18));
        assertEquals(2, BookModel.pageCount(19, 18));
        assertEquals(0, BookModel.clampPage(-1, 19, 18));
        assertEquals(1, BookModel.clampPage(5, 19, 18));
        assertEquals(0, BookModel.clampPage(3, 0, 18));
        assertEquals(List.of(18), BookModel.page(nineteen, 1, 18));
        assertTrue(BookModel.page(List.of(), 0, 18).isEmpty());
    }

    @Test
    void barsAndPercentStayInRange() {
        // fraction gives 0 for a zero total and caps at 1.0, so 7 of 5 is 1.0. fillWidth also
        // clamps, turning 2.0 into the full 100.
        assertEquals(0.0, BookModel.fraction(0, 0));
        assertEquals(1.0, BookModel.fraction(7, 5));
        assertEquals(0.25, BookModel.fraction(1, 4));
        assertEquals(0, BookModel.fillWidth(0.0, 100));
        assertEquals(50, BookModel.fillWidth(0.5, 100));
        assertEquals(100, BookModel.fillWidth(2.0, 100));
        assertEquals(0, BookModel.percent(0, 0));
        assertEquals(50, BookModel.percent(1, 2));
        assertEquals(100, BookModel.percent(1.0));
        // 385 tenths format as 38.5 or 38,5 according to the locale's decimal mark.
        assertEquals("38.5", BookModel.percentTenths(385, Locale.US));
        assertEquals("38,5", BookModel.percentTenths(385, Locale.GERMANY));
        // localeOf turns the tag de-DE into a locale that groups thousands with dots.
        assertEquals("1.234.567", BookModel.formatNumber(1234567, BookModel.localeOf("de-DE")));
    }

    @Test
    void difficultyAndColoursAlwaysGiveUsableValues() {
        Set<String> rings = new HashSet<>();
        // Each of the five known difficulties maps to its own ring with a ring suffix and keeps
        // its key. null and unknown values still get a ring, and an unknown key becomes normal.
        for (String d : new String[] {"easy", "normal", "hard", "epic", "legendary"}) {
            assertNotNull(Items.ringSuffix(BookModel.ring(d)), d);
            rings.add(BookModel.ring(d));
            assertEquals(d, BookModel.difficultyKey(d));
        }
        assertEquals(5, rings.size());
        assertNotNull(Items.ringSuffix(BookModel.ring(null)));
        assertNotNull(Items.ringSuffix(BookModel.ring("weird")));
        assertEquals("normal", BookModel.difficultyKey("weird"));
        // Every colour helper returns eight hex digits, even for null, malformed or black input,
        // and opaque appends ff as alpha.
        for (String c : new String[] {BookModel.lift(null), BookModel.lift("bad"), BookModel.opaque(null),
                BookModel.lift("#000000"), BookModel.difficultyColor(null), BookModel.difficultyLine("weird")})
            assertTrue(c.matches("#[0-9a-fA-F]{8}"), c);
        assertEquals("#ff5500ff", BookModel.opaque("#FF5500").toLowerCase(Locale.ROOT));
    }

    @Test
    void stagePathRunsBetweenNodeCentres() {
        // For 2 to 9 nodes in 466 pixels, the nodes must fit, and the track runs from the first
        // node's centre (w/2) to the last (n-1 node widths long). Fill is 0 at stage 0, cur × w in
        // between and the whole track when done; with 3 nodes at stage 1 it is one node width.
        for (int n = 2; n <= 9; n++) {
            BookModel.StagePath done = BookModel.stagePath(n, n - 1, true, 466);
            int w = done.nodeWidth();
            assertTrue(n * w <= 466 && w > 0);
            assertEquals(w / 2.0, done.trackLeft(), 1.0);
            assertEquals((n - 1) * w, done.trackWidth(), 1.0);
            assertEquals(done.trackWidth(), done.fillWidth());
            assertEquals(0, BookModel.stagePath(n, 0, false, 466).fillWidth());
            for (int cur = 1; cur < n; cur++)
                assertEquals(cur * w, BookModel.stagePath(n, cur, false, 466).fillWidth(), 1.0);
        }
    }

    @Test
    void labelsFitTheirSpace() {
        // A long name is cut to at most 16 characters ending in an ellipsis character, and a short
        // one is returned unchanged.
        String cut = BookModel.ellipsize("A very long achievement name", 16);
        assertTrue(cut.length() <= 16 && cut.endsWith("\u2026"), cut);
        assertEquals("Short", BookModel.ellipsize("Short", 16));
        // fitChip shortens text until chipWidth fits in 404 and marks the cut with an ellipsis.
        String chip = BookModel.fitChip("Requires: " + "Master of the ancient mines ".repeat(5), 404);
        assertTrue(BookModel.chipWidth(chip) <= 404 && chip.endsWith("\u2026"), chip);
        assertEquals("Miner", BookModel.fitChip("Miner", 404));
        // Widths are taken in order: 200 + 150 = 350 fits in 404, but adding 100 reaches at least
        // 450, so only indices 0 and 1 come back.
        assertEquals(List.of(0, 1), BookModel.fitChips(List.of(200, 150, 100, 50), 6, 404));
    }

    @Test
    void dayOfComparesCalendarDaysInTheZone() {
        // now is just past midnight UTC. Twenty minutes earlier is TODAY, and ten minutes before
        // midnight is YESTERDAY though only 40 minutes back. Over a day earlier is OLDER.
        long now = Instant.parse("2024-03-10T00:30:00Z").toEpochMilli();
        assertEquals(BookModel.Day.TODAY, BookModel.dayOf(Instant.parse("2024-03-10T00:10:00Z").toEpochMilli(), now, ZoneOffset.UTC));
        assertEquals(BookModel.Day.YESTERDAY, BookModel.dayOf(Instant.parse("2024-03-09T23:50:00Z").toEpochMilli(), now, ZoneOffset.UTC));
        assertEquals(BookModel.Day.OLDER, BookModel.dayOf(Instant.parse("2024-03-08T23:00:00Z").toEpochMilli(), now, ZoneOffset.UTC));
    }
}

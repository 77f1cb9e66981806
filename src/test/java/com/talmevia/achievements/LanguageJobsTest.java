/*
 * Drives a scripted Console to check that each player's chosen language pulls texts from a
 * custom_<locale>.json file in the localization folder, with English shown for any key that file
 * lacks. It also checks that changing the server language later reaches players who never picked
 * one. A second test clicks through every book tab and admin tab in one script and scans the
 * captured output for message keys printed as-is. Expected strings come from StartJobsTest.text,
 * which formats a key through PluginI18n, so the assertions follow the shipped English texts.
 */
package com.talmevia.achievements;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.talmevia.achievements.StartJobsTest.text;
import static org.junit.jupiter.api.Assertions.*;

/** Per-player language with admin custom texts; no raw keys in the book or the admin panel. */
class LanguageJobsTest {
    @TempDir Path dir;

    /**
     * Matches a dotted key that starts with one of the listed prefixes and has at least one more
     * lowercase segment, such as achievements.book.points. The lookbehind skips a match right
     * after a word character, slash or dot, so a path like configs/achievements.json is not
     * reported.
     */
    private static final Pattern RAW_KEY =
            Pattern.compile("(?<![\\w/.])(aadmin|achievements|lootbag|rewards|cmd|showcase)(\\.[a-z0-9_]+)+");

    @Test
    void playerLanguageUsesCustomTextsElseEnglish() throws Exception {
        Files.createDirectories(dir.resolve("localization"));
        // Only four keys get German texts, so every other key must fall back to English for a
        // German player.
        Files.writeString(dir.resolve("localization/custom_de-DE.json"), """
                {"achievements.cmd.achievement_not_found": "Erfolg nicht gefunden: {0}",
                 "achievements.book.nav.overview": "Übersicht",
                 "achievements.tracker.footer": "Fußzeile",
                 "aadmin.nav.list": "Erfolge"}""");
        try (Console c = new Console(dir)) {
            // Formatted while the server language is still the default, so it is the English line
            // Bob is expected to see later.
            String notFound = text("achievements.cmd.achievement_not_found", "no_such");
            // Both players are op so they can run the admin command. Opening a category and
            // pressing the track button brings up the tracker HUD, and the wait lets it render
            // before its footer is read.
            c.run("join Hilde", "op Hilde", "join Bob", "op Bob", "cmd Hilde ksachievements", "click Hilde #NavCat0",
                    "click Hilde #DTrackBtn", "close Hilde", "wait 2");
            assertTrue(c.run("show Hilde").contains("#ACFoot = " + text("achievements.tracker.footer")));

            // Only Hilde changes language; Bob keeps the default, which the following lines
            // compare side by side.
            c.run("lang Hilde de-DE", "wait 2");
            assertTrue(c.run("show Hilde").contains("#ACFoot = Fußzeile"), "HUD re-renders in German");
            assertTrue(c.run("cmd Hilde acadmin grant Hilde no_such").contains("[Hilde] Erfolg nicht gefunden: no_such"));
            assertTrue(c.run("cmd Bob acadmin grant Bob no_such").contains("[Bob] " + notFound));
            String hilde = c.run("cmd Hilde ksachievements", "show Hilde");
            assertTrue(hilde.contains("#NavOverviewLabel = Übersicht"), hilde);
            // No custom text exists for the points label, so even the German book shows the
            // English one.
            assertTrue(hilde.contains("#PointsLabel = " + text("achievements.book.points")), "English where no text");
            assertTrue(c.run("cmd Bob ksachievements", "show Bob").contains("#NavOverviewLabel = Overview"));
            assertTrue(c.run("cmd Hilde acadmin panel", "show Hilde").contains("#AaNavListLabel = Erfolge"));

            // Bob never picked a language, so after the server language switches to German his
            // error line follows it.
            c.run("modlang achievements de-DE");
            assertTrue(c.run("cmd Bob acadmin grant Bob no_such").contains("[Bob] Erfolg nicht gefunden"), "server language");
        }
    }

    @Test
    void bookAndAdminTabsShowNoRawKeys() throws Exception {
        try (Console c = new Console(dir)) {
            // Every click and show goes into one script run by a single c.run call, so the
            // captured output holds the content of every tab.
            List<String> lines = new ArrayList<>(List.of("join Alice", "op Alice", "cmd Alice ksachievements"));
            for (String tab : List.of("NavOverview", "NavCat0", "NavTitles", "NavRewards")) {
                lines.addAll(List.of("click Alice #" + tab, "show Alice"));
            }
            lines.addAll(List.of("close Alice", "cmd Alice acadmin panel"));
            for (String tab : List.of("List", "Categories", "Titles", "Lootbags", "Players", "Stats", "Display",
                    "Notify", "Tracking", "Points", "General")) {
                lines.addAll(List.of("click Alice #AaNav" + tab, "show Alice"));
            }
            String out = c.run(lines.toArray(String[]::new));
            // The output must not report a UI error on any tab and must show that the admin page
            // really opened; otherwise the admin tab clicks would check nothing.
            assertFalse(out.contains("UI error"), out);
            assertTrue(out.contains("page AchievementAdminPage"), out);
            Matcher m = RAW_KEY.matcher(out);
            List<String> raw = new ArrayList<>();
            while (m.find()) raw.add(m.group());
            assertTrue(raw.isEmpty(), "raw keys: " + raw);
        }
    }
}

/*
 * Runs the plugin against a MySQL-compatible database when KS_TEST_MYSQL_URL is set, and every
 * test is skipped otherwise. Setting the ks.mysql.url system property before building a Console
 * turns file storage off. The property is cleared after each test so others use files again, and
 * each test starts with the achievement_players table dropped. row reads a player's stored JSON
 * straight from the table by the UUID Console derives from a name. The tests use it to check
 * saving across restarts, migration of existing file data on first load, and handling of a row
 * that does not parse.
 */
package com.talmevia.achievements;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** MySQL storage on MariaDB: KS_TEST_MYSQL_URL (a local JDBC URL with user and password) enables it; CI sets it. */
class StorageJobsTest {
    static final String URL = System.getenv("KS_TEST_MYSQL_URL");
    @TempDir Path dir;

    @BeforeEach
    void freshTable() throws Exception {
        // assumeTrue ends the test as skipped rather than failed when no database URL is given.
        assumeTrue(URL != null && !URL.isBlank(), "KS_TEST_MYSQL_URL not set");
        try (Connection c = DriverManager.getConnection(URL)) {
            // Dropping the table gives each test an empty start, so the plugin has to create the
            // table itself.
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS achievement_players");
        }
    }

    @AfterEach
    void fileStorageAgain() {
        System.clearProperty("ks.mysql.url");
    }

    static Console mysql(Path dir) throws Exception {
        System.setProperty("ks.mysql.url", URL);
        return new Console(dir);
    }

    static String row(String name) throws Exception {
        try (Connection c = DriverManager.getConnection(URL);
             PreparedStatement ps = c.prepareStatement("SELECT data FROM achievement_players WHERE uuid = ?")) {
            ps.setString(1, Console.uuid(name).toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when the player has no row.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void dataSavedToAndLoadedFromMariaDbAcrossRestart() throws Exception {
        try (Console c = mysql(dir)) {
            // Confirms the system property switched storage away from files before anything is
            // saved.
            assertFalse(AchievementPlugin.getInstance().getService().isFileStorage());
            c.run("join Alice", "console ksachievementadmin grant Alice first_blood", "stop");
        }
        assertTrue(row("Alice").contains("first_blood"), row("Alice"));
        // With database storage, no per-player JSON file appears in the players folder.
        assertFalse(Files.exists(dir.resolve("players/" + Console.uuid("Alice") + ".json")));
        try (Console c = mysql(dir)) {
            c.run("join Alice");
            assertTrue(c.data("Alice").hasUnlocked("first_blood"));
        }
    }

    @Test
    void fileDataWithUnlocksMigratedOnFirstLoad() throws Exception {
        // The first run uses file storage, so Bob's unlock is written to a file only. The database
        // run finds no row, loads the file, and its stop writes the row checked afterwards.
        try (Console c = new Console(dir)) {
            c.run("join Bob", "console ksachievementadmin grant Bob first_blood", "stop");
        }
        try (Console c = mysql(dir)) {
            c.run("join Bob");
            assertTrue(c.data("Bob").hasUnlocked("first_blood"));
            c.run("stop");
        }
        assertTrue(row("Bob").contains("first_blood"), row("Bob"));
    }

    @Test
    void unreadableRowKeptAsCopyInPlayersFolder() throws Exception {
        // The JSON is cut off, so reading this row must fail.
        String bad = "{\"unlocked\": [\"first_blood\"";
        try (Console c = mysql(dir)) {
            // The bad row is inserted while the plugin runs but before Dave joins, so his first
            // load reads it.
            try (Connection db = DriverManager.getConnection(URL);
                 PreparedStatement ps = db.prepareStatement(
                         "INSERT INTO achievement_players (uuid, username, data) VALUES (?, 'Dave', ?)")) {
                ps.setString(1, Console.uuid("Dave").toString());
                ps.setString(2, bad);
                ps.executeUpdate();
            }
            c.run("join Dave");
            assertNotNull(c.data("Dave"));
            List<Path> copies;
            try (Stream<Path> s = Files.list(dir.resolve("players"))) {
                // The copy is named with Dave's UUID, ".mysql-corrupt-", digits and ".json".
                // Exactly one must exist, holding the bad text unchanged.
                copies = s.filter(p -> p.getFileName().toString()
                        .matches(Console.uuid("Dave") + "\\.mysql-corrupt-\\d+\\.json")).toList();
            }
            assertEquals(1, copies.size(), copies.toString());
            assertEquals(bad, Files.readString(copies.get(0)));
            c.run("stop");
        }
        // After stop, the row has been overwritten with freshly saved data.
        assertNotEquals(bad, row("Dave"));
    }
}

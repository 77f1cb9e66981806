/*
 * Wraps a server started in a directory with the named plug-ins. It feeds the server console lines
 * one at a time and returns their combined output. It can also derive player UUIDs, fetch live
 * achievement data and read saved player files. close stops the server only if it is still
 * running, so a test may already have stopped it with the stop verb.
 */
package com.talmevia.achievements;

import com.hypixel.hytale.server.core.HytaleServer;
import com.talmevia.achievements.data.PlayerAchievementData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

/** Drives the stand-in server in-process with the console's verbs. */
final class Console implements AutoCloseable {
    final Path dir;
    final HytaleServer server;

    Console(Path dir, String... plugins) throws Exception {
        this.dir = dir;
        this.server = HytaleServer.start(dir, Set.of(plugins));
    }

    /** Runs the lines in order and returns all that was printed meanwhile. */
    String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each line's output is followed by a newline, even when that output is empty.
        for (String line : lines) out.append(server.exec(line)).append('\n');
        return out.toString();
    }

    static UUID uuid(String name) {
        // A name-based (version 3) UUID of "OfflinePlayer:" plus the name, so tests can compute a
        // player's id without asking the server.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    PlayerAchievementData data(String name) {
        return AchievementPlugin.getInstance().getService().getPlayerData(uuid(name));
    }

    String playerFile(String name) throws Exception {
        return Files.readString(dir.resolve("players/" + uuid(name) + ".json"));
    }

    @Override
    public void close() throws Exception {
        if (!server.isStopped()) server.stop();
    }
}

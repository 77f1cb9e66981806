package com.talmevia.achievements.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talmevia.achievements.data.PlayerAchievementData;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Server-wide achievement records, kept in stats/server_records.json:
 *
 *  - players:      every player ever seen on this server - the global
 *                  "percent of the server" denominator.
 *  - unlockCounts: how many player records hold each achievement. Powers
 *                  the global rarity.
 *  - firsts:       the first unlock per achievement: name and time of the
 *                  first finder.
 *
 * Per-unlock bookkeeping is incremental (ServerRecords gets told about every
 * unlock/revoke through onUnlock/onRevoke). A full scan of all player files
 * plus the online data rebuilds the counts and the earliest unlock timestamps.
 *
 * Live accessors are lock-free (concurrent maps); save/rebuild serialize via
 * synchronized.
 */
public class ServerRecords {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "server_records.json";

    /** Earliest known unlock of one achievement. */
    public static final class FirstUnlock {
        public String playerUuid;
        public String playerName;
        public long at;

        public FirstUnlock() {
        }

        public FirstUnlock(String playerUuid, String playerName, long at) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.at = at;
        }
    }

    /** One player file reduced to what the records care about. */
    static final class PlayerSummary {
        String uuid;
        String username;
        Set<String> unlocked;
        Map<String, Long> unlockedTimestamps;
    }

    private static final class FileFormat {
        int version = 1;
        String updated;
        List<String> players = new ArrayList<>();
        Map<String, Integer> unlockCounts = new HashMap<>();
        Map<String, FirstUnlock> firsts = new HashMap<>();
    }

    private final Path statsFolder;
    private final Map<String, Integer> unlockCounts = new ConcurrentHashMap<>();
    private final Map<String, FirstUnlock> firsts = new ConcurrentHashMap<>();
    private final Set<String> knownPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Every mutation sets this; save() writes only when it is set and clears it before taking its
     * snapshot, setting it again if the write fails, so a failed write is retried by the next save.
     */
    private volatile boolean dirty;
    /** True once a rebuild ran - the player count can then be trusted. */
    private volatile boolean ready;

    public ServerRecords(Path dataFolder) {
        this.statsFolder = dataFolder.resolve("stats");
    }

    /** Restores the stored values. */
    public void load() {
        Path file = statsFolder.resolve(FILE_NAME);
        // A missing file leaves the maps empty until the first rebuild fills them.
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            FileFormat stored = GSON.fromJson(reader, FileFormat.class);
            // Gson returns null for an empty file, which is handled like a missing one.
            if (stored == null) return;
            if (stored.players != null) knownPlayers.addAll(stored.players);
            if (stored.unlockCounts != null) unlockCounts.putAll(stored.unlockCounts);
            // ConcurrentHashMap rejects null keys and values, so null ids or entries are filtered
            // before the put.
            if (stored.firsts != null) stored.firsts.forEach((id, first) -> {
                if (id != null && first != null) firsts.put(id, first);
            });
        } catch (Exception e) {
            LOGGER.warning("Could not read " + FILE_NAME + ": " + e.getMessage());
        }
    }

    /**
     * Rebuilds count + first-unlocks and the player list from every player
     * file (online data included) and saves the result. Counts are replaced
     * wholesale; firsts only ever move EARLIER.
     */
    public void rebuildFromPlayerFiles(Path playersFolder, Collection<PlayerAchievementData> online) {
        List<PlayerSummary> summaries = new ArrayList<>();
        Set<String> onlineIds = new HashSet<>();

        // Online data goes first, and its ids make the file scan skip those players, because the
        // in-memory state is newer than their file.
        for (PlayerAchievementData data : online) {
            if (data == null || data.getUuid() == null) continue;
            onlineIds.add(data.getUuid());
            PlayerSummary s = new PlayerSummary();
            s.uuid = data.getUuid();
            s.username = data.getUsername();
            s.unlocked = data.getUnlocked();
            s.unlockedTimestamps = data.getUnlockTimestamps();
            summaries.add(s);
        }

        if (playersFolder != null && Files.isDirectory(playersFolder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(playersFolder, "*.json")) {
                for (Path file : stream) {
                    String fileName = file.getFileName().toString();
                    // The file name minus ".json" is taken as the uuid, e.g. "abc.json" gives
                    // "abc", which fails isUuid and is skipped.
                    String uuid = fileName.substring(0, fileName.length() - ".json".length());
                    if (!isUuid(uuid) || onlineIds.contains(uuid)) continue;
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        PlayerSummary s = GSON.fromJson(reader, PlayerSummary.class);
                        if (s == null) continue;
                        // A file without a uuid field takes the id from its file name.
                        if (s.uuid == null) s.uuid = uuid;
                        summaries.add(s);
                    } catch (Exception e) {
                        // One unreadable file is skipped at fine level so the rest of the scan
                        // continues.
                        LOGGER.fine("Skipping unreadable player file " + fileName + ": " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                LOGGER.warning("Could not scan player files for server records: " + e.getMessage());
            }
        }

        applyRebuild(summaries);
        // Set even when the folder is missing or the scan failed; the total then reflects whatever
        // was gathered.
        ready = true;
        // Forced so the rebuilt state is always written, even if nothing else changed.
        dirty = true;
        save();
        LOGGER.info("Server records built from " + summaries.size() + " players");
    }

    /** Applies scanned summaries to the live records, without any IO. */
    synchronized void applyRebuild(List<PlayerSummary> summaries) {
        Map<String, Integer> counts = aggregateCounts(summaries);
        Map<String, FirstUnlock> scannedFirsts = earliestUnlocks(summaries);

        // Counts are replaced wholesale: ids that no scanned player holds drop out.
        unlockCounts.keySet().retainAll(counts.keySet());
        unlockCounts.putAll(counts);
        // Firsts are merged, not replaced: ids missing from the scan keep their stored first.
        for (Map.Entry<String, FirstUnlock> entry : scannedFirsts.entrySet()) {
            FirstUnlock stored = firsts.get(entry.getKey());
            // a stored first finder with a real timestamp is only replaced
            // by an earlier unlock
            if (stored == null || stored.at <= 0 || entry.getValue().at < stored.at) {
                firsts.put(entry.getKey(), entry.getValue());
            }
        }
        // knownPlayers only grows here; players missing from this scan stay counted.
        for (PlayerSummary s : summaries) {
            if (s.uuid != null) knownPlayers.add(s.uuid);
        }
    }

    /** How many "saved" records (player files) hold each achievement id. */
    static Map<String, Integer> aggregateCounts(List<PlayerSummary> summaries) {
        Map<String, Integer> counts = new HashMap<>();
        for (PlayerSummary s : summaries) {
            if (s.unlocked == null) continue;
            // unlocked is a Set, so one player adds at most 1 per id.
            for (String id : s.unlocked) counts.merge(id, 1, Integer::sum);
        }
        return counts;
    }

    /** Earliest saved unlock per achievement (only unlocked entries with a timestamp count). */
    static Map<String, FirstUnlock> earliestUnlocks(List<PlayerSummary> summaries) {
        Map<String, FirstUnlock> result = new HashMap<>();
        for (PlayerSummary s : summaries) {
            if (s.unlockedTimestamps == null) continue;
            for (Map.Entry<String, Long> entry : s.unlockedTimestamps.entrySet()) {
                // A null or non-positive timestamp means unknown and never becomes a first.
                long at = entry.getValue() != null ? entry.getValue() : 0;
                if (at <= 0) continue;
                // guard against orphan timestamps (unlock stored, flag missing)
                if (s.unlocked != null && !s.unlocked.contains(entry.getKey())) continue;
                FirstUnlock current = result.get(entry.getKey());
                // Strict < keeps the earlier summary on a tie, so an online player (added first)
                // wins ties.
                if (current == null || at < current.at) {
                    result.put(entry.getKey(), new FirstUnlock(s.uuid, s.username, at));
                }
            }
        }
        return result;
    }

    /** A player was seen by the service - counts toward the server total. */
    public void onPlayerSeen(UUID playerId) {
        // dirty is set only when the id is new; add returns false for a known player.
        if (playerId != null && knownPlayers.add(playerId.toString())) dirty = true;
    }

    /** Every completed unlock updates the global count + first-finder record. */
    public synchronized void onUnlock(String achievementId, UUID playerId, String playerName, long at) {
        if (achievementId == null) return;
        // Callers must report each unlock once; a repeated call for the same player is counted
        // again.
        unlockCounts.merge(achievementId, 1, Integer::sum);
        if (playerId != null) knownPlayers.add(playerId.toString());
        // putIfAbsent keeps the first reported unlock even when at is 0; a later rebuild can
        // replace a 0 or move it earlier.
        firsts.putIfAbsent(achievementId, new FirstUnlock(
                playerId != null ? playerId.toString() : null, playerName, at));
        dirty = true;
    }

    /** A revoke takes the player out of the global count again. */
    public synchronized void onRevoke(String achievementId, UUID playerId) {
        if (achievementId == null) return;
        // Returning null removes the key, so a count never reaches 0 or below; an id with no count
        // stays absent.
        unlockCounts.computeIfPresent(achievementId, (k, v) -> v > 1 ? v - 1 : null);
        FirstUnlock first = firsts.get(achievementId);
        // the revoked player was the recorded first finder - hand it to nobody
        if (first != null && playerId != null && playerId.toString().equals(first.playerUuid)) {
            // The first finder is dropped, not passed on; the next unlock or rebuild fills it
            // again.
            firsts.remove(achievementId);
        }
        dirty = true;
    }

    /** Admin rename: the global count follows the achievement one-to-one. */
    public synchronized void renameAchievement(String oldId, String newId) {
        if (oldId == null || newId == null || oldId.equals(newId)) return;
        Integer count = unlockCounts.remove(oldId);
        // Sums into any count the new id already has, e.g. 3 under the old id and 2 under the new
        // gives 5.
        if (count != null) unlockCounts.merge(newId, count, Integer::sum);
        FirstUnlock first = firsts.remove(oldId);
        if (first != null) {
            FirstUnlock existing = firsts.get(newId);
            // The moved first wins when the target has none or no real time, or when its own real
            // time is earlier.
            if (existing == null || existing.at <= 0 || (first.at > 0 && first.at < existing.at)) {
                firsts.put(newId, first);
            }
        }
        if (count != null || first != null) dirty = true;
    }

    public boolean isReady() {
        return ready;
    }

    public Map<String, Integer> unlockCounts() {
        // Immutable snapshots; later live changes do not show in the returned map.
        return Map.copyOf(unlockCounts);
    }

    public Map<String, FirstUnlock> firsts() {
        return Map.copyOf(firsts);
    }

    public int getUnlockCount(String achievementId) {
        return unlockCounts.getOrDefault(achievementId, 0);
    }

    public int getTotalPlayers() {
        return knownPlayers.size();
    }

    public FirstUnlock getFirst(String achievementId) {
        return firsts.get(achievementId);
    }

    /** Integer thousandths, overflow-free, clamped to 0..1000. */
    public static int permille(int unlocked, int total) {
        if (total <= 0 || unlocked <= 0) return 0;
        // Dividing in double avoids int overflow of unlocked * 1000; e.g. 1 of 3 gives 333, 2 of 3
        // gives 667. The clamp caps unlocked > total at 1000.
        long value = Math.round(unlocked * 1000.0 / total);
        return (int) Math.max(0, Math.min(1000, value));
    }

    public synchronized void save() {
        if (!dirty) return;
        dirty = false;
        FileFormat out = new FileFormat();
        out.updated = Instant.now().toString();
        out.players = new ArrayList<>(knownPlayers);
        // Sorted players and TreeMaps keep the file order stable between saves.
        Collections.sort(out.players);
        out.unlockCounts = new TreeMap<>(unlockCounts);
        out.firsts = new TreeMap<>(firsts);
        try {
            Files.createDirectories(statsFolder);
            Path file = statsFolder.resolve(FILE_NAME);
            // Written to a temp file and then moved over the target, so the target never holds a
            // half-written file.
            Path temp = statsFolder.resolve(FILE_NAME + ".tmp");
            Files.writeString(temp, GSON.toJson(out), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            dirty = true;
            LOGGER.warning("Could not save " + FILE_NAME + ": " + e.getMessage());
        }
    }

    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

/*
 * Gathers achievement data from the service's in-memory players plus player JSON files on disk,
 * aggregates totals, top lists and leaderboards, and writes them as pretty-printed JSON into the
 * stats folder under the data folder. exportStats drives a run: it collects the player list once,
 * passes that same list to both the global-stats and leaderboard builders, then saves the
 * recent-unlock buffer if it changed. addRecentUnlock fills that buffer newest first and caps its
 * size, and the constructor reloads it from recent_unlocks.json. Every file goes through
 * writeJson's temp-file-then-move step. The buffer and its dirty flag are the shared state between
 * addRecentUnlock and exportStats, and both are guarded for use from more than one thread.
 */
package com.talmevia.achievements.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Exports achievement statistics to JSON files.
 * Creates: global_stats.json, leaderboards.json, recent_unlocks.json
 */
public class StatsExporter {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");
    /**
     * Pretty printing indents every output file; the same instance also reads recent_unlocks.json
     * back in the constructor, so both directions use one configuration.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private final AchievementPlugin plugin;
    private final AchievementConfig config;
    private final AchievementService service;
    private final Path statsFolder;
    private final Path playersFolder;
    /**
     * Newest unlock sits at index 0. The synchronized wrapper only makes single calls atomic, so
     * compound steps such as insert-then-trim or copying also lock on the list itself.
     */
    private final List<RecentUnlock> recentUnlocks = Collections.synchronizedList(new ArrayList<>());

    // Set when the recent unlocks list changed since the last save; cleared
    // by exportStats() when it writes recent_unlocks.json.
    private volatile boolean recentDirty = false;

    public StatsExporter(AchievementPlugin plugin, AchievementConfig config, AchievementService service) {
        this.plugin = plugin;
        this.config = config;
        this.service = service;
        // The stats folder is only written to, while the players folder is only read, and only for
        // players the service does not hold in memory.
        this.statsFolder = config.getDataFolder().resolve("stats");
        this.playersFolder = config.getDataFolder().resolve("players");
        // Must run after statsFolder is assigned. It lets the buffer survive a restart instead of
        // starting empty.
        loadRecentUnlocks();
    }

    /**
     * Main export task called periodically.
     */
    public void exportStats() {
        // Master switch: when off, nothing is created, not even the stats directory.
        if (!config.getExportConfig().enabled) return;

        try {
            Files.createDirectories(statsFolder);

            // Collect all player data for calculations: the players cached in
            // the service plus every file in players/ that isn't in memory.
            List<PlayerAchievementData> allData = null;
            // Collection can read every player file, so it only happens when one of its two
            // consumers needs it; allData stays null otherwise, but each consumer is guarded by
            // the same flag, so null never reaches them.
            if (config.getExportConfig().exportGlobalStats ||
                config.getExportConfig().exportLeaderboards) {
                allData = collectAllPlayerData();
            }

            if (config.getExportConfig().exportGlobalStats) {
                exportGlobalStats(allData);
            }

            if (config.getExportConfig().exportLeaderboards) {
                exportLeaderboards(allData);
            }

            // Snapshot of the recent unlocks buffer, independent of the
            // global_stats / leaderboards toggles. Only written when
            // something changed since the last save.
            if (config.getExportConfig().exportRecentUnlocks && recentDirty) {
                // The flag is cleared before saving, so an unlock added during the save sets it
                // again and is written next run; a failed save sets it back inside
                // saveRecentUnlocks.
                recentDirty = false;
                saveRecentUnlocks();
            }

            LOGGER.fine("Stats exported successfully");

        } catch (Exception e) {
            // A failure in one step skips the later ones for this run, e.g. an error writing
            // global_stats.json means leaderboards and recent unlocks wait for the next call.
            LOGGER.warning("Failed to export stats: " + e.getMessage());
        }
    }

    /**
     * All player data currently in memory (if the service cached them) plus every
     * on-disk player file that isn't yet in memory. Disk-only loads are not
     * cached back into the service.
     */
    private List<PlayerAchievementData> collectAllPlayerData() {
        // Copied into a new list so appending disk-only records leaves the service's own
        // collection unchanged.
        List<PlayerAchievementData> allData = new ArrayList<>(service.getAllPlayerData());
        if (!Files.exists(playersFolder)) return allData;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(playersFolder, "*.json")) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                // The glob guarantees the .json suffix, so the substring cannot underflow; a file
                // named notes.json gives "notes", which fails UUID parsing and is skipped.
                String uuidText = name.substring(0, name.length() - ".json".length());
                UUID uuid;
                try {
                    uuid = UUID.fromString(uuidText);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // Players cached in memory were already added above, so their file is skipped to
                // avoid counting them twice; the in-memory copy is the one used.
                if (service.getPlayerData(uuid) != null) continue; // already counted
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    PlayerAchievementData data = PlayerAchievementData.fromJson(readAll(reader));
                    // A null parse result or any read or parse error skips that file without
                    // logging.
                    if (data != null) allData.add(data);
                } catch (Exception ignored) {
                    // Skip unreadable files.
                }
            }
        } catch (IOException e) {
            // A listing failure keeps whatever was collected before it, so the export still runs
            // on partial data.
            LOGGER.fine("Could not list player files for export: " + e.getMessage());
        }
        return allData;
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
        return sb.toString();
    }

    /**
     * Export global statistics.
     */
    private void exportGlobalStats(List<PlayerAchievementData> allData) throws IOException {
        GlobalStats stats = new GlobalStats();
        stats.lastUpdated = Instant.now().toString();

        // Server stats
        stats.serverStats.totalPlayers = allData.size();
        // Twenty-four-hour window; see countActivePlayers for how cached and disk-only players
        // differ.
        stats.serverStats.activePlayers24h = countActivePlayers(allData, 24);

        // Block mining stats
        Map<String, Long> blockTotals = new HashMap<>();
        long totalBlocksMined = 0;
        for (PlayerAchievementData data : allData) {
            if (data.getStats() != null) {
                for (Map.Entry<String, Integer> entry : data.getStats().blocksMined.entrySet()) {
                    // Counts are widened to long before summing, so totals across players can pass
                    // the int range, e.g. two players with 2,000,000,000 of one block sum to
                    // 4,000,000,000.
                    blockTotals.merge(entry.getKey(), (long) entry.getValue(), Long::sum);
                    totalBlocksMined += entry.getValue();
                }
            }
            // Added for every player, including those whose stats are null.
            stats.serverStats.totalAchievementsUnlocked += data.getUnlocked().size();
            if (data.getActiveTitle() != null) {
                stats.serverStats.totalTitlesActive++;
            }
        }
        stats.blockStats.totalMined = totalBlocksMined;
        stats.blockStats.topBlocks = getTopEntries(blockTotals, 10);

        // Combat stats
        Map<String, Long> mobTotals = new HashMap<>();
        long totalMobKills = 0;
        int totalPlayerKills = 0;
        for (PlayerAchievementData data : allData) {
            if (data.getStats() != null) {
                for (Map.Entry<String, Integer> entry : data.getStats().mobKills.entrySet()) {
                    mobTotals.merge(entry.getKey(), (long) entry.getValue(), Long::sum);
                    totalMobKills += entry.getValue();
                }
                totalPlayerKills += data.getStats().playerKills;
            }
        }
        stats.combatStats.totalMobKills = totalMobKills;
        stats.combatStats.totalPlayerKills = totalPlayerKills;
        stats.combatStats.topMobs = getTopEntries(mobTotals, 10);

        // Exploration stats
        Set<String> allZones = new HashSet<>();
        double totalDistance = 0;
        for (PlayerAchievementData data : allData) {
            if (data.getStats() != null) {
                // The set removes duplicates: a zone discovered by five players counts once in
                // totalZonesDiscovered.
                allZones.addAll(data.getStats().zonesDiscovered);
                totalDistance += data.getStats().distanceWalked;
            }
        }
        stats.explorationStats.totalZonesDiscovered = allZones.size();
        stats.explorationStats.totalDistanceWalked = totalDistance;
        // Built from a HashSet, so the order of uniqueZones can differ between runs.
        stats.explorationStats.uniqueZones = new ArrayList<>(allZones);

        // Social stats
        long totalMessages = 0;
        long totalPlaytime = 0;
        for (PlayerAchievementData data : allData) {
            if (data.getStats() != null) {
                totalMessages += data.getStats().chatMessages;
                totalPlaytime += data.getStats().playtimeMinutes;
            }
        }
        stats.socialStats.totalChatMessages = totalMessages;
        // Floating division keeps fractions, e.g. 150 minutes becomes 2.5 hours.
        stats.socialStats.totalPlaytimeHours = totalPlaytime / 60.0;

        // Achievement popularity, counted over the active achievement set;
        // unlocked ids outside that set are ignored.
        Map<String, Integer> achievementCounts = new HashMap<>();
        List<AchievementDefinition> activeDefs = config.getActiveAchievements();
        for (AchievementDefinition def : activeDefs) {
            // Seeded with zero so achievements nobody has unlocked still appear in leastUnlocked;
            // computeIfPresent below ignores any id that was not seeded here.
            achievementCounts.put(def.getId(), 0);
        }
        for (PlayerAchievementData data : allData) {
            for (String id : data.getUnlocked()) {
                achievementCounts.computeIfPresent(id, (k, v) -> v + 1);
            }
        }

        // Floor of 1 avoids dividing by zero when there are no players; all counts are then 0,
        // giving 0 percent.
        int totalPlayers = Math.max(1, allData.size());
        // Descending by count, top five; ties keep HashMap iteration order. Example: 3 unlocks
        // among 8 players gives 37.5 percent.
        stats.achievementStats.mostUnlocked = achievementCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .map(e -> new AchievementStat(e.getKey(), e.getValue(), (e.getValue() * 100.0) / totalPlayers))
                .collect(Collectors.toList());

        // With fewer than ten active achievements the same ids can appear in both mostUnlocked and
        // leastUnlocked.
        stats.achievementStats.leastUnlocked = achievementCounts.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .limit(5)
                .map(e -> new AchievementStat(e.getKey(), e.getValue(), (e.getValue() * 100.0) / totalPlayers))
                .collect(Collectors.toList());

        // Write to file
        writeJson(statsFolder.resolve("global_stats.json"), stats);
    }

    /**
     * Export leaderboards.
     */
    private void exportLeaderboards(List<PlayerAchievementData> allData) throws IOException {
        Leaderboards lb = new Leaderboards();
        lb.lastUpdated = Instant.now().toString();
        // Each board keeps at most this many entries.
        int limit = config.getExportConfig().leaderboardSize;

        // Total achievements leaderboard
        lb.leaderboards.put("totalAchievements", allData.stream()
                .sorted((a, b) -> Integer.compare(b.getUnlocked().size(), a.getUnlocked().size()))
                .limit(limit)
                .map(d -> new LeaderboardEntry(d.getUuid(), d.getUsername(), d.getUnlocked().size()))
                .collect(Collectors.toList()));

        // Blocks mined leaderboard
        lb.leaderboards.put("blocksMined", allData.stream()
                .filter(d -> d.getStats() != null)
                .sorted((a, b) -> Integer.compare(b.getStats().getTotalBlocksMined(), a.getStats().getTotalBlocksMined()))
                .limit(limit)
                .map(d -> new LeaderboardEntry(d.getUuid(), d.getUsername(), d.getStats().getTotalBlocksMined()))
                .collect(Collectors.toList()));

        // Mob kills leaderboard
        lb.leaderboards.put("mobKills", allData.stream()
                .filter(d -> d.getStats() != null)
                .sorted((a, b) -> Integer.compare(b.getStats().getTotalMobKills(), a.getStats().getTotalMobKills()))
                .limit(limit)
                .map(d -> new LeaderboardEntry(d.getUuid(), d.getUsername(), d.getStats().getTotalMobKills()))
                .collect(Collectors.toList()));

        // Distance walked leaderboard
        lb.leaderboards.put("distanceWalked", allData.stream()
                .filter(d -> d.getStats() != null)
                .sorted((a, b) -> Double.compare(b.getStats().distanceWalked, a.getStats().distanceWalked))
                .limit(limit)
                .map(d -> new LeaderboardEntry(d.getUuid(), d.getUsername(), (int) d.getStats().distanceWalked))
                .collect(Collectors.toList()));

        // Playtime leaderboard
        lb.leaderboards.put("playtime", allData.stream()
                .filter(d -> d.getStats() != null)
                .sorted((a, b) -> Long.compare(b.getStats().playtimeMinutes, a.getStats().playtimeMinutes))
                .limit(limit)
                .map(d -> new LeaderboardEntry(d.getUuid(), d.getUsername(), (int) (d.getStats().playtimeMinutes / 60)))
                .collect(Collectors.toList()));

        // Add ranking
        for (List<LeaderboardEntry> entries : lb.leaderboards.values()) {
            // Ranks restart at 1 for each board, and equal counts still get consecutive ranks.
            int rank = 1;
            for (LeaderboardEntry entry : entries) {
                entry.rank = rank++;
            }
        }

        // Write to file
        writeJson(statsFolder.resolve("leaderboards.json"), lb);
    }

    /**
     * Add a recent unlock event.
     */
    public void addRecentUnlock(Player player, AchievementDefinition achievement) {
        // Both switches must be on; otherwise the unlock is not buffered and nothing is marked for
        // saving.
        if (!config.getExportConfig().enabled || !config.getExportConfig().exportRecentUnlocks) {
            return;
        }

        RecentUnlock unlock = new RecentUnlock();
        unlock.timestamp = Instant.now().toString();
        unlock.playerUuid = player.getUuid().toString();
        unlock.playerName = player.getPlayerRef().getUsername();
        unlock.achievementId = achievement.getId();
        unlock.achievementName = service.getLocalizedName(null, achievement.getId());
        if (achievement.getTitle() != null) {
            unlock.titleUnlocked = service.getLocalizedTitle(null, achievement.getTitle().getId());
        }

        synchronized (recentUnlocks) {
            // Inserting at the front and trimming from the end drops the oldest entries; e.g. with
            // a cap of 50, the 51st unlock removes the one at index 50.
            recentUnlocks.add(0, unlock);
            // Clamp size limit to at least 1 to prevent accidentally emptying the list
            int maxSize = Math.max(1, config.getExportConfig().recentUnlocksSize);
            while (recentUnlocks.size() > maxSize) {
                recentUnlocks.remove(recentUnlocks.size() - 1);
            }
        }

        // Mark the buffer as dirty; the periodic exportStats() task saves it.
        recentDirty = true;
    }

    /** Load recent unlocks on startup. */
    private void loadRecentUnlocks() {
        Path file = statsFolder.resolve("recent_unlocks.json");
        if (Files.exists(file)) {
            // Files.newBufferedReader without a charset reads UTF-8, matching how writeJson
            // writes.
            try (Reader reader = Files.newBufferedReader(file)) {
                RecentUnlocksWrapper wrapper = GSON.fromJson(reader, RecentUnlocksWrapper.class);
                // An empty or null file leaves the buffer empty. A loaded list longer than
                // recentUnlocksSize is only trimmed on the next addRecentUnlock.
                if (wrapper != null && wrapper.recentUnlocks != null) {
                    recentUnlocks.clear();
                    recentUnlocks.addAll(wrapper.recentUnlocks);
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to load recent_unlocks.json: " + e.getMessage());
            }
        }
    }

    private void saveRecentUnlocks() {
        try {
            Files.createDirectories(statsFolder);
            RecentUnlocksWrapper wrapper = new RecentUnlocksWrapper();
            wrapper.lastUpdated = Instant.now().toString();
            synchronized (recentUnlocks) {
                // The copy is taken under the lock so serialization works on a snapshot while new
                // unlocks keep arriving.
                wrapper.recentUnlocks = new ArrayList<>(recentUnlocks);
            }
            writeJson(statsFolder.resolve("recent_unlocks.json"), wrapper);
        } catch (Exception e) {
            LOGGER.warning("Failed to save recent_unlocks.json: " + e.getMessage());
            // Keep the buffer marked so the next export run retries the save.
            recentDirty = true;
        }
    }

    /** Write to tmp then rename so a concurrent reader never sees a half-file. */
    private void writeJson(Path file, Object data) throws IOException {
        // The temp name sits beside the target, e.g. global_stats.json.tmp. If serialization
        // fails, the target file is left untouched.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        }
        // REPLACE_EXISTING overwrites the previous export only after the temp file is fully
        // written and closed.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Shared by blocks and mobs: sorted by total descending, cut to limit.
     */
    private List<BlockStat> getTopEntries(Map<String, Long> map, int limit) {
        return map.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(limit)
                .map(e -> new BlockStat(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    private int countActivePlayers(List<PlayerAchievementData> allData, int hours) {
        // 3600L makes the multiplication long, so large hour values do not overflow int.
        Instant cutoff = Instant.now().minusSeconds(hours * 3600L);
        int active = 0;
        for (PlayerAchievementData data : allData) {
            // A player held in memory by the service counts as active no matter when they were
            // last seen.
            if (data.getUuid() != null && service.getPlayerData(UUID.fromString(data.getUuid())) != null) {
                active++;
            } else if (data.getLastSeen() != null) {
                // Disk-sourced rows: fall back to the last-seen timestamp since
                // there's no in-memory presence signal.
                try {
                    // lastSeen must be ISO-8601 instant text; values that fail to parse are simply
                    // not counted.
                    if (Instant.parse(data.getLastSeen()).isAfter(cutoff)) active++;
                } catch (Exception ignored) {}
            }
        }
        return active;
    }

    // ============ JSON Data Classes ============

    public static class GlobalStats {
        /**
         * Filled with Instant.toString, an ISO-8601 UTC timestamp.
         */
        public String lastUpdated;
        /**
         * Sections are created up front so the aggregation code can assign fields without null
         * checks and Gson writes every section.
         */
        public ServerStats serverStats = new ServerStats();
        public BlockStats blockStats = new BlockStats();
        public CombatStats combatStats = new CombatStats();
        public ExplorationStats explorationStats = new ExplorationStats();
        public SocialStats socialStats = new SocialStats();
        public AchievementStats achievementStats = new AchievementStats();
    }

    public static class ServerStats {
        public int totalPlayers;
        public int activePlayers24h;
        public int totalAchievementsUnlocked;
        public int totalTitlesActive;
    }

    public static class BlockStats {
        public long totalMined;
        public List<BlockStat> topBlocks = new ArrayList<>();
    }

    /**
     * Also used for mob totals in CombatStats.topMobs, where block holds the mob id.
     */
    public static class BlockStat {
        public String block;
        public long count;
        public BlockStat(String block, long count) { this.block = block; this.count = count; }
    }

    public static class CombatStats {
        public long totalMobKills;
        public int totalPlayerKills;
        public List<BlockStat> topMobs = new ArrayList<>();
    }

    public static class ExplorationStats {
        public int totalZonesDiscovered;
        public double totalDistanceWalked;
        public List<String> uniqueZones = new ArrayList<>();
    }

    public static class SocialStats {
        public long totalChatMessages;
        public double totalPlaytimeHours;
    }

    public static class AchievementStats {
        public List<AchievementStat> mostUnlocked = new ArrayList<>();
        public List<AchievementStat> leastUnlocked = new ArrayList<>();
    }

    public static class AchievementStat {
        public String id;
        public int count;
        public double percent;
        public AchievementStat(String id, int count, double percent) {
            this.id = id;
            this.count = count;
            // Rounds to one decimal place: 37.54 becomes 375.4, then 375, then 37.5.
            this.percent = Math.round(percent * 10) / 10.0;
        }
    }

    public static class Leaderboards {
        public String lastUpdated;
        public Map<String, List<LeaderboardEntry>> leaderboards = new HashMap<>();
    }

    public static class LeaderboardEntry {
        /**
         * Stays 0 until exportLeaderboards' ranking loop sets it after sorting.
         */
        public int rank;
        public String uuid;
        public String name;
        /**
         * Meaning depends on the board: achievements, blocks, kills, whole distance units or whole
         * hours.
         */
        public int count;
        public LeaderboardEntry(String uuid, String name, int count) {
            this.uuid = uuid;
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Shape of recent_unlocks.json, used both to write it and to read it back at startup.
     */
    public static class RecentUnlocksWrapper {
        public String lastUpdated;
        public List<RecentUnlock> recentUnlocks = new ArrayList<>();
    }

    public static class RecentUnlock {
        public String timestamp;
        public String playerUuid;
        public String playerName;
        public String achievementId;
        public String achievementName;
        /**
         * Null when the achievement grants no title. The GsonBuilder does not enable
         * serializeNulls, so the field is then left out of the JSON.
         */
        public String titleUnlocked;
    }
}

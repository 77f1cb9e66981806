package com.talmevia.achievements.data;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores all tracked statistics for a player.
 * These stats are used for achievement progress calculation.
 */
public class PlayerStats {

    // Mining statistics - maps block type to count
    public Map<String, Integer> blocksMined = new ConcurrentHashMap<>();
    public Map<String, Integer> blocksChopped = new ConcurrentHashMap<>();
    public Map<String, Integer> blocksDug = new ConcurrentHashMap<>();

    // Building statistics
    public Map<String, Integer> blocksPlaced = new ConcurrentHashMap<>();
    public Map<String, Integer> itemsCrafted = new ConcurrentHashMap<>();

    // Combat statistics
    public Map<String, Integer> mobKills = new ConcurrentHashMap<>();
    public int playerKills = 0;
    // Damage dealt - maps target type to total damage
    // Target types: "player", or mob role names like "Trork", "Skeleton", etc.
    public Map<String, Long> damageDealt = new ConcurrentHashMap<>();
    // Total damage taken - just a single counter
    public long damageTaken = 0;

    // Exploration statistics
    public Set<String> zonesDiscovered = ConcurrentHashMap.newKeySet();
    public double distanceWalked = 0.0; // in blocks

    // Social statistics
    public int chatMessages = 0;
    public long playtimeMinutes = 0;

    // Start of the not yet credited part of the open session (0 = no session).
    // Not persisted. Whole minutes are flushed into `playtimeMinutes` exactly
    // once, with the sub-minute remainder carried here between checkpoints.
    public transient volatile long sessionStartTime = 0L;

    // ==================== Stats Update Methods ====================

    /**
     * Ensure all collection fields are concurrent maps/sets, copying any
     * existing entries.
     */
    public void ensureCollections() {
        // A null field becomes an empty concurrent map. Entries with a null key or value are
        // dropped during the copy.
        blocksMined = concurrent(blocksMined);
        blocksChopped = concurrent(blocksChopped);
        blocksDug = concurrent(blocksDug);
        blocksPlaced = concurrent(blocksPlaced);
        itemsCrafted = concurrent(itemsCrafted);
        mobKills = concurrent(mobKills);
        damageDealt = concurrent(damageDealt);
        // The zone set is rebuilt on every call, even when it is already concurrent.
        Set<String> zones = ConcurrentHashMap.newKeySet();
        if (zonesDiscovered != null) zones.addAll(zonesDiscovered);
        zonesDiscovered = zones;
    }

    private static <V> Map<String, V> concurrent(Map<String, V> source) {
        // A map that is already concurrent is kept as the same instance, not copied.
        if (source instanceof ConcurrentHashMap) return source;
        Map<String, V> map = new ConcurrentHashMap<>();
        if (source != null) {
            for (Map.Entry<String, V> e : source.entrySet()) {
                // ConcurrentHashMap rejects null keys and values, so skip them.
                if (e.getKey() != null && e.getValue() != null) map.put(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    // Counters are updated with merge() so concurrent increments stay atomic.
    public void addBlockMined(String blockId) { blocksMined.merge(blockId, 1, Integer::sum); }
    public void addBlockChopped(String blockId) { blocksChopped.merge(blockId, 1, Integer::sum); }
    public void addBlockDug(String blockId) { blocksDug.merge(blockId, 1, Integer::sum); }
    public void addBlockPlaced(String blockId) { blocksPlaced.merge(blockId, 1, Integer::sum); }
    public void addItemCrafted(String itemId) { itemsCrafted.merge(itemId, 1, Integer::sum); }
    public void addMobKill(String mobType) {
        if (mobType == null) return;
        mobKills.merge(mobType, 1, Integer::sum);
    }
    public void addDamageDealt(String targetType, int damage) {
        // Damage to a null target is booked under "unknown". That key counts toward mob damage in
        // getDamageDealtToMobs().
        if (targetType == null) targetType = "unknown";
        damageDealt.merge(targetType, (long) damage, Long::sum);
    }
    public void addDamageTaken(int damage) { damageTaken += damage; }
    public boolean addZoneDiscovered(String zoneId) {
        if (zoneId == null) return false;
        // Returns true only the first time a zone is added. Repeat discoveries return false.
        return zonesDiscovered.add(zoneId);
    }
    public void addDistanceWalked(double distance) { distanceWalked += distance; }
    public void addChatMessage() { chatMessages++; }

    /**
     * Credit the in-session elapsed time since the last checkpoint, flooring
     * the whole minutes into {@code playtimeMinutes}. The fractional remainder
     * stays implicit in {@code sessionStartTime}, so calling this repeatedly
     * never double-counts. No-op when there is no active session.
     *
     * @param nowMillis current {@code System.currentTimeMillis()}
     * @return the running total {@code playtimeMinutes} after checkpointing
     */
    public synchronized long checkpointPlaytime(long nowMillis) {
        // With no open session, just report the credited total.
        if (sessionStartTime <= 0L) return playtimeMinutes;
        long minutes = wholeMinutes(sessionStartTime, nowMillis);
        // Example: start at 1,000 and now at 151,000 is 2.5 minutes. That credits 2 minutes and
        // moves the start to 121,000, carrying the 30 seconds forward.
        if (minutes > 0) {
            playtimeMinutes += minutes;
            sessionStartTime = advanceSessionStart(sessionStartTime, minutes);
        }
        return playtimeMinutes;
    }

    /**
     * Credit the remaining whole minutes and clear the session.
     *
     * @return the running total {@code playtimeMinutes} after the final credit
     */
    public synchronized long endSession(long nowMillis) {
        // Checkpoint before clearing the start, or the uncredited whole minutes are lost. A
        // sub-minute remainder is dropped on end.
        long total = checkpointPlaytime(nowMillis);
        sessionStartTime = 0L;
        return total;
    }

    /**
     * Credited whole minutes plus the still-uncheckpointed whole minutes of the
     * open session, for live reads. Does not mutate any field.
     */
    public synchronized long livePlaytimeMinutes(long nowMillis) {
        if (sessionStartTime <= 0L) return playtimeMinutes;
        // Adds the open session's whole minutes without advancing the start, so repeated live
        // reads never credit time.
        return playtimeMinutes + wholeMinutes(sessionStartTime, nowMillis);
    }

    /** Whole minutes elapsed from {@code startMillis} to {@code nowMillis}; 0 if none. */
    static long wholeMinutes(long startMillis, long nowMillis) {
        // A clock that is equal or earlier gives 0 rather than a negative span.
        return nowMillis > startMillis ? (nowMillis - startMillis) / 60_000L : 0L;
    }

    /**
     * Advance the session-start watermark by exactly the minutes just credited,
     * preserving the existing sub-minute remainder.
     */
    static long advanceSessionStart(long startMillis, long bookedMinutes) {
        // Advances by the booked minutes only, not to now, so the leftover seconds are credited on
        // a later checkpoint.
        return startMillis + bookedMinutes * 60_000L;
    }

    // ==================== Getters ====================

    public int getTotalBlocksMined() {
        return blocksMined.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getTotalBlocksChopped() {
        return blocksChopped.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getTotalBlocksDug() {
        return blocksDug.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getTotalBlocksBroken() {
        return getTotalBlocksMined() + getTotalBlocksChopped() + getTotalBlocksDug();
    }

    public int getTotalBlocksPlaced() {
        return blocksPlaced.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getTotalItemsCrafted() {
        return itemsCrafted.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getTotalMobKills() {
        return mobKills.values().stream().mapToInt(Integer::intValue).sum();
    }

    public long getTotalDamageDealt() {
        return damageDealt.values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Get damage dealt specifically to players.
     */
    public long getDamageDealtToPlayers() {
        return damageDealt.getOrDefault("player", 0L);
    }

    /**
     * Get damage dealt to mobs (all non-player targets).
     */
    public long getDamageDealtToMobs() {
        // Everything not keyed "player", including "unknown", counts as mob damage.
        return getTotalDamageDealt() - getDamageDealtToPlayers();
    }

    /**
     * Get damage dealt to a specific target type.
     * @param targetType "player" or mob role name (e.g., "Trork", "Skeleton")
     */
    public long getDamageDealt(String targetType) {
        return damageDealt.getOrDefault(targetType, 0L);
    }

    /**
     * Get total damage taken from all sources.
     */
    public long getTotalDamageTaken() {
        return damageTaken;
    }

    public int getTotalZonesDiscovered() {
        return zonesDiscovered.size();
    }

    /**
     * Credited playtime in hours. Excludes time in the currently open session
     * that hasn't been checkpointed yet.
     */
    public double getPlaytimeHours() {
        // Example: 90 credited minutes give 1.5 hours.
        return playtimeMinutes / 60.0;
    }

    /**
     * Get blocks mined by specific block type.
     */
    public int getBlocksMined(String blockId) {
        return blocksMined.getOrDefault(blockId, 0);
    }

    // Sum mined counts for the exact key and every key starting with `prefix_`.
    public int getBlocksMinedByPrefix(String prefix) {
        int total = 0;
        for (Map.Entry<String, Integer> entry : blocksMined.entrySet()) {
            String blockId = entry.getKey();
            // Example: prefix "Rock" matches "Rock" and "Rock_Stone" but not "Rockfall".
            if (blockId.equals(prefix) || blockId.startsWith(prefix + "_")) {
                total += entry.getValue();
            }
        }
        return total;
    }

    /**
     * Get blocks placed of specific block type.
     */
    public int getBlocksPlaced(String blockId) {
        return blocksPlaced.getOrDefault(blockId, 0);
    }

    /**
     * Get items crafted of specific type.
     */
    public int getItemsCrafted(String itemId) {
        return itemsCrafted.getOrDefault(itemId, 0);
    }

    /**
     * Get mob kills of specific type.
     */
    public int getMobKills(String mobType) {
        return mobKills.getOrDefault(mobType, 0);
    }

    @Override
    public String toString() {
        // Prints totals only, not per-type breakdowns.
        return "PlayerStats{" +
                "blocksMined=" + getTotalBlocksMined() +
                ", blocksChopped=" + getTotalBlocksChopped() +
                ", blocksDug=" + getTotalBlocksDug() +
                ", mobKills=" + getTotalMobKills() +
                ", damageDealt=" + getTotalDamageDealt() +
                ", damageTaken=" + getTotalDamageTaken() +
                ", zones=" + getTotalZonesDiscovered() +
                ", distance=" + (int) distanceWalked +
                ", playtime=" + playtimeMinutes + "min" +
                '}';
    }
}

package com.talmevia.achievements.service.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Name &harr; UUID registry so admins can act on offline players.
 *
 * Entries are recorded through {@link #put} and can be pre-seeded from the mod's existing
 * {@code players/<uuid>.json} files (which are keyed by UUID, with a {@code username} field).
 * {@link #search} provides ranked name / UUID-prefix lookups. Shares {@link AtomicJson} with
 * the other {@code save()} methods for atomic, dirty-tracked persistence.
 */
public final class PlayerNameIndex {

    /**
     * A player as last seen by the server: identity, when, and (when known) how progressed.
     *
     * {@code unlocked} and {@code points} are {@code -1} when never recorded. The 3-arg
     * constructor leaves both counts unrecorded.
     */
    public record Entry(UUID uuid, String name, long lastSeen, int unlocked, int points) {
        public Entry(UUID uuid, String name, long lastSeen) {
            this(uuid, name, lastSeen, -1, -1);
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One entry per UUID, so a rename replaces the stored name instead of adding a second entry.
     */
    private final Map<UUID, Entry> byId = new HashMap<>();
    private boolean dirty;

    /**
     * Record a player. Keeps the existing name when the incoming name is blank, falling back
     * to the UUID string for an unknown player. Merges with an existing entry rather than
     * overwriting it, so the {@code unlocked} and {@code points} counts recorded by
     * {@link #setCounts} survive; only the name and last-seen move, and last-seen never goes
     * backwards. Idempotent: an unchanged entry does not mark dirty.
     */
    public synchronized void put(UUID uuid, String name, long lastSeen) {
        if (uuid == null) return;
        Entry old = byId.get(uuid);
        // Stored names are trimmed, so putting " Alice " after "Alice" compares equal and does not
        // mark dirty.
        String n = (name != null && !name.isBlank()) ? name.trim()
                : old != null ? old.name() : uuid.toString();
        // For a new player the floor is 0, so a negative lastSeen is stored as 0. An older
        // timestamp never wins: stored 5000 and incoming 3000 keeps 5000.
        long seen = Math.max(lastSeen, old != null ? old.lastSeen() : 0L);
        Entry e = new Entry(uuid, n, seen,
                old != null ? old.unlocked() : -1,
                old != null ? old.points() : -1);
        // Record equality covers all five components; an identical put leaves dirty untouched, so
        // save() skips the write.
        if (!e.equals(old)) {
            byId.put(uuid, e);
            dirty = true;
        }
    }

    /**
     * Record progress counts for a known player, merged with their existing name and last-seen.
     * No-op when the player is unknown, so counts are only attached to someone {@link #put}
     * earlier.
     */
    public synchronized void setCounts(UUID uuid, int unlocked, int points) {
        Entry old = byId.get(uuid);
        if (old == null) return;
        Entry e = new Entry(uuid, old.name(), old.lastSeen(), unlocked, points);
        if (!e.equals(old)) {
            byId.put(uuid, e);
            dirty = true;
        }
    }

    /** All known players, in no particular order. */
    public synchronized List<Entry> all() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<>(byId.values());
    }

    /** Returns the entry for the given UUID, or null if unknown. */
    public synchronized Entry get(UUID uuid) {
        return byId.get(uuid);
    }

    public synchronized int size() {
        return byId.size();
    }

    /**
     * Fuzzy search by name or UUID prefix, best matches first. Ranking: exact name match,
     * then name prefix, then internal substring, then UUID prefix. Within a rank, most
     * recently seen first, then by name.
     *
     * @param query text the admin typed (case-insensitive)
     * @param limit max candidates to return; {@code <= 0} for no limit
     */
    public synchronized List<Entry> search(String query, int limit) {
        // A null or blank query becomes "", which rank() treats as a match for every entry.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Entry> hits = new ArrayList<>();
        // Each rank is computed once here and read by the comparator. Keys cannot collide because
        // byId is keyed by the same UUID.
        Map<UUID, Integer> rank = new HashMap<>();
        for (Entry e : byId.values()) {
            int r = rank(e.uuid(), e.name(), q);
            if (r < 0) continue;
            hits.add(e);
            rank.put(e.uuid(), r);
        }
        // With "ali", "Ali" (rank 0) sorts before "Alice" (rank 1), which sorts before "Kalim"
        // (rank 2). Ties go to the most recently seen entry.
        hits.sort(Comparator.<Entry>comparingInt(e -> rank.get(e.uuid()))
                .thenComparing(Comparator.comparingLong(Entry::lastSeen).reversed())
                .thenComparing(e -> e.name().toLowerCase(Locale.ROOT)));
        // With limit <= 0 every hit is returned. Otherwise the sublist is copied so the result is
        // not a view of hits.
        return limit > 0 && hits.size() > limit ? new ArrayList<>(hits.subList(0, limit)) : hits;
    }

    /** Match rank for a single entry (lower = better), or -1 for no match. Empty query matches all (rank 0). */
    static int rank(UUID uuid, String name, String q) {
        // With an empty query all entries tie at rank 0, so the order falls to last-seen and then
        // name.
        if (q.isEmpty()) return 0;
        // q must already be trimmed and lowercased by the caller; only the name is normalised
        // here. Locale.ROOT keeps case mapping independent of the server locale.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.equals(q)) return 0;
        if (n.startsWith(q)) return 1;
        if (n.contains(q)) return 2;
        // UUID.toString() is lowercase and hyphenated, so a prefix past the eighth character must
        // include the hyphen. A name match always outranks a UUID match.
        if (uuid != null && uuid.toString().startsWith(q)) return 3;
        return -1;
    }

    public synchronized boolean isDirty() { return dirty; }

    public synchronized String toJson() {
        Snapshot s = new Snapshot();
        s.players = new ArrayList<>(byId.values());
        // Sorting by name keeps the file order stable across saves regardless of HashMap
        // iteration. Names are never null because put always substitutes one.
        s.players.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return GSON.toJson(s);
    }

    // --------------------------------------------------------------------
    // Static loaders
    // --------------------------------------------------------------------

    public static PlayerNameIndex fromJson(String json) {
        PlayerNameIndex index = new PlayerNameIndex();
        // A null or blank input gives an empty index.
        Snapshot s = (json == null || json.isBlank()) ? null : GSON.fromJson(json, Snapshot.class);
        if (s != null && s.players != null) {
            for (Entry e : s.players) {
                if (e == null || e.uuid() == null) continue;
                // Entries go through put and setCounts so loaded data gets the same trimming and
                // fallbacks. A UUID listed twice merges: the later timestamp wins, and the later
                // entry's counts apply.
                index.put(e.uuid(), e.name(), e.lastSeen());
                // Restore persisted counts as well.
                index.setCounts(e.uuid(), e.unlocked(), e.points());
            }
        }
        // Loading is not a change, so a freshly loaded index is not rewritten on the next save.
        index.dirty = false;
        return index;
    }

    public static PlayerNameIndex load(Path file) throws IOException {
        // A missing file is not an error; it yields an empty index.
        if (!Files.exists(file)) return new PlayerNameIndex();
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    /**
     * Atomically write the index if dirty. Serializes under the lock, then does the disk
     * write outside it. Restores dirty on IO failure so the next save retries.
     */
    public void save(Path file) throws IOException {
        String json;
        synchronized (this) {
            if (!dirty) return;
            json = toJson();
            // Dirty is cleared before the write, so a put that lands during the write sets it
            // again and the next save picks it up.
            dirty = false;
        }
        try {
            AtomicJson.write(file, json);
        } catch (IOException e) {
            synchronized (this) {
                // Restores dirty so the next save retries; the exception still reaches the caller.
                dirty = true;
            }
            throw e;
        }
    }

    /**
     * Pre-seed from the mod's existing per-player files ({@code players/<uuid>.json}).
     * Only adds UUIDs not already known, so an existing entry is never overwritten.
     * Returns how many were added.
     */
    public int seedFromPlayerFiles(Path playersDir) {
        // A null path or a non-directory adds nothing.
        if (playersDir == null || !Files.isDirectory(playersDir)) return 0;
        int added = 0;
        try (Stream<Path> files = Files.list(playersDir)) {
            // The stream is looped as an Iterable; try-with-resources closes the directory handle.
            for (Path f : (Iterable<Path>) files::iterator) {
                String fn = f.getFileName().toString();
                if (!fn.endsWith(".json")) continue;
                UUID id;
                try {
                    // The file name minus ".json" must parse as a UUID. Any other .json file is
                    // skipped.
                    id = UUID.fromString(fn.substring(0, fn.length() - ".json".length()));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (get(id) != null) continue; // already known, don't clobber
                try {
                    // getAsJsonObject throws when the top level is not an object; the catch below
                    // skips that file.
                    JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                    // The file's modification time stands in for last-seen. A missing username
                    // becomes null, so put falls back to the UUID string.
                    put(id, string(o, "username"), Files.getLastModifiedTime(f).toMillis());
                    // Pull counts from the same file.
                    JsonElement unlocked = o.get("unlocked");
                    // The unlocked count is the array length, or -1 when the field is absent or
                    // not an array.
                    int count = unlocked != null && unlocked.isJsonArray() ? unlocked.getAsJsonArray().size() : -1;
                    JsonElement points = o.get("achievementPoints");
                    // A non-numeric points value throws and lands in the catch after put has run.
                    // That player stays indexed with counts of -1 and is not counted in added.
                    setCounts(id, count, points != null && points.isJsonPrimitive() ? points.getAsInt() : -1);
                    added++;
                } catch (Exception ignored) {
                    // Skip unreadable player files.
                }
            }
        } catch (IOException ignored) {
        }
        // A listing failure returns the count added before it.
        return added;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An absent or non-primitive value gives null; a numeric value is returned as its string
        // form.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static final class Snapshot {
        List<Entry> players = new ArrayList<>();
    }
}

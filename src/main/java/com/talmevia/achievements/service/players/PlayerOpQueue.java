package com.talmevia.achievements.service.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pending admin operations for offline players, to be applied at their next login.
 * Ops can be listed per player, removed by id, or drained with {@link #take}.
 * Persisted as JSON with dirty tracking, like {@link PlayerNameIndex}.
 */
public final class PlayerOpQueue {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final List<PlayerOp> ops = new ArrayList<>();
    private boolean dirty;

    public synchronized void add(PlayerOp op) {
        // Ops without a target are dropped, so the loops below can always call o.target().equals.
        if (op == null || op.target() == null) return;
        ops.add(op);
        dirty = true;
    }

    /** Drops one queued op by its short id. */
    public synchronized boolean remove(String opId) {
        // A null opId removes nothing.
        boolean removed = ops.removeIf(o -> o.id().equals(opId));
        if (removed) dirty = true;
        return removed;
    }

    /** The pending ops for one target, in queue order. Does not drain. */
    public synchronized List<PlayerOp> forPlayer(UUID target) {
        List<PlayerOp> out = new ArrayList<>();
        for (PlayerOp o : ops) if (o.target().equals(target)) out.add(o);
        return out;
    }

    public synchronized boolean has(UUID target) {
        for (PlayerOp o : ops) if (o.target().equals(target)) return true;
        return false;
    }

    /** Drains and returns the pending ops for one target. */
    public synchronized List<PlayerOp> take(UUID target) {
        List<PlayerOp> out = forPlayer(target);
        // Taking for a player with no ops leaves dirty untouched.
        if (!out.isEmpty()) {
            // The returned ops keep queue order.
            ops.removeIf(o -> o.target().equals(target));
            dirty = true;
        }
        return out;
    }

    public synchronized int size() { return ops.size(); }

    public synchronized boolean isDirty() { return dirty; }

    public synchronized String toJson() {
        Snapshot s = new Snapshot();
        s.ops = new ArrayList<>(ops);
        return GSON.toJson(s);
    }

    public static PlayerOpQueue fromJson(String json) {
        PlayerOpQueue q = new PlayerOpQueue();
        Snapshot s = (json == null || json.isBlank()) ? null : GSON.fromJson(json, Snapshot.class);
        if (s != null && s.ops != null) {
            for (PlayerOp o : s.ops) {
                // Entries lacking an id, kind or target are dropped, including kinds whose names
                // no longer exist, which Gson reads as null.
                if (o == null || o.id() == null || o.kind() == null || o.target() == null) continue;
                q.ops.add(o);
            }
        }
        // A freshly loaded queue starts clean.
        return q;
    }

    public static PlayerOpQueue load(Path file) throws IOException {
        return Files.exists(file) ? fromJson(Files.readString(file, StandardCharsets.UTF_8)) : new PlayerOpQueue();
    }

    /**
     * Serializes under the lock, writes outside it, restores dirty on failure: the same
     * contract as {@link PlayerNameIndex#save}.
     */
    public void save(Path file) throws IOException {
        String json;
        synchronized (this) {
            if (!dirty) return;
            json = toJson();
            // As in PlayerNameIndex, an add during the write sets dirty again for the next save.
            dirty = false;
        }
        try {
            AtomicJson.write(file, json);
        } catch (IOException e) {
            synchronized (this) {
                dirty = true;
            }
            throw e;
        }
    }

    private static final class Snapshot {
        /**
         * _info is written into the file for anyone reading it; it is read back on load and not
         * used.
         */
        String _info = "Achievements admin: actions for offline players, applied once at their next login.";
        List<PlayerOp> ops = new ArrayList<>();
    }
}

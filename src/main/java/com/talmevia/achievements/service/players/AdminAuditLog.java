/*
 * Keeps the admin tool's audit rows in memory, newest at index 0, and moves them to and from a
 * JSON file. Every mutation sets a dirty flag that save() checks and clears, so an unchanged log
 * is never rewritten. Rows are keyed by id: add() moves a row with the same id to the front, while
 * replace() and claimForRevert() change a row in place. All access to the row list goes through
 * the instance lock.
 */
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

/** Newest-first, capped at {@value #CAP}. Thread-safe. */
public final class AdminAuditLog {

    public static final int CAP = 1000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final List<AuditEntry> rows = new ArrayList<>();
    private boolean dirty;

    public synchronized void add(AuditEntry entry) {
        if (entry == null) return;
        // Dropping any row with the same id first keeps ids unique, so get() and replace() act on
        // a single row.
        rows.removeIf(r -> r.id().equals(entry.id()));
        rows.add(0, entry);
        while (rows.size() > CAP) rows.remove(rows.size() - 1);
        dirty = true;
    }

    public synchronized boolean replace(AuditEntry entry) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id().equals(entry.id())) {
                rows.set(i, entry);
                dirty = true;
                return true;
            }
        }
        return false;
    }

    /** Claims one APPLIED+revertible entry for revert (single-consumer); null if not claimable. */
    public synchronized AuditEntry claimForRevert(String id) {
        AuditEntry entry = get(id);
        if (entry == null || entry.state() != AuditEntry.State.APPLIED || !entry.revertible()) return null;
        // The stored copy stays APPLIED but loses revertible, so a second claim for the same id
        // gets null, while this caller receives the entry as it was before the claim.
        replace(entry.withState(AuditEntry.State.APPLIED, false));
        return entry;
    }

    public synchronized AuditEntry get(String id) {
        for (AuditEntry row : rows) if (row.id().equals(id)) return row;
        return null;
    }

    /** Newest-first; target != null narrows to one player's history. */
    public synchronized List<AuditEntry> list(UUID target, int limit) {
        List<AuditEntry> out = new ArrayList<>();
        for (AuditEntry row : rows) {
            if (target != null && (row.op() == null || !target.equals(row.op().target()))) continue;
            out.add(row);
            // A limit of zero or less returns every matching row.
            if (limit > 0 && out.size() >= limit) break;
        }
        return out;
    }

    public synchronized int size() {
        return rows.size();
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized String toJson() {
        Snapshot snapshot = new Snapshot();
        snapshot.rows = new ArrayList<>(rows);
        return GSON.toJson(snapshot);
    }

    public static AdminAuditLog fromJson(String json) {
        AdminAuditLog out = new AdminAuditLog();
        Snapshot snapshot = (json == null || json.isBlank()) ? null : GSON.fromJson(json, Snapshot.class);
        if (snapshot != null && snapshot.rows != null) {
            for (AuditEntry row : snapshot.rows) {
                // Rows lacking an id or op are dropped here, so add, replace and list can
                // dereference them without checks; a freshly loaded log starts clean, not dirty.
                if (row != null && row.id() != null && row.op() != null) out.rows.add(row);
            }
        }
        return out;
    }

    public static AdminAuditLog load(Path file) throws IOException {
        return Files.exists(file) ? fromJson(Files.readString(file, StandardCharsets.UTF_8)) : new AdminAuditLog();
    }

    /** Atomic write-temp-then-move. No-op unless something changed. */
    public void save(Path file) throws IOException {
        String json;
        synchronized (this) {
            if (!dirty) return;
            json = toJson();
            // Clearing dirty inside the lock means an add during the write sets it again, so the
            // next save still writes that row.
            dirty = false;
        }
        // File work runs outside the lock; on an IO failure dirty is restored
        // so a later save retries.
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
        @SuppressWarnings("unused")
        String _info = "Achievements admin: player tool log (newest first, max 1000 rows).";
        List<AuditEntry> rows = new ArrayList<>();
    }
}

package com.talmevia.achievements.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Timestamped backup sets under {@code <dataFolder>/backups/}. Each set holds
 * copies of the listed files (under the set's {@code files} folder, by relative
 * path) plus a manifest recording which of them existed.
 */
final class BackupStore {

    private BackupStore() {
    }

    /**
     * create prunes down to this many sets after each successful snapshot.
     */
    static final int KEEP = 20;
    static final String FOLDER = "backups";
    private static final String MANIFEST = "manifest.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Ids use the system's local zone at millisecond precision. Listing order comes from the
     * manifest's createdAt, not from the id text.
     */
    private static final DateTimeFormatter ID_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS").withZone(ZoneId.systemDefault());

    /**
     * Serialized with Gson as the set's manifest.json. The collection fields start non-null, and
     * manifest() restores them when the JSON omits them or sets them to null.
     */
    static final class Manifest {
        String admin;
        long createdAt;
        int changes;
        boolean console;
        Map<String, String> renames = new LinkedHashMap<>();
        List<String> renamesWithProgress = new ArrayList<>();
        List<Entry> files = new ArrayList<>();
    }

    /**
     * path is relative to the data folder. existed false means restore deletes the live file.
     */
    static final class Entry {
        String path;
        boolean existed;

        /**
         * No-arg constructor so Gson can instantiate entries while reading a manifest.
         */
        Entry() {
        }

        Entry(String path, boolean existed) {
            this.path = path;
            this.existed = existed;
        }
    }

    /** Snapshots {@code relPaths} (relative to the data folder) into a new set. Returns its id. */
    static String create(Path dataFolder, String admin, int changes, boolean console,
                         Map<String, String> renames, List<String> renamesWithProgress, List<String> relPaths) throws IOException {
        long now = System.currentTimeMillis();
        // The id is the timestamp plus "_" and the sanitized admin name, so two sets made in the
        // same millisecond by the same admin collide.
        String id = ID_TIME.format(Instant.ofEpochMilli(now)) + "_" + sanitize(admin);
        Path dir = dataFolder.resolve(FOLDER).resolve(id);
        int n = 2;
        // On collision, try id_2, id_3, … until a free folder name is found.
        while (Files.exists(dir)) {
            dir = dataFolder.resolve(FOLDER).resolve(id + "_" + n);
            n++;
        }
        Files.createDirectories(dir);
        // Any failure removes the whole set folder, so no partial set is left behind.
        try {
            Manifest m = new Manifest();
            m.admin = admin;
            m.createdAt = now;
            m.changes = changes;
            m.console = console;
            if (renames != null) {
                m.renames.putAll(renames);
            }
            if (renamesWithProgress != null) {
                m.renamesWithProgress.addAll(renamesWithProgress);
            }
            for (String rel : relPaths) {
                Path source = resolveInside(dataFolder, rel);
                // A missing path, or one that is not a regular file, is recorded as not existing
                // and gets no copy.
                boolean existed = Files.isRegularFile(source);
                if (existed) {
                    Path copy = resolveInside(dir.resolve("files"), rel);
                    Files.createDirectories(copy.getParent());
                    Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
                }
                m.files.add(new Entry(rel, existed));
            }
            // The manifest is written last. A folder without a readable manifest is skipped by
            // list, so an interrupted set is never offered for restore.
            AtomicFiles.write(dir.resolve(MANIFEST), GSON.toJson(m));
        } catch (IOException | RuntimeException e) {
            deleteTree(dir);
            throw e;
        }
        // prune works from list(), so folders without a readable manifest are neither counted nor
        // deleted.
        prune(dataFolder, KEEP);
        // Returns the real folder name, which may carry the _n suffix rather than the plain id.
        return dir.getFileName().toString();
    }

    /** Backup sets, newest first. */
    static List<BackupInfo> list(Path dataFolder) {
        List<BackupInfo> out = new ArrayList<>();
        for (Path dir : sets(dataFolder)) {
            Manifest m = manifest(dir);
            if (m == null) {
                continue;
            }
            List<String> files = new ArrayList<>();
            for (Entry e : m.files) {
                files.add(e.path);
            }
            out.add(new BackupInfo(dir.getFileName().toString(), m.createdAt, m.admin, m.changes, m.console, files));
        }
        // Newest createdAt first; equal timestamps fall back to descending id.
        out.sort(Comparator.comparingLong(BackupInfo::createdAt).reversed()
                .thenComparing(BackupInfo::id, Comparator.reverseOrder()));
        return out;
    }

    static Optional<BackupInfo> newest(Path dataFolder) {
        List<BackupInfo> all = list(dataFolder);
        return all.isEmpty() ? Optional.empty() : Optional.of(all.getFirst());
    }

    static Manifest manifestOf(Path dataFolder, String id) {
        return manifest(dataFolder.resolve(FOLDER).resolve(id));
    }

    /** Restores a backup set over the live files and returns the relative paths it covers. */
    static List<String> restore(Path dataFolder, String id) throws IOException {
        // Throws if the manifest is missing, so the manifest read below normally succeeds.
        restoreInto(dataFolder, id, dataFolder);
        Manifest m = manifestOf(dataFolder, id);
        List<String> out = new ArrayList<>();
        if (m != null) {
            for (Entry e : m.files) {
                out.add(e.path);
            }
        }
        return out;
    }

    /**
     * Restores a backup set, writing every entry under {@code targetRoot} instead
     * of the live data folder. All entries are validated before anything is
     * written, so a bad or malformed backup cannot half-overwrite the target.
     */
    static void restoreInto(Path dataFolder, String id, Path targetRoot) throws IOException {
        Path dir = dataFolder.resolve(FOLDER).resolve(id);
        Manifest m = manifest(dir);
        if (m == null) {
            throw new IOException("backup " + id + " has no manifest");
        }
        // Validate everything BEFORE touching the target: every path stays inside
        // targetRoot, and every entry the manifest claims exists has its copy.
        // Otherwise a malformed or hand-edited set would fail midway and leave the
        // live data half old, half new.
        for (Entry e : m.files) {
            // Called only for its check: it throws if the path escapes targetRoot.
            resolveInside(targetRoot, e.path);
            if (e.existed && !Files.isRegularFile(resolveInside(dir.resolve("files"), e.path))) {
                throw new IOException("backup " + id + " lacks its copy of " + e.path);
            }
        }
        for (Entry e : m.files) {
            Path target = resolveInside(targetRoot, e.path);
            if (e.existed) {
                Files.createDirectories(target.getParent());
                // Stage then move atomically so a crash mid-restore can't leave a
                // half-written file in place of the original.
                Path tmp = target.resolveSibling(target.getFileName() + ".restore.tmp");
                Files.copy(resolveInside(dir.resolve("files"), e.path), tmp, StandardCopyOption.REPLACE_EXISTING);
                try {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ex) {
                    // Falls back to a plain replace where the file system cannot move atomically.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // The file did not exist when the backup was taken, so removing it returns the
                // target to that state.
                Files.deleteIfExists(target);
            }
        }
    }

    /**
     * Copies the content files — {@code config.json} and every {@code .json}
     * file in {@code configs}, {@code custom} and {@code localization} — from the
     * data folder to {@code target}, under the same relative paths. A missing
     * file is simply skipped.
     */
    static void copyContentFiles(Path dataFolder, Path target) throws IOException {
        copyFile(dataFolder, target, "config.json");
        // Files.list is not recursive, so only .json files directly inside each folder are copied.
        for (String folder : List.of("configs", "custom", "localization")) {
            Path dir = dataFolder.resolve(folder);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> s = Files.list(dir)) {
                for (Path f : s.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                    copyFile(dataFolder, target, folder + "/" + f.getFileName());
                }
            }
        }
    }

    private static void copyFile(Path from, Path to, String rel) throws IOException {
        Path source = resolveInside(from, rel);
        if (!Files.isRegularFile(source)) {
            return;
        }
        Path target = resolveInside(to, rel);
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes a backup set. */
    static void delete(Path dataFolder, String id) {
        deleteTree(dataFolder.resolve(FOLDER).resolve(id));
    }

    /** Keeps only the newest {@code keep} sets, deleting the rest. */
    static void prune(Path dataFolder, int keep) {
        List<BackupInfo> all = list(dataFolder);
        // keep must not be negative. keep 0 deletes every listed set.
        for (int i = keep; i < all.size(); i++) {
            delete(dataFolder, all.get(i).id());
        }
    }

    /** Resolves {@code rel} under {@code root}, rejecting anything that escapes it. */
    static Path resolveInside(Path root, String rel) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        Path p = base.resolve(rel).normalize();
        // The ".." check also rejects harmless names that merely contain two dots, e.g. "a..json".
        // An absolute rel resolves to itself and fails startsWith.
        if (!p.startsWith(base) || rel.contains("..")) {
            throw new IOException("path outside the data folder: " + rel);
        }
        return p;
    }

    private static List<Path> sets(Path dataFolder) {
        Path root = dataFolder.resolve(FOLDER);
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(root)) {
            // toList() runs inside the try, so the directory stream is closed before the list is
            // returned.
            return s.filter(Files::isDirectory).toList();
        } catch (IOException e) {
            // An unreadable backups folder is treated as having no sets.
            return List.of();
        }
    }

    private static Manifest manifest(Path dir) {
        Path file = dir.resolve(MANIFEST);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            Manifest m = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Manifest.class);
            if (m != null && m.files == null) {
                m.files = new ArrayList<>();
            }
            if (m != null && m.renames == null) {
                m.renames = new LinkedHashMap<>();
            }
            if (m != null && m.renamesWithProgress == null) {
                m.renamesWithProgress = new ArrayList<>();
            }
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order deletes children before their parent directories.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException ignored) {
        }
    }

    private static String sanitize(String admin) {
        // Every character outside letters, digits, '_' and '-' becomes '_', e.g. "a b!" → "a_b_".
        // The result is capped at 32 characters.
        String s = admin == null ? "admin" : admin.replaceAll("[^A-Za-z0-9_-]", "_");
        return s.isEmpty() ? "admin" : (s.length() > 32 ? s.substring(0, 32) : s);
    }
}

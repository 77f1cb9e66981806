// Stand-in for the core plug-in's JsonFilePlayerDataStorage (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.function.Predicate;

/** Stores {@code <dataFolder>/<table>/<uuid>.json}; the previous version is kept as {@code .json.bak}. */
public class JsonFilePlayerDataStorage implements PlayerDataStorage {

    private final Path dataFolder;

    public JsonFilePlayerDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path file(String table, UUID playerId, String suffix) {
        return dataFolder.resolve(table).resolve(playerId + suffix);
    }

    @Override
    public void ensureTableExists(String table) {
        try {
            Files.createDirectories(dataFolder.resolve(table));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String loadJson(String table, UUID playerId, Predicate<String> isReadable) {
        for (String suffix : new String[]{".json", ".json.bak"}) {
            String json = read(file(table, playerId, suffix));
            if (json != null && isReadable.test(json)) return json;
        }
        return null;
    }

    @Override
    public String loadJson(String table, UUID playerId) {
        return read(file(table, playerId, ".json"));
    }

    private static String read(Path p) {
        try {
            return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveJson(String table, UUID playerId, String username, String json) {
        Path target = file(table, playerId, ".json");
        Path tmp = file(table, playerId, ".json.tmp");
        try {
            Files.createDirectories(target.getParent());
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            if (Files.exists(target)) {
                Files.copy(target, file(table, playerId, ".json.bak"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(String table, UUID playerId) {
        return Files.exists(file(table, playerId, ".json"));
    }

    @Override
    public String getTypeName() {
        return "json";
    }
}

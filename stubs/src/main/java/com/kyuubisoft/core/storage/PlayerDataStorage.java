// Stand-in for the core plug-in's PlayerDataStorage (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.storage;

import java.util.UUID;
import java.util.function.Predicate;

/** Per-player JSON records in named tables. */
public interface PlayerDataStorage {

    void ensureTableExists(String table);

    /** The stored JSON that passes {@code isReadable}, or null. */
    String loadJson(String table, UUID playerId, Predicate<String> isReadable);

    /** The raw stored text, or null. */
    String loadJson(String table, UUID playerId);

    void saveJson(String table, UUID playerId, String username, String json);

    boolean exists(String table, UUID playerId);

    String getTypeName();
}

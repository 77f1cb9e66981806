/*
 * Implements the admin context by forwarding each request to the running plugin. It supplies the
 * data folder, jar resources, translations, editor rights, reload and rename/commit hooks, player
 * counts and the quest and core-dialog scans. The nested Lookup answers whether items, lootbags,
 * skills and optional mods exist in the loaded server state. Calls into other mods are wrapped in
 * catches for runtime and linkage errors, so a missing or broken dependency reads as absent or
 * empty instead of failing the admin screen.
 */
package com.talmevia.achievements.admin;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.api.AchievementAPI;
import com.talmevia.achievements.config.LootbagConfig;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.i18n.PluginI18n;
import com.talmevia.achievements.integration.MMOSkillTreeIntegration;
import com.talmevia.achievements.service.RewardCollectionService;
import com.talmevia.achievements.service.players.AchAdminAccess;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.kyuubisoft.core.lootbag.LootbagService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link AchContext} for the live plugin: thin delegation to the plugin's paths and
 * services. The Quests and core dialog scans are best-effort and may contribute nothing
 * depending on the server's state.
 */
final class LiveAchContext implements AchContext {
    /**
     * Uses the same logger name as QuestsRefs, so both classes log to one channel.
     */
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementPlugin plugin;
    /**
     * Built once in the constructor and returned by every lookup() call; it reads plugin services
     * lazily on each query.
     */
    private final ContentLookup lookup;

    LiveAchContext(AchievementPlugin plugin) {
        this.plugin = plugin;
        this.lookup = new Lookup(plugin);
    }

    @Override
    public Path dataFolder() {
        // Read from the plugin's config on each call, not cached.
        return plugin.getAchievementConfig().getDataFolder();
    }

    @Override
    public ClassLoader jarResources() {
        // The plugin class's loader is used so bundled resources in the plugin jar can be found.
        return AchievementPlugin.class.getClassLoader();
    }

    @Override
    public TranslationSource translations() {
        // A new wrapper is made on each call around the current i18n instance; the wrapper copes
        // with a null instance.
        return new I18nSource(PluginI18n.getInstance());
    }

    @Override
    public ContentLookup lookup() {
        return lookup;
    }

    @Override
    public AdminRights rights(PlayerRef editor) {
        // A null editor gets the placeholder name "?" and neither write nor console rights.
        if (editor == null) return new AdminRights("?", false, false);
        return new AdminRights(editor.getUsername(),
                AchAdminAccess.mayWrite(editor), AchAdminAccess.mayConsole(editor));
    }

    @Override
    public void reloadLive() {
        plugin.reloadAll();
    }

    @Override
    public void beforeReload(Map<String, String> renamedOldToNew) {
        PlayerAdminService players = plugin.getPlayerAdminService();
        // An empty rename map is treated like null, so the service is only told to begin renames
        // when there is at least one.
        if (players != null && renamedOldToNew != null && !renamedOldToNew.isEmpty()) {
            players.beginRenames(renamedOldToNew);
        }
    }

    @Override
    public void afterCommit(Map<String, String> renamedOldToNew, List<String> deleted,
                            String adminName) {
        PlayerAdminService players = plugin.getPlayerAdminService();
        // Only a missing service is guarded here; rename and delete collections are passed on as
        // given, even when empty or null.
        if (players != null) {
            players.onContentSaved(renamedOldToNew, deleted, adminName);
        }
    }

    @Override
    public References.PlayerCounts playerCounts(String achievementId) {
        // Any runtime failure, like a missing service, returns null, which callers take as "counts
        // unavailable".
        try {
            PlayerAdminService players = plugin.getPlayerAdminService();
            if (players == null) return null;
            PlayerAdminService.PlayerCounts c = players.playerCounts(achievementId);
            // Fields are copied into References.PlayerCounts so the admin layer does not depend on
            // the service's record type.
            return c == null ? null : new References.PlayerCounts(
                    c.owners(), c.ownersOnline(), c.progressOnline(),
                    c.activeTitleOnline(), c.knownPlayers(), c.exact());
        } catch (RuntimeException e) {
            LOGGER.fine("Player counts unavailable: " + e.getMessage());
            return null;
        }
    }

    @Override
    public List<AchContext.DialogUse> coreDialogUses() {
        try {
            // LinkageError is caught as well as runtime errors, because the core dialog classes
            // may not be on the classpath at all.
            return CoreDialogRefs.scan();
        } catch (LinkageError | RuntimeException e) {
            // Core dialogs absent or unreadable: contributes nothing.
            LOGGER.fine("Core dialogs not readable: " + e);
            return List.of();
        }
    }

    @Override
    public List<AchContext.QuestUse> questUses() {
        // No try block is needed, because QuestsRefs.scan catches its own reflection and linkage
        // errors and returns what it gathered.
        return QuestsRefs.scan();
    }

    @Override
    public Collection<PlayerAchievementData> onlinePlayerData() {
        // An immutable copy is returned, so later changes to the service's player map do not show
        // through; with no service the result is empty.
        return plugin.getService() != null ? List.copyOf(plugin.getService().getAllPlayerData())
                : List.of();
    }

    /** Resolves translations from the plugin's live i18n. */
    record I18nSource(PluginI18n i18n) implements TranslationSource {
        @Override
        public List<String> languages() {
            // Without an i18n instance, only "en-US" is reported as a language and every lookup
            // yields null or an empty set.
            return i18n != null ? i18n.languages() : List.of("en-US");
        }

        @Override
        public String exact(String language, String key) {
            return i18n != null ? i18n.getExact(language, key) : null;
        }

        @Override
        public String bundled(String language, String key) {
            return i18n != null ? i18n.getBundled(language, key) : null;
        }

        @Override
        public String custom(String language, String key) {
            return i18n != null ? i18n.getAdminCustom(language, key) : null;
        }

        @Override
        public String packFile(String language, String key) {
            // Returns the name of the pack file that holds the key, not the translated text.
            PluginI18n.PackText p = i18n != null ? i18n.getPack(language, key) : null;
            return p != null ? p.file() : null;
        }

        @Override
        public Set<String> keysWithPrefix(String prefix) {
            return i18n != null ? i18n.keysWithPrefix(prefix) : Set.of();
        }
    }

    /**
     * Resolves item/lootbag ids and mod availability against the loaded server state.
     * When the item assets can't be asked, {@link #itemExists} yields null ("can't decide").
     */
    private static final class Lookup implements ContentLookup {
        private final AchievementPlugin plugin;

        Lookup(AchievementPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public Boolean itemExists(String itemId) {
            // A blank or null id is a definite false; null is returned only when the assets cannot
            // be queried, so callers get three states.
            if (itemId == null || itemId.isBlank()) return false;
            try {
                DefaultAssetMap<String, Item> map = Item.getAssetMap();
                // A null asset map means the item assets are not loaded yet, so the answer is
                // "can't decide".
                if (map == null) return null;
                return map.getAsset(itemId) != null;
            } catch (LinkageError | RuntimeException e) {
                return null;
            }
        }

        @Override
        public boolean lootbagExists(String lootbagId) {
            if (lootbagId == null || lootbagId.isBlank()) return false;
            try {
                // The shared lootbag service is asked first and a hit ends the check; a miss or an
                // error falls through to the plugin's own lootbag config.
                if (LootbagService.exists(lootbagId)) return true;
            } catch (LinkageError | RuntimeException ignored) {
                // Fall through to the own lootbags.
            }
            LootbagConfig own = ownLootbags();
            return own != null && own.getLootbag(lootbagId) != null;
        }

        @Override
        public List<String> lootbagIds() {
            // A TreeSet merges and sorts both sources without duplicates; for example, service ids
            // {b, a} and own ids {a, c} give [a, b, c].
            Set<String> ids = new TreeSet<>();
            try {
                ids.addAll(LootbagService.getAllDefinitions().keySet());
            } catch (LinkageError | RuntimeException ignored) {
                // Lootbags not loaded.
            }
            LootbagConfig own = ownLootbags();
            if (own != null && own.getAllLootbags() != null) {
                ids.addAll(own.getAllLootbags().keySet());
            }
            return new ArrayList<>(ids);
        }

        private LootbagConfig ownLootbags() {
            RewardCollectionService rewards = plugin.getRewardCollectionService();
            return rewards != null ? rewards.getLootbagConfig() : null;
        }

        @Override
        public List<String> skillNames() {
            MMOSkillTreeIntegration mmo = plugin.getMmoIntegration();
            // A missing or unavailable skill integration gives an empty list, not an error.
            if (mmo == null || !mmo.isAvailable()) return List.of();
            try {
                String[] names = mmo.getSkillNames();
                List<String> out = new ArrayList<>();
                if (names != null) {
                    for (String n : names) {
                        // Null names are dropped, and names are upper-cased with Locale.ROOT, so
                        // "mining" becomes "MINING" whatever the server locale.
                        if (n != null) out.add(n.toUpperCase(Locale.ROOT));
                    }
                }
                return out;
            } catch (RuntimeException | LinkageError e) {
                return List.of();
            }
        }

        @Override
        public boolean modAvailable(String mod) {
            try {
                // Null is mapped to "", which like any unknown or differently cased name hits the
                // default and yields false.
                return switch (mod == null ? "" : mod) {
                    case "quests" -> QuestsRefs.available();
                    case "guilds" -> AchievementAPI.triggerSourcePresent("guilds");
                    case "rpg" -> plugin.getRpgLevelingIntegration() != null
                            && plugin.getRpgLevelingIntegration().isAvailable();
                    case "mmo" -> plugin.getMmoIntegration() != null
                            && plugin.getMmoIntegration().isAvailable();
                    case "endless" -> plugin.getEndlessLevelingIntegration() != null
                            && plugin.getEndlessLevelingIntegration().isAvailable();
                    // For these two mods, having the named class on the classpath counts as
                    // installed; no availability method is called.
                    case "leveling" -> classPresent("com.azuredoom.levelingcore.LevelingCoreApi");
                    case "dungeons" -> classPresent("com.kyuubisoft.dungeons.DungeonsPlugin");
                    default -> false;
                };
            } catch (RuntimeException | LinkageError e) {
                LOGGER.log(Level.FINE, "Mod check failed for " + mod, e);
                return false;
            }
        }

        private static boolean classPresent(String name) {
            try {
                // Class.forName also initializes the class, so a failing static initializer
                // surfaces as a LinkageError and counts as absent.
                Class.forName(name);
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
        }
    }
}

/*
 * Turns the plugin's achievement configuration, per-player progress data and server-wide records
 * into immutable view records for an in-game achievement book, and writes title, reward, tracking
 * and HUD-setting changes back into the player data. Achievement definitions are grouped into
 * stage chains by a ChainIndex that is cached and rebuilt only when the config returns a different
 * achievement list or disabled set. Most entry views go through view(), which picks one stage of a
 * chain and derives its state, progress, prerequisites, rarity and rewards. Reward methods hand
 * the payout to the RewardCollectionService, then schedule a save and refresh the player's HUD.
 * Without loaded player data, read methods return empty, zeroed, default or null results.
 */
package com.talmevia.achievements.book;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.hud.AchievementHudService;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.service.RewardCollectionService;
import com.talmevia.achievements.service.ServerRecords;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Achievement-Book Inhalte als reine Server-Sicht — berechnet Fortschritt, Zustand, Punkte,
 * Kategorien, Titel und Belohnungen als Anzeige-Datenstrukturen.
 *
 * <p>Liest aus Config, Player-Data und ServerRecords der Plugin-Services; Belohnungen
 * werden über den bestehenden {@link RewardCollectionService} abgeholt.
 */
public class BookService {

    /**
     * Eingebaute Kategorie-Reihenfolge; Fallback für die konfigurierbare Reihenfolge
     * (siehe {@code orderCategories}).
     */
    public static final List<String> CATEGORY_ORDER =
            List.of("progression", "combat", "exploration", "husbandry", "social", "secret",
                    "mmo_skills", "rpg_leveling");

    /**
     * Built-in tile icons per category; categoryIcon consults this map only after the config has
     * no icon of its own.
     */
    private static final Map<String, String> CATEGORY_ICONS = Map.of(
            "progression", "Tool_Pickaxe_Iron",
            "combat", "Weapon_Sword_Iron",
            "exploration", "Tool_Map",
            "husbandry", "Ingredient_Bolt_Wool",
            "social", "Food_Bread",
            "secret", "Ingredient_Crystal_Purple",
            "mmo_skills", "Tool_Pickaxe_Cobalt",
            "rpg_leveling", "Weapon_Sword_Cobalt");

    /** max. Eintraege in der "Fast geschafft"-Sektion des Ubersichttabs. */
    private static final int ALMOST_DONE_LIMIT = 4;

    /** max. Eintraege in der "Zuletzt freigeschaltet"-Sektion. */
    private static final int RECENT_LIMIT = 6;

    /**
     * Single source for config, services, records and save scheduling; every lookup goes through
     * it on each call, so a reloaded config or replaced service is picked up without rebuilding
     * this object.
     */
    private final AchievementPlugin plugin;

    /** Zwischengespeicherter Kettenindex — gültig solange {@link #chainSource}/{@link #chainDisabled} gleich bleiben. */
    private volatile ChainIndex chainIndex;
    /**
     * Achievement-Liste und Sperrmenge, auf Basis derer {@link #chainIndex} gebaut wurde.
     * Eine neue Objektidentität einer der beiden führt zu einem komplett neuen Index.
     */
    private volatile List<AchievementDefinition> chainSource;
    /**
     * Compared by reference, not by content: a config that mutates the same set in place is not
     * detected, while handing out a new set forces a rebuild.
     */
    private volatile Set<String> chainDisabled;

    /**
     * Keeps only the plugin reference; nothing is loaded or computed until the first query.
     */
    public BookService(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Read fresh on each call instead of cached, so the chain cache and all views follow the
     * current config object.
     */
    private AchievementConfig config() {
        return plugin.getAchievementConfig();
    }

    /**
     * May be null, which is why data() and hintKeyOf guard against it.
     */
    private AchievementService service() {
        return plugin.getService();
    }

    /**
     * Null when the service is absent or holds no data for this player; the public read methods
     * turn that into an empty or zeroed result.
     */
    private PlayerAchievementData data(UUID uuid) {
        AchievementService svc = service();
        return svc != null ? svc.getPlayerData(uuid) : null;
    }

    /**
     * Der aktuelle Kettenindex, bei Bedarf aus der Config gebaut; gesperrte Achievements
     * sind darin nicht enthalten.
     */
    public ChainIndex chains() {
        // The list and set are fetched once up front so the identity check and the rebuild below
        // see the same pair.
        AchievementConfig cfg = config();
        List<AchievementDefinition> all = cfg.getAchievements();
        Set<String> disabled = cfg.getDisabledAchievements();
        // Read the volatile field into a local so the fast path needs no lock and returns a
        // consistent index.
        ChainIndex index = chainIndex;
        if (index == null || all != chainSource || disabled != chainDisabled) {
            synchronized (this) {
                // Re-checked under the lock so two threads noticing the same config change build
                // the index only once.
                if (chainIndex == null || all != chainSource || disabled != chainDisabled) {
                    List<AchievementDefinition> shown = all;
                    // With no disabled entries the config list itself is passed on, saving a copy.
                    if (!disabled.isEmpty()) {
                        // gesperrte Achievements vor dem Bau der Ketten herausfiltern
                        shown = new ArrayList<>();
                        for (AchievementDefinition def : all) {
                            if (!disabled.contains(def.getId())) shown.add(def);
                        }
                    }
                    // The index is published before the source fields; a reader seeing the new
                    // source with the old index still takes the locked path and gets the current
                    // one.
                    chainIndex = ChainIndex.build(shown);
                    chainSource = all;
                    chainDisabled = disabled;
                }
                // Taken inside the lock so the returned index matches the pair just recorded.
                index = chainIndex;
            }
        }
        return index;
    }

    // ===================== Punkte =====================

    /** Punkte für eine Schwierigkeit laut Config. */
    public int points(String difficulty) {
        // All point values come from the config's difficulty table, so changing it changes every
        // displayed point count without touching stored data.
        return config().getPoints(difficulty);
    }

    // ===================== Übersicht =====================

    /** Aktive Kategorien in der Navigationsreihenfolge (konfiguriert oder eingebaut). */
    public List<String> visibleCategories() {
        // Insertion-ordered set: each category appears once, in the order first seen among active
        // achievements, before orderCategories applies the configured or built-in order.
        Set<String> present = new LinkedHashSet<>();
        for (AchievementDefinition def : config().getActiveAchievements()) {
            present.add(def.getCategory());
        }
        return AchievementConfig.orderCategories(present, config().getCategoryOrder(), CATEGORY_ORDER);
    }

    /**
     * Lookup order is config icon, then the built-in map, then the caller's fallback; a null
     * fallback with no match yields null.
     */
    public String categoryIcon(String category, String fallback) {
        String configured = config().getCategoryIcon(category);
        if (configured != null) return configured;
        return CATEGORY_ICONS.getOrDefault(category, fallback);
    }

    /**
     * Overview tab: totals, points, title counts, category tiles and the recent, almost-done,
     * next-title and rarest sections.
     */
    public OverviewView overview(UUID uuid) {
        PlayerAchievementData data = data(uuid);
        if (data == null) {
            // Zero counts, no active title and empty sections when the player's data is not
            // loaded.
            return new OverviewView(0, 0, 0, 0, 0, null,
                    List.of(), List.of(), List.of(), null, null);
        }
        List<AchievementDefinition> active = config().getActiveAchievements();

        // Einmal-Durchgang: Freischaltungen und Titel zählen.
        int unlocked = 0;
        // A title granted by several achievements is counted once; insertion order is kept but
        // only the size is used.
        Set<String> titles = new LinkedHashSet<>();
        Set<String> titlesUnlocked = new HashSet<>();
        for (AchievementDefinition def : active) {
            // Counts unlocked active achievements individually, so each stage of a chain counts
            // toward the total.
            boolean has = data.hasUnlocked(def.getId());
            if (has) unlocked++;
            String titleId = titleIdOf(def);
            if (titleId != null) {
                titles.add(titleId);
                if (has) titlesUnlocked.add(titleId);
            }
        }

        List<CategoryView> categories = new ArrayList<>();
        // One tile per visible category, in navigation order.
        for (String cat : visibleCategories()) {
            categories.add(categoryView(cat, active, data));
        }

        // Eine View pro Kette, einmal gebaut (aktuelle Stufe = erste offene) —
        // die Sektionen unten sind reine Ableitungen daraus.
        List<EntryView> current = new ArrayList<>();
        for (String key : visibleChainKeys()) {
            // Stage index -1 selects the first unfinished stage, so each chain contributes exactly
            // one entry at its current stage.
            current.add(view(data, chains().stages(key), -1));
        }
        // Only open entries with partial progress qualify; highest ratio first, ties broken by
        // fewer steps left. Example: 8/10 (0.8) comes before 3/4 (0.75); at 0.5, 2/4 (2 left)
        // comes before 5/10 (5 left).
        List<EntryView> almost = current.stream()
                .filter(v -> v.state() == EntryState.OPEN && v.need() > 0 && v.have() > 0 && v.have() < v.need())
                .sorted(Comparator.comparingDouble((EntryView v) -> -ratio(v))
                        .thenComparingLong(v -> v.need() - v.have()))
                .limit(ALMOST_DONE_LIMIT)
                .toList();

        // der offene titeltragende Eintrag mit dem höchsten Fortschritt
        EntryView nextTitle = current.stream()
                .filter(v -> v.state() == EntryState.OPEN && v.titleId() != null && v.need() > 0)
                .max(Comparator.comparingDouble(BookService::ratio)
                        .thenComparingLong(v -> -(v.need() - v.have())))
                .orElse(null);

        // Total counts active achievements, not chains, matching how unlocked was counted above.
        return new OverviewView(unlocked, active.size(),
                data.getAchievementPoints(), titlesUnlocked.size(), titles.size(), activeTitleId(data),
                List.copyOf(categories), almost, recentUnlocks(data, active),
                nextTitle, rarestUnlocked(data, active));
    }

    /**
     * Eine Kategorien-Kachel: Icon aus der Config, sonst aus {@link #CATEGORY_ICONS} und zuletzt
     * das Icon des ersten sichtbaren Eintrags, dazu geschaffte und gesamte Einträge.
     */
    private CategoryView categoryView(String cat, List<AchievementDefinition> active, PlayerAchievementData data) {
        // The fallback icon comes from the first non-hidden achievement of the category in config
        // order, so a hidden entry never reveals its icon on the tile.
        int total = 0, done = 0;
        String fallbackIcon = null;
        for (AchievementDefinition def : active) {
            if (!cat.equals(def.getCategory())) continue;
            total++;
            // The data null check lets the tile be built with done = 0 even without player data.
            if (data != null && data.hasUnlocked(def.getId())) done++;
            if (fallbackIcon == null && !def.isHidden()) fallbackIcon = def.getIconItem();
        }
        return new CategoryView(cat, categoryIcon(cat, fallbackIcon), done, total);
    }

    /**
     * "Zuletzt freigeschaltet": die neuesten Freischaltungen zuerst, bis zu {@link #RECENT_LIMIT},
     * sortiert nach {@link PlayerAchievementData#getUnlockTimestamps()}.
     */
    private List<RecentUnlock> recentUnlocks(PlayerAchievementData data,
                                             List<AchievementDefinition> active) {
        // Achievements without a stored timestamp sort as 0, that is, after every timestamped
        // unlock.
        Map<String, Long> stamps = data.getUnlockTimestamps();
        // Negating the timestamp sorts newest first; for example, stamps 300, 100 and 200 give the
        // order 300, 200, 100.
        return active.stream()
                .filter(d -> data.hasUnlocked(d.getId()))
                .sorted(Comparator.comparingLong(
                        (AchievementDefinition d) -> -stamps.getOrDefault(d.getId(), 0L)))
                .limit(RECENT_LIMIT)
                .map(d -> new RecentUnlock(d.getId(), stamps.getOrDefault(d.getId(), 0L),
                        points(d.getDifficulty()), titleIdOf(d), titleColorOf(d)))
                .toList();
    }

    /**
     * Das freigeschaltete Achievement des Spielers mit der kleinsten serverweiten Unlock-Rate,
     * als {@link EntryView}. {@code null} ohne {@link ServerRecords}, ohne Spieler oder ohne Freischaltung.
     */
    private EntryView rarestUnlocked(PlayerAchievementData data,
                                     List<AchievementDefinition> active) {
        // No records or zero total players means no rarity can be computed, so the section stays
        // empty.
        ServerRecords records = plugin.getServerRecords();
        if (records == null || records.getTotalPlayers() <= 0) return null;
        AchievementDefinition rarest = null;
        // Starts above any possible share so the first unlocked achievement always becomes the
        // candidate.
        int best = Integer.MAX_VALUE;
        for (AchievementDefinition def : active) {
            if (!data.hasUnlocked(def.getId())) continue;
            int share = ServerRecords.permille(records.getUnlockCount(def.getId()), records.getTotalPlayers());
            // Strictly less: on equal shares the achievement earlier in the active list is kept.
            if (share < best) { best = share; rarest = def; }
        }
        if (rarest == null) return null;
        // The entry is shown at the exact rarest stage, not the chain's current stage, by forcing
        // its index.
        List<AchievementDefinition> chain = chains().chainOf(rarest.getId());
        return view(data, chain, indexOf(chain, rarest.getId()));
    }

    // ===================== Einträge =====================

    /** Eintrag-Views einer Kategorie (Kategorien-Seite): eine pro Kette. */
    public List<EntryView> entries(UUID uuid, String categoryId) {
        // Empty list for missing data, a null id or a category that is not active.
        PlayerAchievementData data = data(uuid);
        if (data == null || categoryId == null || !config().isCategoryActive(categoryId)) return List.of();
        List<EntryView> result = new ArrayList<>();
        ChainIndex index = chains();
        for (String key : index.keys()) {
            List<AchievementDefinition> chain = index.stages(key);
            // A chain belongs to the category of its first stage; later stages' categories are not
            // checked.
            if (chain.isEmpty() || !categoryId.equals(chain.get(0).getCategory())) continue;
            // Each chain is shown at its current stage, one entry per chain.
            result.add(view(data, chain, -1));
        }
        return result;
    }

    /** Detail-View einer Kette zur aktuellen Stufe. */
    public EntryView entry(UUID uuid, String key) {
        // Null for missing data or key, an unknown id or an inactive category.
        PlayerAchievementData data = data(uuid);
        if (data == null || key == null) return null;
        List<AchievementDefinition> chain = chains().stages(key);
        // Lets a stage id open the whole chain; the first stage's id is still used as the entry
        // key.
        if (chain.isEmpty()) chain = chains().chainOf(key); // akzeptiert sowohl die Basis- als auch jede Stufen-Id
        if (chain.isEmpty() || !config().isCategoryActive(chain.get(0).getCategory())) return null;
        return view(data, chain, -1);
    }

    /**
     * Keys in index order whose chain is non-empty and whose first stage's category is active;
     * used by the overview so it matches the category pages.
     */
    private List<String> visibleChainKeys() {
        List<String> keys = new ArrayList<>();
        ChainIndex index = chains();
        for (String key : index.keys()) {
            List<AchievementDefinition> chain = index.stages(key);
            if (!chain.isEmpty() && config().isCategoryActive(chain.get(0).getCategory())) keys.add(key);
        }
        return keys;
    }

    /**
     * @param forcedStage fester Stufenindex oder -1 für die aktuelle Stufe
     */
    EntryView view(PlayerAchievementData data, List<AchievementDefinition> chain, int forcedStage) {
        // An out-of-range forced index, such as -1 or the -1 from a failed indexOf, falls back to
        // the current stage. Example: a three-stage chain with the first two unlocked and
        // forcedStage -1 gives idx 2.
        int idx = forcedStage >= 0 && forcedStage < chain.size()
                ? forcedStage : currentStageIndex(chain, data);
        AchievementDefinition def = chain.get(idx);
        // The first stage's id identifies the whole chain, whichever stage is shown.
        String key = chain.get(0).getId();
        boolean unlocked = data.hasUnlocked(def.getId());
        // Rarity, hint key and points are computed before the hidden check because the hidden view
        // still carries them.
        EntryState state = stateOf(def, unlocked);
        RarityView rarity = rarity(def.getId());
        String hintKey = hintKeyOf(def);
        int points = points(def.getDifficulty());

        // Locked hidden entries reveal no icon, stages, progress, prerequisites, rewards or title:
        // only ids, category, difficulty, points, hint key and rarity.
        if (state == EntryState.HIDDEN) {
            return new EntryView(key, def.getId(), def.getCategory(), null, def.getDifficulty(),
                    state, List.of(), 0, 0, 0, 0, List.of(), false, List.of(),
                    points, null, null, hintKey, false, rarity);
        }

        // Every stage is listed, including finished and future ones, so the detail page can draw
        // the whole chain.
        List<StageView> stages = new ArrayList<>();
        for (AchievementDefinition stage : chain) {
            boolean stageDone = data.hasUnlocked(stage.getId());
            // A hidden stage not yet earned is masked: need 0 and no title or color, only its id
            // and difficulty.
            if (stage.isHidden() && !stageDone) {
                stages.add(new StageView(stage.getId(), 0, stage.getDifficulty(), null, null, false));
                continue;
            }
            stages.add(new StageView(stage.getId(), needOf(stage), stage.getDifficulty(),
                    titleIdOf(stage), titleColorOf(stage), stageDone));
        }

        // The previous stage is skipped among prerequisites because the stage list already shows
        // it.
        String predecessor = idx > 0 ? chain.get(idx - 1).getId() : null;
        // Prerequisite-triggered entries always show their prerequisites since those are their
        // progress.
        boolean auto = "auto_on_prerequisites".equals(def.getTrigger().getType());
        List<PrereqView> prereqs = new ArrayList<>();
        // Voraussetzungen nur bei freigeschaltet, show-requires oder auto-Trigger zeigen;
        // der Vorgänger in der Kette wird ausgelassen.
        if (unlocked || def.getShowRequires() || auto) {
            for (String reqId : def.getRequiresList()) {
                if (reqId.equals(predecessor)) continue;
                AchievementDefinition req = config().getAchievement(reqId);
                // A requirement counts as met if unlocked or marked fulfilled on the definition
                // itself.
                boolean met = data.hasUnlocked(reqId) || def.isRequirementMarkedFulfilled(reqId);
                // The hidden flag is set only for a hidden requirement that is still unmet, so the
                // page can mask it.
                prereqs.add(new PrereqView(reqId, met, req != null && req.isHidden() && !met));
            }
        }

        long need = needOf(def);
        // An unlocked entry shows a full bar regardless of stored progress.
        long have = unlocked ? need : haveOf(data, def, need);

        List<RewardView> rewards = new ArrayList<>();
        for (Reward reward : def.getRewards()) {
            // Conversion is shared with the service so the book shows rewards the same way as
            // other screens.
            rewards.add(com.talmevia.achievements.service.AchievementService.toView(reward));
        }

        // The timestamp is 0 for locked entries; the tracking flag is read for the shown stage,
        // not the whole chain.
        return new EntryView(key, def.getId(), def.getCategory(), def.getIconItem(), def.getDifficulty(),
                state, List.copyOf(stages), idx, have, need,
                unlocked ? data.getUnlockTimestamp(def.getId()) : 0L,
                List.copyOf(prereqs), auto, List.copyOf(rewards),
                points, titleIdOf(def), titleColorOf(def), hintKey,
                data.isTracked(def.getId()), rarity);
    }

    /** Erste noch nicht freigeschaltete Stufe, bei komplett geschaffter Kette die letzte. */
    static int currentStageIndex(List<AchievementDefinition> chain, PlayerAchievementData data) {
        // Stops at the first locked stage. Example: stages A (done), B (locked), C (done) gives 1,
        // even though C is unlocked.
        for (int i = 0; i < chain.size(); i++) {
            if (!data.hasUnlocked(chain.get(i).getId())) return i;
        }
        // A fully finished chain shows its last stage; an empty chain would give -1.
        return chain.size() - 1;
    }

    static EntryState stateOf(AchievementDefinition def, boolean unlocked) {
        // Checks are ordered: unlocked beats hidden, hidden beats manual, so an unlocked hidden
        // achievement is shown normally.
        if (unlocked) return EntryState.UNLOCKED;
        if (def.isHidden()) return EntryState.HIDDEN;
        if ("manual".equals(def.getTrigger().getType())) return EntryState.SPECIAL;
        return EntryState.OPEN;
    }

    /**
     * Zielwert, mindestens 1. {@code auto_on_prerequisites}-Einträge zählen Voraussetzungen
     * statt {@code trigger.count}.
     */
    private long needOf(AchievementDefinition def) {
        // Floor of 1 keeps the division in ratio and titleView away from zero. Example: a
        // prerequisite trigger with 3 requirements needs 3; with none it needs 1; a count of 0
        // also becomes 1.
        String type = def.getTrigger().getType();
        if ("auto_on_prerequisites".equals(type)) {
            return Math.max(1, def.getRequiresList().size());
        }
        return Math.max(1, def.getTrigger().getCount());
    }

    /**
     * Aktueller Fortschritt, auf {@code need} begrenzt: erfüllte Voraussetzungen für
     * {@code auto_on_prerequisites}, 0 für {@code manual}, sonst der gespeicherte Fortschritt.
     */
    private long haveOf(PlayerAchievementData data, AchievementDefinition def, long need) {
        String type = def.getTrigger().getType();
        if ("auto_on_prerequisites".equals(type)) {
            // Uses the same met rule as the prerequisite list in view(), so bar and list agree.
            long met = def.getRequiresList().stream()
                    .filter(r -> data.hasUnlocked(r) || def.isRequirementMarkedFulfilled(r))
                    .count();
            return Math.min(need, met);
        }
        if ("manual".equals(type)) {
            return 0; // manuelle Achievements haben keinen messbaren Fortschritt
        }
        // Stored progress is clamped into 0..need. Example: need 10 and progress 15 shows 10;
        // negative progress shows 0.
        return Math.max(0, Math.min(need, data.getProgress(def.getId())));
    }

    /**
     * Hinweis-Schlüssel für versteckte Achievements: {@code achievements.hint.<id>},
     * falls die Locale ihn enthält, sonst {@code null}.
     */
    private String hintKeyOf(AchievementDefinition def) {
        // Visible achievements never get a hint; a hidden one gets its key only if a localization
        // exists, otherwise the page shows no hint.
        if (!def.isHidden()) return null;
        String key = "achievements.hint." + def.getId();
        AchievementService svc = service();
        return svc != null && svc.hasLocalization(key) ? key : null;
    }

    private RarityView rarity(String achievementId) {
        ServerRecords records = plugin.getServerRecords();
        com.talmevia.achievements.config.AchievementConfig.DisplayConfig display = config().getDisplayConfig();
        // When rarity display is off or no records exist, all rarity fields are zero or null.
        if (records == null || !display.showRarity) return new RarityView(0, 0, 0, null, 0);
        int total = records.getTotalPlayers();
        int count = records.getUnlockCount(achievementId);
        String firstName = null;
        long firstAt = 0;
        // The server-first name is shown only when enabled and when both a name and a positive
        // time are recorded.
        if (display.showServerFirst) {
            ServerRecords.FirstUnlock first = records.getFirst(achievementId);
            if (first != null && first.playerName != null && first.at > 0) {
                firstName = first.playerName;
                firstAt = first.at;
            }
        }
        // The share is passed on in per mille as computed by ServerRecords, with raw count and
        // total alongside.
        return new RarityView(ServerRecords.permille(count, total), count, total, firstName, firstAt);
    }

    /**
     * Linear search by id; -1 when absent, which view() treats as "use the current stage".
     */
    private static int indexOf(List<AchievementDefinition> chain, String id) {
        for (int i = 0; i < chain.size(); i++) {
            if (chain.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    /**
     * A non-positive need gives 0.0 instead of a division error, so such entries sort as having no
     * progress.
     */
    private static double ratio(EntryView v) {
        return v.need() <= 0 ? 0.0 : (double) v.have() / v.need();
    }

    // ===================== Titel =====================

    private static String titleIdOf(AchievementDefinition def) {
        // The title id is null when the achievement has no title or the title has no id.
        return def.getTitle() != null ? def.getTitle().getId() : null;
    }

    private static String titleColorOf(AchievementDefinition def) {
        // A color is only returned together with a title id, so a color without an id is never
        // shown.
        return def.getTitle() != null && def.getTitle().getId() != null
                ? def.getTitle().getColor() : null;
    }

    /** Titel-ID des aktiven Titel-Achievements, {@code null} wenn es in der Config nicht mehr existiert. */
    private String activeTitleId(PlayerAchievementData data) {
        // The player data stores the achievement that grants the active title, not the title id
        // itself.
        String achievementId = data.getActiveTitle();
        AchievementDefinition def = achievementId != null ? config().getAchievement(achievementId) : null;
        // If that achievement is no longer in the config, no title counts as active.
        return def != null ? titleIdOf(def) : null;
    }

    /** Alle Titel des Spielers — der aktive zuerst, dann vergebene, dann gesperrte nach Fortschritt. */
    public List<TitleView> titles(UUID uuid) {
        PlayerAchievementData data = data(uuid);
        if (data == null) return List.of();
        // Groups active achievements by title id, keeping config order; every list holds at least
        // one achievement, so titleView always finds a source.
        Map<String, List<AchievementDefinition>> sources = new LinkedHashMap<>();
        for (AchievementDefinition def : config().getActiveAchievements()) {
            String titleId = titleIdOf(def);
            if (titleId != null) sources.computeIfAbsent(titleId, k -> new ArrayList<>()).add(def);
        }
        String active = activeTitleId(data);
        List<TitleView> unlockedViews = new ArrayList<>();
        List<TitleView> lockedViews = new ArrayList<>();
        TitleView activeView = null;
        for (Map.Entry<String, List<AchievementDefinition>> e : sources.entrySet()) {
            TitleView view = titleView(data, e.getKey(), e.getValue(), active);
            // At most one title can be active; it is pulled out and placed first.
            if (view.active()) activeView = view;
            else if (view.unlocked()) unlockedViews.add(view);
            else lockedViews.add(view);
        }
        // Locked titles by descending progress ratio; a zero need, as for hidden titles, sorts as
        // 0.0. The sort is stable, so equal ratios keep config order.
        lockedViews.sort(Comparator.comparingDouble(t -> t.need() <= 0 ? 0.0 : -(double) t.have() / t.need()));
        List<TitleView> result = new ArrayList<>();
        if (activeView != null) result.add(activeView);
        result.addAll(unlockedViews);
        result.addAll(lockedViews);
        return result;
    }

    private TitleView titleView(PlayerAchievementData data, String titleId,
                                List<AchievementDefinition> sources, String activeTitleId) {
        // Quelle ist das erste freigeschaltete Achievement mit diesem Titel,
        // sonst das mit dem höchsten Fortschritt (versteckte zählen am wenigsten).
        AchievementDefinition source = null;
        // The first unlocked achievement in config order supplies the title, even if a later one
        // was unlocked earlier.
        for (AchievementDefinition def : sources) {
            if (data.hasUnlocked(def.getId())) {
                source = def;
                break;
            }
        }
        boolean unlocked = source != null;
        if (source == null) {
            // Starts below every score so some source is always chosen, even if all are hidden.
            double best = -1;
            for (AchievementDefinition def : sources) {
                long need = needOf(def);
                // Hidden sources score -0.5, below any visible ratio of 0 or more, so a visible
                // candidate is preferred. Example: a hidden source and a visible one at 0/5 pick
                // the visible one.
                double r = def.isHidden() ? -0.5 : (double) haveOf(data, def, need) / need;
                if (r > best) {
                    best = r;
                    source = def;
                }
            }
        }
        // Hidden and special flags only apply while the title is locked.
        boolean hidden = !unlocked && source.isHidden();
        boolean special = !unlocked && "manual".equals(source.getTrigger().getType());
        long need = hidden ? 0 : needOf(source);
        // Hidden locked titles show no progress and no color; unlocked ones show a full bar.
        long have = hidden ? 0 : unlocked ? need : haveOf(data, source, need);
        // Active requires both unlocked and a matching id, so a stale active id on a locked title
        // is never marked active.
        return new TitleView(titleId, hidden ? null : titleColorOf(source), source.getId(), unlocked,
                hidden, special, have, need, unlocked && titleId.equals(activeTitleId));
    }

    /**
     * Titel tragen/ablegen. {@code null} oder leer legt ab; ein Titel kann nur getragen werden,
     * wenn eines seiner Achievements freigeschaltet ist.
     */
    public boolean setActiveTitle(Player player, String titleIdOrNull) {
        // Looked up by the Player object here, unlike the UUID-based read methods.
        AchievementService svc = service();
        PlayerAchievementData data = svc != null ? svc.getPlayerData(player) : null;
        if (data == null) return false;
        // Blank or null input clears the title and always succeeds when data is loaded.
        if (titleIdOrNull == null || titleIdOrNull.isBlank()) {
            data.removeTitle();
            refreshTitle(player);
            return true;
        }
        // Only a title the player has earned can be worn; the stored value is the granting
        // achievement's id.
        String achievementId = unlockedSourceOf(data, titleIdOrNull);
        if (achievementId == null) return false;
        data.setActiveTitle(achievementId);
        // The displayed title is refreshed right after the data change so it matches at once.
        refreshTitle(player);
        return true;
    }

    /**
     * Das freigeschaltete Achievement hinter einer Titel-ID; mehrere Achievements können denselben
     * Titel vergeben. {@code null} für nicht vergebene oder unbekannte Titel.
     */
    public String unlockedSourceOf(PlayerAchievementData data, String titleId) {
        // Scans all configured achievements, not only the active ones, and returns the first
        // unlocked match in config order.
        for (AchievementDefinition def : config().getAchievements()) {
            if (titleId.equals(titleIdOf(def)) && data.hasUnlocked(def.getId())) return def.getId();
        }
        return null;
    }

    private void refreshTitle(Player player) {
        // The title display manager may be absent; then only the data changes.
        if (plugin.getTitleDisplayManager() != null) {
            plugin.getTitleDisplayManager().refreshTitle(player);
        }
    }

    // ===================== Belohnungen =====================

    public List<PendingView> pending(UUID uuid) {
        PlayerAchievementData data = data(uuid);
        if (data == null) return List.of();
        // Newest rewards first; the sort is applied to the list returned by the player data.
        List<PendingReward> rewards = data.getPendingRewards();
        rewards.sort(Comparator.comparingLong(PendingReward::getEarnedAt).reversed());
        List<PendingView> result = new ArrayList<>();
        for (PendingReward r : rewards) result.add(pendingView(r));
        return result;
    }

    private static PendingView pendingView(PendingReward r) {
        // The header shows the reward as stored, with the last view field left null.
        RewardView reward = new RewardView(r.getType(), r.getItemId(), r.getAmount(), r.getLootbagId(), null);
        List<RewardView> contents = new ArrayList<>();
        // Contents are listed only once the bag has been opened and rolled.
        if (r.isLootbag() && r.isOpened() && r.getResolvedItems() != null) {
            for (PendingReward.ResolvedLootItem item : r.getResolvedItems()) {
                // Only what is still owed per item is shown. Example: amount 5 with 3 collected
                // shows 2; fully collected items are left out.
                int left = item.getAmount() - item.getCollectedAmount();
                if (left > 0) contents.add(new RewardView("item", item.getItemId(), left, null, null));
            }
        }
        // Beutel zählen abgeholte Inhaltsstücke, normale Belohnungen die bisher abgeholte Menge
        int collected = r.isLootbag() ? r.getLootCollectedTotal() : r.getCollectedSoFar();
        // The uid is carried so collect and openLootbag can find this reward again.
        return new PendingView(r.getUid(), r.getSourceAchievement(), r.getEarnedAt(), reward,
                collected, r.isOpened(), List.copyOf(contents));
    }

    public int pendingCount(UUID uuid) {
        PlayerAchievementData data = data(uuid);
        // Zero when data is not loaded, matching the empty pending list.
        return data != null ? data.getPendingRewardCount() : 0;
    }

    /** Holt eine einzelne wartende Belohnung ab. */
    public CollectResult collect(Player player, String rewardUid) {
        PlayerAchievementData data = service().getPlayerData(player);
        // Every outcome maps to a result with one count set and a message key plus arguments for
        // localization.
        if (data == null) return result(0, 0, 1, 0, "cmd.error.player_data_not_loaded", Map.of());
        PendingReward reward = data.findPendingReward(rewardUid);
        // An unknown uid, for example one already collected from another screen, reports not found
        // with the current bag count.
        if (reward == null) return result(0, 0, 1, lootbagsLeft(data), "achievements.rewards.not_found", Map.of());

        RewardCollectionService.Outcome outcome = rewards().collect(player, data, reward);
        // Save and HUD refresh happen before the message is built, so lootbagsLeft reflects the
        // state after collection.
        afterChange(player, data, outcome);
        return switch (outcome) {
            case DONE -> result(1, 0, 0, lootbagsLeft(data), "achievements.rewards.collected", Map.of("count", "1"));
            case PARTIAL -> result(0, 1, 0, lootbagsLeft(data), "achievements.rewards.partial",
                    Map.of("left", String.valueOf(remainingOf(reward))));
            case NEEDS_OPEN -> result(0, 0, 1, lootbagsLeft(data), "achievements.rewards.open_first", Map.of());
            case UNKNOWN_LOOTBAG -> result(0, 0, 1, lootbagsLeft(data), "achievements.rewards.lootbag_unknown", Map.of());
            case FAILED -> result(0, 0, 1, lootbagsLeft(data),
                    reward.isCommand() ? "achievements.rewards.failed" : "achievements.rewards.inventory_full", Map.of());
        };
    }

    public CollectResult collectAll(Player player) {
        PlayerAchievementData data = service().getPlayerData(player);
        if (data == null) return result(0, 0, 1, 0, "cmd.error.player_data_not_loaded", Map.of());
        int collected = 0;
        int partial = 0;
        int failed = 0;
        // Bags are skipped here and not counted as failures, so a list holding only bags reports
        // nothing to collect.
        for (PendingReward reward : data.getPendingRewards()) {
            // Beutel werden nur einzeln über openLootbag geöffnet
            if (reward.isLootbag()) continue;
            // Every non-bag reward is attempted even after failures, so one full slot does not
            // block later rewards.
            RewardCollectionService.Outcome outcome = rewards().collect(player, data, reward);
            switch (outcome) {
                case DONE -> collected++;
                case PARTIAL -> partial++;
                default -> failed++;
            }
        }
        // One save if anything was handed out at all; the HUD is refreshed either way.
        afterChange(player, data, collected + partial > 0
                ? RewardCollectionService.Outcome.DONE : RewardCollectionService.Outcome.FAILED);
        String key;
        // Example: 2 collected and 1 failed gives collected_some with count 2 and left 1; 0
        // collected, 0 partial and 2 failed gives inventory_full.
        if (collected + partial + failed == 0) key = "achievements.rewards.nothing";
        else if (partial == 0 && failed == 0) key = "achievements.rewards.collected";
        else if (collected + partial == 0) key = "achievements.rewards.inventory_full";
        else key = "achievements.rewards.collected_some";
        return result(collected, partial, failed, lootbagsLeft(data), key,
                Map.of("count", String.valueOf(collected), "left", String.valueOf(partial + failed)));
    }

    /**
     * Öffnet einen Beutel über {@link RewardCollectionService#resolveOnce} (Inhalt wird nur einmal
     * ausgewürfelt), danach ein Abholversuch.
     */
    public CollectResult openLootbag(Player player, String rewardUid) {
        PlayerAchievementData data = service().getPlayerData(player);
        if (data == null) return result(0, 0, 1, 0, "cmd.error.player_data_not_loaded", Map.of());
        PendingReward reward = data.findPendingReward(rewardUid);
        // A uid that points to a normal reward is treated like an unknown uid.
        if (reward == null || !reward.isLootbag()) {
            return result(0, 0, 1, lootbagsLeft(data), "achievements.rewards.not_found", Map.of());
        }
        // Captured before resolving, so the save below happens only the first time the contents
        // are rolled.
        boolean wasOpened = reward.isOpened();
        // Resolving fails for a bag id the service cannot resolve; the reward stays pending.
        if (!rewards().resolveOnce(reward)) {
            return result(0, 0, 1, lootbagsLeft(data), "achievements.rewards.lootbag_unknown", Map.of());
        }
        if (!wasOpened) {
            // The freshly rolled contents are marked dirty and saved right away so reopening later
            // shows the same items.
            data.markDirty();
            plugin.saveSoon(player.getUuid());
        }
        RewardCollectionService.Outcome outcome = rewards().collect(player, data, reward);
        afterChange(player, data, outcome);
        // Built after the collect attempt, so left counts what is still in the bag afterwards.
        // Example: 6 items with 4 collected gives items 6 and left 2.
        Map<String, String> args = Map.of(
                "items", String.valueOf(reward.getLootTotal()),
                "left", String.valueOf(reward.getLootTotal() - reward.getLootCollectedTotal()));
        return switch (outcome) {
            case DONE -> result(1, 0, 0, lootbagsLeft(data), "achievements.rewards.lootbag_opened", args);
            case PARTIAL -> result(0, 1, 0, lootbagsLeft(data), "achievements.rewards.partial", args);
            // Any outcome other than done or partial is reported as a bag that could not be
            // emptied.
            default -> result(0, 0, 1, lootbagsLeft(data), "achievements.rewards.lootbag_full", args);
        };
    }

    /** Verlauf der abgeholten Belohnungen. */
    public List<HistoryView> history(UUID uuid) {
        PlayerAchievementData data = data(uuid);
        if (data == null) return List.of();
        List<HistoryView> result = new ArrayList<>();
        // Entries keep the player data's order; no sorting is applied here.
        for (PlayerAchievementData.RewardHistoryEntry e : data.getRewardHistory()) {
            result.add(new HistoryView(e.getSourceAchievement(),
                    new RewardView(e.getType(), e.getItemId(), e.getAmount(), e.getLootbagId(), null),
                    e.getCollectedAt()));
        }
        return result;
    }

    private RewardCollectionService rewards() {
        return plugin.getRewardCollectionService();
    }

    /** Nach einem Abholversuch: bei Erfolg speichern und das HUD des Spielers aktualisieren. */
    private void afterChange(Player player, PlayerAchievementData data,
                             RewardCollectionService.Outcome outcome) {
        // A partial payout also changed the data, so both outcomes trigger a save.
        if (outcome == RewardCollectionService.Outcome.DONE
                || outcome == RewardCollectionService.Outcome.PARTIAL) {
            plugin.saveSoon(player.getUuid());
        }
        // The HUD is refreshed even on failure so its pending count stays current.
        AchievementHudService.refresh(player.getUuid());
    }

    /** Verbleib normaler Belohnungen bzw. Beutel in Inhaltsstücken. */
    private static int remainingOf(PendingReward reward) {
        // For bags the remainder is counted in content pieces, for normal rewards in amount.
        return reward.isLootbag()
                ? reward.getLootTotal() - reward.getLootCollectedTotal()
                : reward.getRemainingAmount();
    }

    /**
     * Counts pending bags for the result, so the page can tell whether bags are still waiting to
     * be opened.
     */
    private static int lootbagsLeft(PlayerAchievementData data) {
        int n = 0;
        for (PendingReward r : data.getPendingRewards()) if (r.isLootbag()) n++;
        return n;
    }

    private static CollectResult result(int collected, int partial, int failed, int lootbagsLeft, String key,
                                        Map<String, String> args) {
        // The arguments are copied into an immutable map for the result.
        return new CollectResult(collected, partial, failed, lootbagsLeft, key, Map.copyOf(args));
    }

    // ===================== Tracking =====================

    /**
     * Schaltet die Anheftung eines Eintrags um. Bei einem bereits freigeschalteten Achievement
     * wird die aktuelle Stufe seiner Kette verwendet.
     */
    public TrackResult toggleTrack(UUID uuid, String achievementId) {
        PlayerAchievementData data = data(uuid);
        // Missing data, a null id, unknown or disabled achievements are not trackable.
        if (data == null || achievementId == null) return TrackResult.NOT_TRACKABLE;
        AchievementDefinition def = config().getAchievement(achievementId);
        if (def == null || config().isDisabled(def.getId())) return TrackResult.NOT_TRACKABLE;
        // Clicking an earned stage tracks the chain's current stage instead. Example: A unlocked,
        // B open gives B; with the whole chain done the last stage is chosen, which is unlocked
        // and ends as not trackable.
        if (data.hasUnlocked(def.getId())) {
            List<AchievementDefinition> chain = chains().chainOf(def.getId());
            if (!chain.isEmpty()) def = chain.get(currentStageIndex(chain, data));
        }
        // Untracking is checked before the open-state test so any tracked entry can be removed.
        if (data.isTracked(def.getId())) {
            data.untrackAchievement(def.getId());
            AchievementHudService.refresh(uuid);
            return TrackResult.UNTRACKED;
        }
        // Only open entries can be pinned; hidden, manual and unlocked ones cannot.
        if (stateOf(def, data.hasUnlocked(def.getId())) != EntryState.OPEN) return TrackResult.NOT_TRACKABLE;
        int max = data.getAchievementHudSettings().getMaxTracked();
        // veraltete Anheftungen (unbekannt, freigeschaltet, inaktive Kategorie, gesperrt) entfernen
        for (String id : data.getTrackedAchievements()) {
            AchievementDefinition tracked = config().getAchievement(id);
            if (tracked != null && !data.hasUnlocked(id)
                    && config().isCategoryActive(tracked.getCategory())
                    && !config().isDisabled(id)) continue;
            data.untrackAchievement(id);
        }
        // The limit is checked here and again by trackAchievement itself; either refusal reports
        // full.
        if (data.getTrackedAchievements().size() >= max) return TrackResult.FULL;
        if (!data.trackAchievement(def.getId(), max)) return TrackResult.FULL;
        AchievementHudService.refresh(uuid);
        return TrackResult.TRACKED;
    }

    /**
     * Die angehefteten, noch offenen Einträge des Spielers; freigeschaltete, gesperrte und
     * Einträge inaktiver Kategorien werden übersprungen.
     */
    public List<EntryView> tracked(UUID uuid) {
        // Missing data gives an empty list.
        PlayerAchievementData data = data(uuid);
        if (data == null) return List.of();
        List<EntryView> result = new ArrayList<>();
        for (String id : data.getTrackedAchievements()) {
            AchievementDefinition def = config().getAchievement(id);
            // Same staleness rules as the cleanup in toggleTrack, but entries are only skipped
            // here, not removed.
            if (def == null || data.hasUnlocked(id) || !config().isCategoryActive(def.getCategory())
                    || config().isDisabled(id)) continue;
            List<AchievementDefinition> chain = chains().chainOf(id);
            if (chain.isEmpty()) continue;
            // Each pin is shown at its own stage rather than the chain's current stage.
            EntryView view = view(data, chain, indexOf(chain, id));
            // Hidden or manual stages are left out even when pinned.
            if (view.state() != EntryState.OPEN) continue;
            result.add(view);
        }
        return result;
    }

    // ===================== HUD-Einstellungen =====================

    /** HUD-Optionen des Spielers, ohne geladene Daten die Standardwerte. */
    public HudPrefs hudPrefs(UUID uuid) {
        PlayerAchievementData data = data(uuid);
        // A new settings object supplies the defaults when no data is loaded; nothing is stored.
        PlayerAchievementData.AchievementHudSettings s = data != null
                ? data.getAchievementHudSettings()
                : new PlayerAchievementData.AchievementHudSettings();
        return new HudPrefs(s.isHudEnabled(), s.isShowProgress(), s.isAutoTrackNext(),
                s.isHideWhenEmpty(), s.getMaxTracked());
    }

    /** Speichert die HUD-Optionen inklusive des Anheft-Limits. */
    public void saveHudPrefs(UUID uuid, HudPrefs prefs) {
        PlayerAchievementData data = data(uuid);
        // Null data or null prefs leave everything unchanged, with no HUD refresh.
        if (data == null || prefs == null) return;
        // kopieren, ändern und als Ganzes setzen
        PlayerAchievementData.AchievementHudSettings s =
            data.getAchievementHudSettings().copy();
        s.setHudEnabled(prefs.enabled());
        s.setShowProgress(prefs.showProgress());
        s.setAutoTrackNext(prefs.autoTrackNext());
        s.setHideWhenEmpty(prefs.hideWhenEmpty());
        s.setMaxTracked(prefs.maxTracked());
        data.setAchievementHudSettings(s);
        // überschüssige Anheftungen über dem neuen Limit entfernen
        List<String> tracked = new ArrayList<>(data.getTrackedAchievements());
        // Uses the limit as stored after the setter and drops pins past it by position. Example:
        // limit 2 with pins A, B, C, D removes C and D.
        for (int i = s.getMaxTracked(); i < tracked.size(); i++) data.untrackAchievement(tracked.get(i));
        // Refreshed last so the HUD shows the new options and the trimmed pin list together.
        AchievementHudService.refresh(uuid);
    }

}

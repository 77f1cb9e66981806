/*
 * Wires the achievement, title and reward features into the server's plugin lifecycle. setup()
 * builds the config, service, title manager, exporter, records and base trackers, and start()
 * refuses to run if any of them is still null. start() then probes the optional leveling and
 * permission integrations, registers event handlers and an ECS inventory system, creates one
 * single-thread scheduler plus a bounded admin I/O pool, and registers with Core's menus and
 * services. The onlinePlayers and playerHolders maps are filled on connect and emptied on
 * disconnect, and runOnPlayerThread, autosave and nametag refreshes read them. shutdown()
 * unregisters from Core, stops both executors and only then saves and clears player state.
 */
package com.talmevia.achievements;

import com.google.gson.Gson;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.admin.AchDraftRegistry;
import com.talmevia.achievements.api.AchievementAPI;
import com.talmevia.achievements.book.BookService;
import com.talmevia.achievements.citizen.AchievementCitizenListener;
import com.talmevia.achievements.citizen.AchievementDialogConditionProvider;
import com.talmevia.achievements.commands.AchievementAdminCommand;
import com.talmevia.achievements.commands.AchievementCommand;
import com.talmevia.achievements.commands.RewardsCommand;
import com.talmevia.achievements.commands.TitleCommand;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.LootbagConfig;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.display.TitleDisplayManager;
import com.talmevia.achievements.export.StatsExporter;
import com.talmevia.achievements.hud.AchievementHudService;
import com.talmevia.achievements.hud.AchievementTrackerManager;
import com.talmevia.achievements.integration.EndlessLevelingIntegration;
import com.talmevia.achievements.integration.LevelingCoreIntegration;
import com.talmevia.achievements.integration.LuckPermsIntegration;
import com.talmevia.achievements.integration.MMOSkillTreeIntegration;
import com.talmevia.achievements.integration.RPGLevelingIntegration;
import com.talmevia.achievements.interaction.OpenAchievementsInteraction;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.AchievementItemService;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.service.RewardCollectionService;
import com.talmevia.achievements.service.ServerRecords;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.talmevia.achievements.settings.AchievementKsSettings;
import com.talmevia.achievements.shop.AchievementCurrencyProvider;
import com.talmevia.achievements.tracking.AchievementTrackingListener;
import com.talmevia.achievements.tracking.BlockTracker;
import com.talmevia.achievements.tracking.CombatTracker;
import com.talmevia.achievements.tracking.EndlessLevelTracker;
import com.talmevia.achievements.tracking.EquipmentTracker;
import com.talmevia.achievements.tracking.ExplorationTracker;
import com.talmevia.achievements.tracking.ItemCollectTracker;
import com.talmevia.achievements.tracking.LevelingCoreTracker;
import com.talmevia.achievements.tracking.ProgressionTracker;
import com.talmevia.achievements.tracking.RPGLevelTracker;
import com.talmevia.achievements.tracking.SkillLevelTracker;
import com.talmevia.achievements.tracking.SocialTracker;
import com.talmevia.achievements.ui.AchievementAdminPage;
import com.talmevia.achievements.ui.AchievementScreens;
import com.talmevia.achievements.uikit.KsUiKit;
import com.talmevia.achievements.webeditor.AchievementConfigProvider;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.citizen.CitizenService;
import com.kyuubisoft.core.dialog.DialogService;
import com.kyuubisoft.core.lootbag.LootbagAdminService;
import com.kyuubisoft.core.lootbag.LootbagDefinition;
import com.kyuubisoft.core.lootbag.LootbagService;
import com.kyuubisoft.core.registry.ModMenuRegistry;
import com.kyuubisoft.core.shop.ShopService;
import com.kyuubisoft.core.tracking.TrackingService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * AchievementPlugin - Achievement and Title System for Hytale servers.
 * 
 * Features:
 * - Achievement system with categories
 * - Title system with nametag and chat display
 * - Automatic data saving and achievement granting
 */
public class AchievementPlugin extends JavaPlugin {

    /**
     * One logger shared by the plugin and its nested ECS system, and handed to other classes
     * through getPluginLogger so their messages appear under the same name.
     */
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * Assigned in the constructor, so getInstance returns null only before the platform has built
     * the plugin.
     */
    private static AchievementPlugin instance;
    /**
     * Static and volatile so the world-entry handler, which can fire on any world's thread, sees
     * the flip at once. It is set before the permission probes run, so only the first player entry
     * that yields a Player component triggers them.
     */
    private static volatile boolean permissionsInitialized = false; // Ensure LuckPerms is ready before first chat

    /**
     * Kept so shutdown can remove the exact listener instance that start registered; it stays null
     * if registration with the Core menu failed.
     */
    private CoreAPI.LanguageChangeListener coreLanguageListener;

    // Core Components
    private AchievementConfig config;
    /**
     * Built in setup from the loaded config; start treats null here as a failed setup and skips
     * everything else.
     */
    private AchievementService service;
    /**
     * Volatile because reloadAll replaces the whole instance while pages and commands may read it
     * from other threads. A lootbags.json that fails to load on reload leaves the previous
     * instance here.
     */
    private volatile RewardCollectionService rewardCollectionService; // swapped on reload
    /**
     * Receives the permission and RPG leveling integrations in start, after construction, so those
     * features only affect titles once start has run.
     */
    private TitleDisplayManager titleDisplayManager;
    private StatsExporter statsExporter;
    /**
     * Loaded from disk in setup, rebuilt from stored player data on the scheduler in start, saved
     * every 60 seconds and once more on shutdown.
     */
    private ServerRecords serverRecords;
    /**
     * Integration fields stay null until start tries them; a non-null value does not mean the
     * integration is available, since the object is kept even when initialize returns false.
     */
    private LuckPermsIntegration luckPermsIntegration;
    private MMOSkillTreeIntegration mmoIntegration;
    private RPGLevelingIntegration rpgLevelingIntegration;
    private EndlessLevelingIntegration endlessLevelingIntegration;
    private LevelingCoreIntegration levelingCoreIntegration;
    /**
     * Created late in setup; shutdown and the connect handler null-check it because setup may have
     * failed before reaching it.
     */
    private AchievementItemService itemService;
    /**
     * Built by the field initializer, so it exists even when setup throws and getBookService never
     * returns null.
     */
    private final BookService bookService = new BookService(this);

    // Trackers
    private BlockTracker blockTracker;
    /**
     * The base trackers are all built in setup around the same service instance; the inventory
     * system and the chat, exploration and disconnect handlers call into them directly.
     */
    private CombatTracker combatTracker;
    private ProgressionTracker progressionTracker;
    private ExplorationTracker explorationTracker;
    private SocialTracker socialTracker;
    private EquipmentTracker equipmentTracker;
    private ItemCollectTracker itemCollectTracker;
    /**
     * These four trackers are only created in start when their integration reports itself
     * available (and, for SkillLevelTracker, at least one mmo_skills achievement exists), so every
     * use below checks for null first.
     */
    private SkillLevelTracker skillLevelTracker;
    private RPGLevelTracker rpgLevelTracker;
    private EndlessLevelTracker endlessLevelTracker;
    private LevelingCoreTracker levelingCoreTracker;

    // Admin edits of player profiles
    private PlayerAdminService playerAdminService;

    // Scheduler
    private ScheduledExecutorService scheduler;
    // Separate executor for admin file-I/O - runs parallel with autosave.
    // allowCoreThreadTimeOut lets its threads die after 30 seconds idle.
    private ThreadPoolExecutor adminIo;
    /**
     * Core and maximum pool size are both this value, so at most two admin I/O tasks run at once;
     * together with the queue, a third concurrent and 65th waiting task is refused.
     */
    private static final int ADMIN_IO_THREADS = 2;  // hard cap
    /**
     * With AbortPolicy, a submit that finds both threads busy and this queue full throws
     * RejectedExecutionException to the caller instead of blocking or running inline.
     */
    private static final int ADMIN_IO_QUEUE = 64;   // bounded - rejected when full instead of piling up
    /**
     * Handles kept so rescheduleTimers can cancel the previous periodic save or export before
     * arming one with a new interval.
     */
    private ScheduledFuture<?> autoSaveTask;
    private ScheduledFuture<?> exportTask;
    // Intervals last scheduled - reloaded settings reschedule only when these change
    private int scheduledSaveInterval = -1;
    private int scheduledExportInterval = -1;

    // Delay before operations queued for an offline player are applied after join
    private static final int QUEUED_OPS_DELAY_SECONDS = 6;

    // Thread-safe player tracking
    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    /**
     * The Holder captured at connect time for each player; title updates and nametag removal on
     * shutdown read it by UUID, and disconnect removes it together with the onlinePlayers entry.
     */
    private final Map<UUID, Holder<EntityStore>> playerHolders = new ConcurrentHashMap<>();

    // Players already told about pending rewards this session (fires once per join)
    private final Set<UUID> pendingHintShown = ConcurrentHashMap.newKeySet();

    // Mod identifier in Core Admin Menu
    private static final String MOD_ID = "achievements";

    private static final String LOOTBAG_OWNER = MOD_ID;

    /**
     * Storing the instance here, before setup runs, lets static lookups from commands or the
     * public API reach the plugin during setup.
     */
    public AchievementPlugin(JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static AchievementPlugin getInstance() {
        return instance;
    }

    /**
     * Builds every component in dependency order: config first, then the service from it, then the
     * components that take the service. Any exception is caught once at the end and logged,
     * leaving later fields null; start checks for that and stays inactive.
     */
    @Override
    protected void setup() {
        LOGGER.info("Setting up Achievement & Title System...");

        try {
            // KS Lang: localized messages
            KsLang.init(this, "achievements", "Achievements");

            // KS UI Kit: guarded so a failure here can't abort the plugin.
            try {
                // Catches Throwable rather than Exception, so even a linkage error from the UI kit
                // only produces a warning and setup continues.
                KsUiKit.register(LOGGER);
            } catch (Throwable t) {
                LOGGER.warning("KS UI kit: " + t.getMessage());
            }

            // Load configuration
            config = new AchievementConfig(getDataDirectory());
            // Loaded before anything receives the config, and the final setup log reads the
            // achievement count from it.
            config.load();

            // Initialize service
            service = new AchievementService(this, config);

            // Reward collection from lootbags.json
            LootbagConfig lootbagConfig = LootbagConfig.load(config.getDataFolder());
            // The lootbag config is read from the same data folder as the main config; reloadAll
            // rebuilds this service the same way.
            rewardCollectionService = new RewardCollectionService(lootbagConfig);

            // Initialize title manager
            titleDisplayManager = new TitleDisplayManager(this, config, service);

            statsExporter = new StatsExporter(this, config, service);
            serverRecords = new ServerRecords(config.getDataFolder());
            // Loading here gives records a starting state before start queues the full rebuild
            // from stored player data.
            serverRecords.load();

            // Admin services - start before any player can join
            playerAdminService = new PlayerAdminService(this);
            // Initialized in setup so it is ready before any connect event, which calls
            // onPlayerJoin and migrateOnLoad on it.
            playerAdminService.init();

            // Initialize trackers
            blockTracker = new BlockTracker(service);
            combatTracker = new CombatTracker(service);
            progressionTracker = new ProgressionTracker(service);
            explorationTracker = new ExplorationTracker(service);
            socialTracker = new SocialTracker(service);
            equipmentTracker = new EquipmentTracker(service);
            // Only this tracker also receives the config; the others take just the shared service.
            itemCollectTracker = new ItemCollectTracker(service, config);

            // Register commands
            getCommandRegistry().registerCommand(new AchievementCommand(this));
            getCommandRegistry().registerCommand(new TitleCommand(this));
            getCommandRegistry().registerCommand(new AchievementAdminCommand(this));
            // Each command receives the plugin itself and reaches services through its getters at
            // run time, so commands see the swapped RewardCollectionService after a reload.
            getCommandRegistry().registerCommand(new RewardsCommand(this));

            // Register the interaction to open the achievements book
            getCodecRegistry(Interaction.CODEC).register(
                "open_achievements", OpenAchievementsInteraction.class, OpenAchievementsInteraction.CODEC);
            // Debug-only logs throughout are gated by CoreAPI.isDebug, so a normal run logs only
            // setup, start, shutdown and failure lines.
            if (CoreAPI.isDebug()) {
                LOGGER.info("Registered custom interaction: open_achievements");
            }

            // Achievement item service
            itemService = new AchievementItemService(this);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Achievement Item Service initialized (enabled: " + itemService.isEnabled() + ")");
            }

            // Register with Core TrackingService (aggregation layer)
            TrackingService trackingService = TrackingService.getInstance();
            // When Core has no TrackingService the plugin still starts, but block, kill and damage
            // events never reach the block and combat trackers.
            if (trackingService != null) {
                trackingService.addListener(new AchievementTrackingListener(blockTracker, combatTracker, service, progressionTracker));
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Registered AchievementTrackingListener with Core TrackingService");
                }
            } else {
                LOGGER.warning("Core TrackingService not available! Block/Kill/Damage tracking will not work.");
            }

            // Initialize public API for external plugins
            AchievementAPI.init(this);
            if (CoreAPI.isDebug()) {
                LOGGER.info("AchievementAPI initialized for external plugins");
            }

            // Reached only when no step above threw; the count is the number of achievements in
            // the loaded config.
            LOGGER.info("Achievement & Title System setup complete! Loaded " +
                config.getAchievements().size() + " achievements.");

        } catch (Exception e) {
            // After this catch the remaining fields are null, and start's guard turns the whole
            // plugin off instead of throwing on first use.
            LOGGER.severe("Failed to setup Achievement System: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs after setup. It probes optional integrations first, then refreshes categories and
     * registers lootbags, listeners, executors and timers, and finally registers with Core. Each
     * Core or integration step has its own try so one failing step does not stop the others.
     */
    @Override
    protected void start() {
        if (CoreAPI.isDebug()) {
            LOGGER.info("=== START PHASE ENTERED ===");
        }
        LOGGER.info("Starting Achievement & Title System...");

        // setup() may have failed and left fields null - bail out cleanly
        if (config == null || service == null || titleDisplayManager == null
                || socialTracker == null || explorationTracker == null || statsExporter == null) {
            // The guard covers the fields start itself dereferences; without it the chat lambda,
            // the 15-minute session save and rescheduleTimers would throw on null.
            LOGGER.severe("Achievement System setup did not complete - start() skipped, plugin stays inactive.");
            return;
        }

        // Initialize LuckPerms integration for combined prefix display
        try {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Initializing LuckPerms integration...");
            }
            luckPermsIntegration = new LuckPermsIntegration();
            // Only a successful initialize hands the integration to the title manager; the field
            // is kept either way, so getLuckPermsIntegration can return an instance whose
            // initialize returned false.
            if (luckPermsIntegration.initialize()) {
                titleDisplayManager.setLuckPermsIntegration(luckPermsIntegration);
                if (CoreAPI.isDebug()) {
                    LOGGER.info("LuckPerms integration enabled - chat will show combined prefixes");
                }
            } else if (CoreAPI.isDebug()) {
                LOGGER.info("LuckPerms not available");
            }
        } catch (Exception e) {
            LOGGER.warning("LuckPerms integration failed: " + e.getMessage());
        }

        // Initialize MMO Skill Tree integration
        if (CoreAPI.isDebug()) {
            LOGGER.info("Checking for MMO Skill Tree integration...");
        }
        try {
            mmoIntegration = new MMOSkillTreeIntegration();
            boolean mmoAvailable = mmoIntegration.initialize();

            // Only enable tracking if skill achievements are configured
            if (mmoAvailable) {
                // Counts achievements whose category is exactly "mmo_skills". With 3 such
                // achievements the tracker is built and later polled every 30 seconds; with 0 a
                // warning is logged, the tracker stays null and no poll is scheduled.
                int mmoAchievementCount = (int) config.getAchievements().stream()
                    .filter(a -> "mmo_skills".equals(a.getCategory()))
                    .count();

                if (mmoAchievementCount > 0) {
                    skillLevelTracker = new SkillLevelTracker(service, mmoIntegration, this);
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("MMO Skill Tree integration enabled - " + mmoAchievementCount
                                + " achievements tracked, " + mmoIntegration.getSkillNames().length + " skills detected");
                    }
                } else {
                    LOGGER.warning("MMO Skill Tree found but no mmo_achievements.json loaded - tracking disabled");
                }
            } else if (CoreAPI.isDebug()) {
                LOGGER.info("MMO Skill Tree not installed - skill achievements are hidden");
            }
        } catch (Exception e) {
            LOGGER.warning("MMO Skill Tree integration failed: " + e.getMessage());
        }

        // Initialize RPGLeveling integration for nametag level display
        if (CoreAPI.isDebug()) {
            LOGGER.info("Checking for RPGLeveling integration...");
        }
        try {
            rpgLevelingIntegration = new RPGLevelingIntegration();
            boolean rpgAvailable = rpgLevelingIntegration.initialize();

            // Always pass to TitleDisplayManager, even if not yet available
            titleDisplayManager.setRpgLevelingIntegration(rpgLevelingIntegration);

            if (rpgAvailable) {
                // RPGLevelTracker is only built here; if the integration becomes available after
                // start, this tracker stays null, though the category is still reactivated on
                // player ready.
                rpgLevelTracker = new RPGLevelTracker(service, rpgLevelingIntegration, this);
                rpgLevelTracker.registerListeners();

                if (CoreAPI.isDebug()) {
                    LOGGER.info("RPGLeveling integration enabled - level/XP achievements available (event-based)");
                }
            } else if (CoreAPI.isDebug()) {
                LOGGER.info("RPGLeveling not detected at startup - will check again when players join (lazy init)");
            }
        } catch (Exception e) {
            LOGGER.warning("RPGLeveling integration failed: " + e.getMessage());
        }

        // Initialize EndlessLeveling integration
        if (CoreAPI.isDebug()) {
            LOGGER.info("Checking for EndlessLeveling integration...");
        }
        try {
            endlessLevelingIntegration = new EndlessLevelingIntegration();
            boolean endlessAvailable = endlessLevelingIntegration.initialize();

            // Unlike the RPG and LevelingCore trackers, this one registers no listeners; start
            // schedules pollAllPlayers for it every 10 seconds.
            if (endlessAvailable) {
                // Polling-based tracker
                endlessLevelTracker = new EndlessLevelTracker(service, endlessLevelingIntegration, this);

                if (CoreAPI.isDebug()) {
                    LOGGER.info("EndlessLeveling integration enabled - polling-based tracking active");
                }
            } else if (CoreAPI.isDebug()) {
                LOGGER.info("EndlessLeveling not detected");
            }
        } catch (Exception e) {
            LOGGER.warning("EndlessLeveling integration failed: " + e.getMessage());
        }

        // Initialize LevelingCore integration (event-based like RPGLeveling)
        if (CoreAPI.isDebug()) {
            LOGGER.info("Checking for LevelingCore integration...");
        }
        try {
            levelingCoreIntegration = new LevelingCoreIntegration();
            boolean lcAvailable = levelingCoreIntegration.initialize();

            // Built like the RPG tracker: registerListeners is called once here and no poll is
            // scheduled.
            if (lcAvailable) {
                levelingCoreTracker = new LevelingCoreTracker(service, levelingCoreIntegration, this);
                levelingCoreTracker.registerListeners();

                if (CoreAPI.isDebug()) {
                    LOGGER.info("LevelingCore integration enabled - level/XP achievements available (event-based)");
                }
            } else if (CoreAPI.isDebug()) {
                LOGGER.info("LevelingCore not detected");
            }
        } catch (Exception e) {
            LOGGER.warning("LevelingCore integration failed: " + e.getMessage());
        }

        // Mark categories of missing integrations as inactive
        refreshActiveCategories();

        // Register the configured reward-collection lootbags with Core's loot system
        registerLootbagsWithCore();

        // Re-render the HUD when the player's language changes
        KsLang.addChangeListener((playerId, lang) -> AchievementHudService.refresh(playerId));

        // Register event listeners
        getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);
        // Connect and disconnect use plain registration, while ready, world entry and chat below
        // use the global variants.
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, this::onPlayerReady);

        // Check permissions once as soon as the first player enters a world, so the
        // first chat message already shows the correct prefix
        getEventRegistry().registerGlobal(
            AddPlayerToWorldEvent.class,
            (event) -> {
                // Cheap check so every later world entry does nothing after the first successful
                // probe.
                if (!permissionsInitialized) {
                    try {
                        Player p = event.getHolder().getComponent(Player.getComponentType());
                        if (p != null) {
                            permissionsInitialized = true;
                            // Queries the three user nodes once with a default of true and
                            // discards the answers; the per-node try keeps one failing check from
                            // skipping the rest.
                            for (String node : new String[]{"ks.achievements.user.use", "ks.achievements.user.titles", "ks.achievements.user.rewards"}) {
                                try { p.getPlayerRef().hasPermission(node, true); } catch (Exception ignored) {}
                            }
                        }
                    } catch (Exception ignored) {}
                }
            });

        // Register chat event for prefix display and tracking (async - non-blocking)
        getEventRegistry().registerAsyncGlobal(PlayerChatEvent.class, (future) -> {
            // thenApply runs title formatting before social tracking on the event, on whichever
            // thread completes the future; returning the event passes it on to later stages of the
            // chain.
            return future.thenApply(event -> {
                titleDisplayManager.onPlayerChat(event);
                socialTracker.onPlayerChat(event);
                return event;
            });
        });
        if (CoreAPI.isDebug()) {
            LOGGER.info("Chat tracking registered (async global) with title display");
        }

        // Craft tracking is not registered here; it arrives through Core's TrackingService.
        if (CoreAPI.isDebug()) {
            LOGGER.info("Craft tracking: via Core TrackingService (CraftRecipeTrackerSystem)");
        }

        // Register EquipmentTracker via ECS system
        getEntityStoreRegistry().registerSystem(new InventoryCheckSystem());
        if (CoreAPI.isDebug()) {
            LOGGER.info("Equipment tracking registered (ECS InventoryChangeEvent)");
        }

        // Register exploration listener
        explorationTracker.registerEvents(getEventRegistry());

        // Start scheduler
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            // Daemon, so the thread never holds the JVM open. With a single thread, every
            // scheduled job here (polls, saves, exports, join tasks, saveSoon) runs one at a time,
            // and a slow job delays all the others.
            Thread t = new Thread(r, "Achievements-Scheduler");
            t.setDaemon(true);
            return t;
        });
        // Built with the constants above and AbortPolicy; getAdminIo exposes it only while it is
        // not shut down.
        adminIo = new ThreadPoolExecutor(
            ADMIN_IO_THREADS, ADMIN_IO_THREADS, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(ADMIN_IO_QUEUE),
            r -> { Thread t = new Thread(r, "Achievements-AdminIO"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());
        // Lets even the two core threads exit after 30 seconds without work; a new task then
        // starts a fresh thread.
        adminIo.allowCoreThreadTimeOut(true); // idle > 30s -> threads die

        // Auto-save session time for all online players every 15 minutes
        scheduler.scheduleAtFixedRate(() -> {
            // First run happens 15 minutes after start; it saves sessions for the UUIDs in
            // onlinePlayers at that moment.
            socialTracker.saveAllSessions(onlinePlayers.keySet());
        }, 15, 15, TimeUnit.MINUTES);

        // Schedule MMO skill level tracking (if available)
        if (skillLevelTracker != null) {
            // Only scheduled when SkillLevelTracker exists, which needs both the integration and
            // at least one mmo_skills achievement.
            scheduler.scheduleAtFixedRate(() -> {
                skillLevelTracker.checkAllPlayers();
            }, 30, 30, TimeUnit.SECONDS);
            if (CoreAPI.isDebug()) {
                LOGGER.info("MMO Skill Level tracking scheduled (every 30s)");
            }
        }

        // Schedule EndlessLeveling polling (every 10 seconds)
        if (endlessLevelTracker != null) {
            // Polls every 10 seconds, with the first poll 10 seconds after start.
            scheduler.scheduleAtFixedRate(() -> endlessLevelTracker.pollAllPlayers(), 10, 10, TimeUnit.SECONDS);
            if (CoreAPI.isDebug()) {
                LOGGER.info("EndlessLeveling tracking scheduled (every 10s, polling)");
            }
        }

        // Timed saves/exports follow the config
        rescheduleTimers();

        // Rebuild records from stored player data, then save them periodically
        scheduler.execute(this::rebuildServerRecords);
        scheduler.scheduleAtFixedRate(() -> {
            // A failed records save is logged at fine level only and the periodic task keeps
            // running, because the exception never leaves the lambda.
            try { serverRecords.save(); } catch (Exception e) {
                LOGGER.fine("Records save failed: " + e.getMessage());
            }
        }, 60, 60, TimeUnit.SECONDS);

        // Register with Core Admin Menu (mod card on dashboard)
        try {
            // The dashboard card opens the same admin page as openAdmin, passing through the
            // player, reference and store the menu provides.
            ModMenuRegistry.register(new ModMenuRegistry.ModMenuEntry(
                MOD_ID,
                "Achievement Admin",
                "Achievements, Lootbags & Prefixes",
                String.valueOf(getManifest().getVersion()),
                "hytale:trophy_icon",
                (player, playerRef, ref, store) -> openAdmin(player, playerRef, ref, store)
            ));
            // Re-render the HUD when the player changes the language in the Core menu
            coreLanguageListener = (pRef, pId) ->
                AchievementHudService.refresh(pId);
            // Stored in a field so shutdown can remove it; the lambda only re-renders the HUD for
            // the player whose language changed.
            CoreAPI.addLanguageChangeListener(coreLanguageListener);
            // Mod language change: update config and reload translations
            ModMenuRegistry.addLanguageChangeListener(MOD_ID, newLang -> {
                // The config language is updated first, then translations are reloaded for the
                // same value, so a later reloadAll reads the new language from config.
                config.setLanguage(newLang);
                service.reloadI18n(newLang);
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Achievement language changed to: " + newLang);
                }
            });

            // Web editor for achievements + lootbags
            ModMenuRegistry.addConfigProvider(new AchievementConfigProvider(this));

            // Reload handler; reports when changed lootbags only apply after a restart
            ModMenuRegistry.addReloadHandler(MOD_ID, "Achievements", () -> {
                // reloadAll runs registerLootbagsWithCore, which replaces lootbagReload; reading
                // it afterwards reports this reload's result. With 12 achievements and a pending
                // bag change the text is "12 Achievements loaded - changed lootbags apply after a
                // restart".
                reloadAll();
                LootbagReload bags = lootbagReload;
                return config.getAchievements().size() + " Achievements loaded"
                        + (bags.needsRestart() ? " - changed lootbags apply after a restart" : "");
            });
            if (CoreAPI.isDebug()) {
                LOGGER.info("Registered with Core Admin Menu");
            }
        } catch (Exception e) {
            LOGGER.warning("Could not register with Core Admin Menu: " + e.getMessage());
        }

        // Achievement settings in Core's admin menu; guarded so a missing Core feature never disables the mod.
        try {
            // Catches LinkageError as well as runtime exceptions, so a Core build without the
            // settings feature only produces a warning.
            AchievementKsSettings.register(this);
        } catch (LinkageError | RuntimeException e) {
            LOGGER.warning("Could not register the achievement settings with Core: " + e);
        }

        // Register with Core Citizen Manager
        try {
            // Each Core singleton may be null; a null service is skipped silently and the next
            // registration still runs.
            CitizenService citizenService = CitizenService.getInstance();
            if (citizenService != null) {
                citizenService.addListener(new AchievementCitizenListener(this));
                if (CoreAPI.isDebug()) {
                    LOGGER.info("AchievementCitizenListener registered with CitizenService");
                }
            }
            // Register with Core Dialog Builder for dialog conditions
            DialogService dialogService = DialogService.getInstance();
            // Dialog conditions share the try with the citizen listener, so an exception from the
            // citizen registration also skips this one.
            if (dialogService != null) {
                dialogService.addConditionProvider(new AchievementDialogConditionProvider(this));
                if (CoreAPI.isDebug()) {
                    LOGGER.info("AchievementDialogConditionProvider registered with DialogService");
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Could not register with Core Citizen/Dialog services: " + e.getMessage());
        }

        // Register custom currency with Core Shop
        try {
            // Registers the plugin as a currency with the Core shop when the shop service exists.
            ShopService shopService = ShopService.getInstance();
            if (shopService != null) {
                shopService.registerCurrency(new AchievementCurrencyProvider(this));
                if (CoreAPI.isDebug()) {
                    LOGGER.info("AchievementCurrencyProvider registered with ShopService");
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Could not register AchievementCurrencyProvider: " + e.getMessage());
        }

        // NPC showcase pages: admin overview and achievement book. Guarded for Cores without the opener API.
        try {
            // Both openers go in one try, so a Core without the opener API skips both; the catch
            // names NoClassDefFoundError because Exception does not cover errors.
            CoreAPI.registerNpcPageOpener("showcase_achievements",
                (player, playerRef, ref, store) -> openAdmin(player, playerRef, ref, store));
            CoreAPI.registerNpcPageOpener("showcase_achievementgallery",
                (player, playerRef, ref, store) -> AchievementScreens.openBook(player, playerRef, ref, store, "overview"));
        } catch (NoClassDefFoundError | Exception e) {
            LOGGER.info("NpcPageOpener not available - showcase NPC pages will not be registered");
        }

        // Showcase "Reset progress": wipe this player's achievement data. Guarded for older Cores.
        try {
            // The hook is registered regardless of mode; the showcase check runs each time the
            // hook fires.
            CoreAPI.registerShowcaseResetHook("Achievements", (player, playerRef) -> {
                // Only reset while in showcase mode
                if (CoreAPI.isShowcaseMode()) {
                    // Wipes data for the UUID and name of the player given to the hook.
                    service.resetPlayerData(playerRef.getUuid(), playerRef.getUsername());
                }
            });
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            LOGGER.fine("This Core has no showcase reset hooks");
        }

        LOGGER.info("Achievement & Title System started!");
    }

    /**
     * Order matters: Core listeners are removed first, then both executors stop so no autosave,
     * export or poll runs during the final save, then data is saved and displays reset, and the
     * maps are emptied last.
     */
    @Override
    protected void shutdown() {
        LOGGER.info("Shutting down Achievement & Title System...");

        try {
            // Drop the Core listener first so it can't call into torn-down service state
            if (coreLanguageListener != null) {
                // Removed before the services below are torn down, so a language change during
                // shutdown cannot re-render the HUD.
                CoreAPI.removeLanguageChangeListener(coreLanguageListener);
            }
            coreLanguageListener = null;
            ModMenuRegistry.unregisterAll(MOD_ID);
            AchievementKsSettings.unregister();
        } catch (LinkageError | RuntimeException e) {
            LOGGER.fine("Core unregistration failed: " + e);
        }
        // Clears the admin draft registry's context even when the Core unregistration above
        // failed.
        AchDraftRegistry.setContext(null);

        if (adminIo != null) {
            // shutdownNow interrupts running admin I/O and drops queued tasks; nulling the field
            // makes getAdminIo return null from here on.
            adminIo.shutdownNow();
            adminIo = null;
        }

        if (scheduler != null) {
            // Lets running scheduled jobs finish for up to 5 seconds, then forces a stop; periodic
            // tasks are not run again once shutdown begins.
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }

        // Save all player data
        if (service != null) {
            // One timestamp for every player; each one's playtime is checkpointed and saved
            // whether or not the data is dirty.
            long now = System.currentTimeMillis();
            for (UUID playerId : onlinePlayers.keySet()) {
                try {
                    PlayerAchievementData data = service.getPlayerData(playerId);
                    if (data != null) {
                        data.getStats().checkpointPlaytime(now);
                        service.savePlayerData(playerId, data);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to save data for " + playerId + ": " + e.getMessage());
                }
            }
        }

        // Records + final export
        if (serverRecords != null) {
            // Records, admin state and the export are written after player data, so they reflect
            // the final saved state.
            serverRecords.save();
        }
        if (playerAdminService != null) {
            playerAdminService.flush();
        }
        // Exports one last time only if export is enabled in config, independent of whether the
        // periodic task was armed.
        if (statsExporter != null && config != null && config.getExportConfig().enabled) {
            statsExporter.exportStats();
        }

        AchievementHudService.shutdown();

        if (itemService != null) {
            itemService.shutdown();
        }

        // Clear nametags from online players
        for (Map.Entry<UUID, Player> entry : onlinePlayers.entrySet()) {
            try {
                Player player = entry.getValue();
                Holder<EntityStore> holder = playerHolders.get(entry.getKey());
                if (player != null && titleDisplayManager != null) {
                    titleDisplayManager.removeTitle(player, holder);
                }
            } catch (Exception e) {
                LOGGER.fine("Failed to reset nameplate for " + entry.getKey() + ": " + e.getMessage());
            }
        }

        // Cleared last because the save and nametag loops above iterate these maps.
        onlinePlayers.clear();
        playerHolders.clear();
        pendingHintShown.clear();
        LOGGER.info("Achievement & Title System shutdown complete!");
    }

    /**
     * Registers the player in the maps, loads or creates their data, notes them in records and
     * admin service, starts the session clock, then schedules delayed work on the scheduler:
     * player setup at 5 s, queued admin operations at 6 s and nametag refreshes at 8 s and 20 s.
     */
    private void onPlayerConnect(PlayerConnectEvent event) {
        try {
            PlayerRef playerRef = event.getPlayerRef();
            UUID playerId = playerRef.getUuid();

            // Get holder for component access
            Holder<EntityStore> holder = event.getHolder();

            // Get Player component from holder
            Player player = holder.getComponent(Player.getComponentType());
            // Without a Player component nothing is stored, so the ready, delayed and inventory
            // paths all skip this player.
            if (player == null) {
                LOGGER.warning("PlayerConnectEvent without Player component for " + playerRef.getUsername());
                return;
            }

            // Stored before loading data so that runOnPlayerThread and saveSoon, used by the steps
            // below, can already find the player.
            onlinePlayers.put(playerId, player);
            playerHolders.put(playerId, holder);

            // Load or create player data
            PlayerAchievementData data = service.loadOrCreatePlayerData(playerId, playerRef.getUsername());

            if (serverRecords != null) {
                serverRecords.onPlayerSeen(playerId);
            }
            // migrateOnLoad reporting a change schedules saveSoon, which writes only if the data
            // is still dirty when the scheduler reaches it.
            if (playerAdminService != null) {
                playerAdminService.onPlayerJoin(playerId, playerRef.getUsername());
                // Save soon if loading migrated the data
                if (playerAdminService.migrateOnLoad(data)) {
                    saveSoon(playerId);
                }
            }

            // Start session timer
            data.getStats().sessionStartTime = System.currentTimeMillis();

            // Delayed setup tasks (5 seconds after connect)
            scheduler.schedule(() -> {
                // Runs on the scheduler after 5 seconds, then moves to the world thread through
                // runOnPlayerThread; if the player left or was removed meanwhile no onMissing is
                // given, so nothing runs.
                runOnPlayerThread(playerId, p -> {
                    // Check for weekend login achievement
                    DayOfWeek dayOfWeek = LocalDate.now().getDayOfWeek();
                    // LocalDate.now uses the JVM's default time zone, so "weekend" follows the
                    // server clock, not the player's.
                    if (dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY) {
                        service.processTrigger(p, "weekend_login", null, 1);
                    }

                    // Initialize MMO skill level tracking for this player
                    if (skillLevelTracker != null) {
                        skillLevelTracker.initPlayer(p);
                    }

                    // Initialize RPG level tracking
                    if (rpgLevelTracker != null) {
                        rpgLevelTracker.initPlayer(p);
                    }

                    // Initialize EndlessLeveling tracking
                    if (endlessLevelTracker != null) {
                        endlessLevelTracker.initPlayer(p);
                    }

                    // Initialize LevelingCore tracking
                    if (levelingCoreTracker != null) {
                        levelingCoreTracker.initPlayer(p);
                    }
                });
            }, 5, TimeUnit.SECONDS);

            // Apply operations queued while the player was offline, shortly after join
            if (playerAdminService != null && playerAdminService.hasQueued(playerId)) {
                // Six seconds puts this after the 5-second setup task on the single scheduler
                // thread; onPlayerReady also applies queued operations, and both paths check
                // hasQueued first.
                scheduler.schedule(() -> {
                    runOnPlayerThread(playerId, playerAdminService::applyQueued);
                }, QUEUED_OPS_DELAY_SECONDS, TimeUnit.SECONDS);
            }

            if (itemService != null) {
                itemService.onPlayerJoin(player, playerId);
            }

            // Refresh the nametag with the RPG level after 8s and 20s
            if (config.getDisplayConfig().showRpgLevel && rpgLevelingIntegration != null) {
                // Runs on the scheduler thread rather than the world thread; reading onlinePlayers
                // at run time skips players who disconnected in the meantime.
                scheduler.schedule(() -> {
                    try {
                        Player p = onlinePlayers.get(playerId);
                        if (p != null) {
                            refreshNametagWithLevel(playerId, p, playerRef);
                        }
                    } catch (Exception e) {
                        LOGGER.fine("Delayed nametag refresh (8s) failed: " + e.getMessage());
                    }
                }, 8, TimeUnit.SECONDS);
                // The second refresh uses the same lookup, catching a level that arrived after the
                // 8-second attempt.
                scheduler.schedule(() -> {
                    try {
                        Player p = onlinePlayers.get(playerId);
                        if (p != null) {
                            refreshNametagWithLevel(playerId, p, playerRef);
                        }
                    } catch (Exception e) {
                        LOGGER.fine("Delayed nametag refresh (20s) failed: " + e.getMessage());
                    }
                }, 20, TimeUnit.SECONDS);
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Player connected: " + playerRef.getUsername() +
                    " (" + data.getUnlockedCount() + " achievements)");
            }

        } catch (Exception e) {
            // Any failure stops the remaining steps, so a player whose data load threw stays in
            // onlinePlayers without a session start or delayed tasks.
            LOGGER.severe("Failed to initialize player: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the player's world thread once the player is ready: updates the title, HUD,
     * pending-reward hint and queued admin operations.
     */
    private void onPlayerReady(PlayerReadyEvent event) {
        try {
            Player player = event.getPlayer();
            Ref<EntityStore> entityRef = event.getPlayerRef();
            // A missing player, a missing or stale entity reference ends handling before any world
            // work is queued.
            if (player == null || entityRef == null || !entityRef.isValid()) {
                return;
            }
            UUID playerId = player.getUuid();
            // Only players the connect handler registered are handled; a ready event for an
            // unregistered player is ignored.
            if (!onlinePlayers.containsKey(playerId)) {
                return;
            }
            Store<EntityStore> store = entityRef.getStore();
            World world = store.getExternalData().getWorld();
            // The task re-checks the reference because it may run later on the world thread, after
            // the entity was removed.
            Runnable task = () -> {
                try {
                    if (!entityRef.isValid()) {
                        return;
                    }
                    PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
                    if (playerRef == null) {
                        return;
                    }
                    PlayerAchievementData data = service.getPlayerData(playerId);
                    if (data == null) {
                        return;
                    }
                    // Integrations may have become available after startup
                    refreshActiveCategories();
                    titleDisplayManager.updatePlayerTitle(player, playerHolders.get(playerId), data);

                    AchievementHudService.onPlayerReady(player, playerRef, entityRef, store);

                    // Hint about pending rewards, once per session
                    int pending = data.getPendingRewardCount();
                    // Set.add returns false when the UUID is already present, so the hint goes out
                    // once per session. With the hint enabled and 3 pending rewards, the first
                    // ready sends it and a later ready in the same session does not; disconnect
                    // removes the UUID.
                    if (config.getNotificationConfig().pendingRewardHint
                            && pending > 0 && pendingHintShown.add(playerId)) {
                        service.sendPendingRewardHint(player, pending);
                    }
                    if (playerAdminService != null && playerAdminService.hasQueued(playerId)) {
                        playerAdminService.applyQueued(player);
                    }
                    // Run last, after title, HUD and queued admin operations, so achievements are
                    // checked against data that includes those operations.
                    service.checkAllAchievements(player);
                } catch (Exception e) {
                    LOGGER.fine("PlayerReady handling failed: " + e.getMessage());
                }
            };
            // The task is built before this check but never runs when the store has no world.
            if (world == null) {
                return;
            }
            // Runs inline when already on the owning world thread; otherwise the task is queued on
            // that world.
            if (world.isInThread()) {
                task.run();
            } else {
                world.execute(task);
            }
        } catch (Exception e) {
            LOGGER.fine("PlayerReady handling failed: " + e.getMessage());
        }
    }

    /**
     * The cached level is only read for the debug log here; the nametag itself is rebuilt by
     * updatePlayerTitle from current data and holder, and nothing happens when the data is no
     * longer loaded.
     */
    private void refreshNametagWithLevel(UUID playerId, Player player, PlayerRef playerRef) {
        if (rpgLevelingIntegration != null && rpgLevelingIntegration.isAvailable()) {
            int level = rpgLevelingIntegration.getCachedLevel(playerId);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Nametag refresh for " + playerRef.getUsername() + ": RPG level = " + level);
            }
        }
        // Re-apply the nametag with current data (title + RPG level)
        PlayerAchievementData currentData = service.getPlayerData(playerId);
        Holder<EntityStore> currentHolder = playerHolders.get(playerId);
        if (currentData != null) {
            titleDisplayManager.updatePlayerTitle(player, currentHolder, currentData);
        }
    }

    /**
     * Ends the session and fires the playtime trigger, saves, notifies admin and HUD, then drops
     * the player from every map, tracker and integration cache, and unloads the cached data last.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            UUID playerId = event.getPlayerRef().getUuid();
            Player player = onlinePlayers.get(playerId);

            // Save player data
            PlayerAchievementData data = service.getPlayerData(playerId);
            if (data != null) {
                // Update playtime achievements
                long total = data.getStats().endSession(System.currentTimeMillis());
                // The player is null when connect stopped early; the trigger is then skipped but
                // the data is still saved.
                if (player != null) {
                    service.processTriggerTotal(player, "playtime_minutes", (int) total);
                }

                service.savePlayerData(playerId, data);
            }

            if (playerAdminService != null) {
                // Receives the data even when it is null, for example when the player's data was
                // never loaded.
                playerAdminService.onPlayerQuit(playerId, data);
            }
            // Drop any unfinished admin draft of this player
            try {
                // Guarded on its own so a purge failure still lets HUD and tracker cleanup run.
                AchDraftRegistry.purge(playerId);
            } catch (RuntimeException e) {
                LOGGER.fine("Admin draft purge failed for " + playerId + ": " + e.getMessage());
            }

            AchievementHudService.onDisconnect(playerId);

            // Remove from tracking
            onlinePlayers.remove(playerId);
            playerHolders.remove(playerId);
            pendingHintShown.remove(playerId);
            // Removing from the maps before the tracker cleanup means scheduled tasks that start
            // after this point skip the player.
            equipmentTracker.removePlayer(playerId);

            // Remove from skill/RPG/Endless/LevelingCore tracking
            if (skillLevelTracker != null) {
                skillLevelTracker.removePlayer(playerId);
            }
            if (rpgLevelTracker != null) {
                rpgLevelTracker.removePlayer(playerId);
            }
            if (endlessLevelTracker != null) {
                endlessLevelTracker.removePlayer(playerId);
            }
            if (levelingCoreTracker != null) {
                levelingCoreTracker.removePlayer(playerId);
            }
            if (endlessLevelingIntegration != null) {
                endlessLevelingIntegration.removeFromCache(playerId);
            }
            if (rpgLevelingIntegration != null) {
                rpgLevelingIntegration.removeFromCache(playerId);
            }

            // Remove from exploration tracking
            if (explorationTracker != null) {
                // The optional trackers and caches are each null-checked because they only exist
                // when start found their integration.
                explorationTracker.removePlayer(playerId);
            }

            // Release cached data; re-loaded on next connect
            service.unloadPlayerData(playerId);

            if (CoreAPI.isDebug()) {
                LOGGER.info("Player disconnected: " + event.getPlayerRef().getUsername());
            }

        } catch (Exception e) {
            LOGGER.severe("Failed to cleanup player: " + e.getMessage());
        }
    }

    /**
     * Runs on the scheduler every saveInterval seconds; saves only dirty data, then flushes admin
     * state on the same timer.
     */
    private void autoSave() {
        int saved = 0;
        long now = System.currentTimeMillis();
        for (UUID playerId : onlinePlayers.keySet()) {
            try {
                PlayerAchievementData data = service.getPlayerData(playerId);
                if (data == null) continue;

                // Checkpoint playtime so a crash loses at most one autosave interval of it
                long before = data.getStats().playtimeMinutes;
                // checkpointPlaytime returns the updated minutes. If 120 before becomes 125, the
                // data is marked dirty and saved; if it stays 120 and nothing else changed, the
                // save is skipped.
                if (data.getStats().checkpointPlaytime(now) != before) {
                    data.markDirty();
                }

                if (data.isDirty()) {
                    service.savePlayerData(playerId, data);
                    saved++;
                }
            } catch (Exception e) {
                LOGGER.warning("Auto-save failed for " + playerId + ": " + e.getMessage());
            }
        }
        // Logs only when at least one file was written, so idle intervals produce no log.
        if (saved > 0) {
            LOGGER.fine("Auto-saved " + saved + " player data files");
        }
        // Persist admin service data on the same timer
        if (playerAdminService != null) {
            playerAdminService.flush();
        }
    }

    /** Persist one player's data on the scheduler thread (only if dirty). */
    public void saveSoon(UUID playerId) {
        // Does nothing for a null UUID, before start creates the scheduler, or after shutdown.
        if (playerId == null || scheduler == null || scheduler.isShutdown()) return;
        // The scheduler may stop between the check and the submit
        try {
            // Data is looked up again when the job runs; if an autosave already wrote it and
            // cleared the dirty flag, this job writes nothing.
            scheduler.execute(() -> {
                try {
                    PlayerAchievementData data = service.getPlayerData(playerId);
                    if (data != null && data.isDirty()) {
                        service.savePlayerData(playerId, data);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Save failed for " + playerId + ": " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            LOGGER.fine("Save skipped (scheduler stopped) for " + playerId);
        }
    }

    /**
     * Run a task against an online player on its world thread. Offline/removed players are skipped.
     */
    public void runOnPlayerThread(UUID playerId, Consumer<Player> task) {
        // No onMissing action, so a task for an offline or removed player is dropped without
        // notice.
        runOnPlayerThread(playerId, task, null);
    }

    /**
     * Runs a task against an online player on the world-owning thread; onMissing runs instead
     * when the player is offline, removed, or the world rejects the task.
     */
    public void runOnPlayerThread(
            UUID playerId,
            Consumer<Player> task,
            Runnable onMissing) {
        // A null UUID or a player not in onlinePlayers leads straight to onMissing.
        Player player = playerId != null ? onlinePlayers.get(playerId) : null;
        // A removed player counts as missing even if still in the map, since disconnect cleanup
        // may not have run yet.
        World world = player != null && !player.wasRemoved() ? player.getWorld() : null;
        if (world == null) {
            if (onMissing != null) onMissing.run();
            return;
        }
        // Checked again at run time because the player can be removed between queuing and
        // execution.
        Runnable run = () -> {
            if (player.wasRemoved()) {
                if (onMissing != null) onMissing.run();
                return;
            }
            // A task exception is logged but does not call onMissing; onMissing only covers the
            // player being unavailable.
            try {
                task.accept(player);
            } catch (Exception e) {
                LOGGER.warning("Achievement task failed for " + playerId + ": " + e.getMessage());
            }
        };
        // Run inline when already on the world thread
        if (world.isInThread()) {
            // Inline execution means the task has finished when this method returns; on the queued
            // path it returns before the task runs.
            run.run();
        } else {
            try {
                // A world that is shutting down can refuse the task; onMissing then runs on the
                // caller's thread.
                world.execute(run);
            } catch (Exception e) {
                LOGGER.fine("World no longer accepting tasks for " + playerId + ": " + e.getMessage());
                if (onMissing != null) onMissing.run();
            }
        }
    }

    /** Opens the admin main menu. */
    public boolean openAdmin(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Opens the main menu by passing null for both trailing arguments, and returns the page's
        // result.
        return AchievementAdminPage.open(this, player, playerRef, ref, store, null, null);
    }

    /** Marks categories whose integration is missing as inactive. */
    public void refreshActiveCategories() {
        // Config is null when setup failed; nothing is marked then.
        if (config == null) return;
        Set<String> inactive = new HashSet<>();
        // Built fresh each call, so a category drops out of the set once its integration reports
        // available. With the MMO integration missing and RPG leveling available the set is just
        // {"mmo_skills"}.
        if (mmoIntegration == null || !mmoIntegration.isAvailable()) inactive.add("mmo_skills");
        if (rpgLevelingIntegration == null || !rpgLevelingIntegration.isAvailable()) inactive.add("rpg_leveling");
        config.setInactiveCategories(inactive);
    }

    /**
     * Result of the last lootbag registration with Core: counts of added, changed, removed and
     * skipped bags, and whether the set was applied live.
     */
    public record LootbagReload(int added, int changedPending, int removedPending, int skipped,
                                boolean live) {
        /** True when changed or removed bags only take effect after a restart. */
        public boolean needsRestart() {
            // A live replace never needs a restart. With live false, 1 changed and 0 removed this
            // returns true; with live true it returns false whatever the counts.
            return !live && (changedPending > 0 || removedPending > 0);
        }
    }

    /** Lootbags handed to Core, by id, stored as their JSON text. */
    private final Map<String, String> registeredLootbags = new ConcurrentHashMap<>();

    /** Last registration pass. */
    private volatile LootbagReload lootbagReload = new LootbagReload(0, 0, 0, 0, false);

    /**
     * Read from the menu's reload handler; the field is volatile so that thread sees the latest
     * registration pass.
     */
    public LootbagReload getLootbagReload() {
        return lootbagReload;
    }

    /**
     * Registers the lootbags from lootbags.json with Core: replaces the whole set where Core
     * supports it, otherwise registers each bag only if absent.
     */
    private void registerLootbagsWithCore() {
        try {
            // Reads the current service, so after reloadAll swaps it this registers the newly
            // loaded bags.
            LootbagConfig own = rewardCollectionService.getLootbagConfig();
            if (own == null) {
                return;
            }
            Gson gson = new Gson();
            // Insertion-ordered maps keep bags in config order when handed to Core.
            Map<String, LootbagDefinition> bags = new LinkedHashMap<>();
            Map<String, String> json = new LinkedHashMap<>();
            // Convert each bag to Core's definition via JSON
            for (Map.Entry<String, com.talmevia.achievements.config.LootbagDefinition> entry : own.getAllLootbags().entrySet()) {
                // Each bag's JSON text is both kept for later change detection and parsed into
                // Core's LootbagDefinition; Gson matches fields by name and skips JSON fields the
                // target class lacks.
                String text = gson.toJson(entry.getValue());
                json.put(entry.getKey(), text);
                bags.put(entry.getKey(), gson.fromJson(text, LootbagDefinition.class));
            }
            // Null means Core has no replace-all, already failed once, or returned no result; only
            // then is the fallback used.
            LootbagReload replaced = CoreLootbagSync.replace(MOD_ID, bags);
            if (replaced != null) {
                // On a live replace the recorded set is replaced wholesale, so later change
                // detection compares against exactly what Core now holds.
                registeredLootbags.clear();
                registeredLootbags.putAll(json);
                lootbagReload = replaced;
                // The summary is logged only when at least one bag is active in Core.
                if (replaced.added() > 0) {
                    LOGGER.info("Achievement lootbags in Core: " + replaced.added() + " active, "
                        + replaced.removedPending() + " removed, " + replaced.skipped()
                        + " kept by Core's own bags");
                }
                return;
            }
            registerIfAbsent(bags, json);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            LOGGER.warning("Core is older than 2.7.3 - achievement lootbags from lootbags.json cannot be registered");
        } catch (Exception e) {
            LOGGER.warning("Could not register achievement lootbags with Core: " + e.getMessage());
        }
    }

    /**
     * Fallback: registers new ids only. Example: previously registered {a, b}, now {a with
     * different JSON, c}: c is added (1), a counts as changed (1), b as removed (1), so
     * needsRestart is true. Changed and removed ids keep their old recorded JSON, so they keep
     * counting on later reloads until a restart.
     */
    private void registerIfAbsent(Map<String, LootbagDefinition> bags,
                                  Map<String, String> json) {
        int added = 0;
        int changed = 0;
        for (Map.Entry<String, LootbagDefinition> entry : bags.entrySet()) {
            String id = entry.getKey();
            // Returns false when Core already has the id, whether from an earlier pass or from a
            // bag Core defined itself.
            if (LootbagService.registerIfAbsent(id, entry.getValue())) {
                registeredLootbags.put(id, json.get(id));
                added++;
            } else if (registeredLootbags.containsKey(id) && !json.get(id).equals(registeredLootbags.get(id))) {
                changed++;
            }
        }
        int removed = 0;
        for (String id : registeredLootbags.keySet()) {
            if (!bags.containsKey(id)) {
                removed++;
            }
        }
        // The fallback never reports skipped bags and is never live.
        lootbagReload = new LootbagReload(added, changed, removed, 0, false);
        if (added > 0) {
            LOGGER.info("Registered " + added + " achievement lootbags with Core");
        }
        // The log uses the same condition as needsRestart: any changed or removed bag.
        if (changed + removed > 0) {
            LOGGER.info(changed + " changed / " + removed + " removed achievement lootbags take "
                + "effect after a restart (Core older than 2.9.2 keeps registered bags)");
        }
    }

    /**
     * Calls Core's replace-all for lootbags. The call sits in a nested class so a Core without it
     * fails with a LinkageError, after which the method is no longer tried.
     */
    private static final class CoreLootbagSync {

        /**
         * Once set it is never cleared, so after the first LinkageError every later call returns
         * null at once and the fallback is used until restart.
         */
        private static volatile boolean unavailable;

        static LootbagReload replace(String owner,
                                     Map<String, LootbagDefinition> bags) {
            if (unavailable) return null;
            try {
                // The JVM resolves Impl's call to Core lazily, so a missing method surfaces as a
                // LinkageError when Impl.replace first runs, inside this try.
                return Impl.replace(owner, bags);
            } catch (LinkageError e) {
                unavailable = true;
                return null;
            }
        }

        private static final class Impl {
            static LootbagReload replace(String owner,
                                         Map<String, LootbagDefinition> bags) {
                // A null sync is passed up as null without setting unavailable, so the replace is
                // tried again on the next reload.
                LootbagAdminService.ExternalSync sync = LootbagService.replaceExternal(owner, bags);
                if (sync == null) {
                    return null;
                }
                // A live result reports no pending changes, so needsRestart is false for it.
                return new LootbagReload(sync.active().size(), 0, sync.removed().size(), sync.skipped().size(), true);
            }
        }
    }

    /** Rebuild server records from all stored player data. */
    private void rebuildServerRecords() {
        // With file storage the players folder is passed along with loaded data; otherwise the
        // folder is null and only getAllPlayerData feeds the rebuild.
        try {
            if (service.isFileStorage()) {
                serverRecords.rebuildFromPlayerFiles(service.getPlayersFolder(), service.getAllPlayerData());
            } else {
                serverRecords.rebuildFromPlayerFiles(null, service.getAllPlayerData());
            }
        } catch (Exception e) {
            LOGGER.warning("Building server records failed: " + e.getMessage());
        }
    }

    /** Reload config, translations and lootbags. */
    public synchronized void reloadAll() {
        // Synchronized, so two reloads cannot interleave; config is loaded first so the
        // translation reload and category refresh see the new values.
        config.load();
        // Re-read the translations too
        service.reloadI18n(config.getLanguage());
        refreshActiveCategories();
        // A failed reload keeps the bags that are already loaded
        try {
            // The new service is only assigned when loading succeeds; on a RuntimeException the
            // old instance stays in the volatile field.
            rewardCollectionService = new RewardCollectionService(LootbagConfig.load(config.getDataFolder()));
        } catch (RuntimeException e) {
            LOGGER.warning("Reloading lootbags.json failed, keeping the loaded bags: " + e.getMessage());
        }
        // Registration reads whichever service is current, so after a failed reload the old bags
        // are registered again.
        registerLootbagsWithCore();
        // Picks up changed save or export intervals from the reloaded config.
        rescheduleTimers();
    }

    /**
     * (Re)arms the timed save/export tasks from the current config, but only when an interval
     * actually changed.
     */
    private synchronized void rescheduleTimers() {
        // After shutdown nothing may be re-armed
        if (scheduler == null || scheduler.isShutdown() || config == null) return;
        // Clamped to at least 30 seconds: a configured 10 becomes 30, while 300 stays 300.
        int saveInterval = Math.max(30, config.getTrackingConfig().saveIntervalSeconds);
        if (autoSaveTask == null || saveInterval != scheduledSaveInterval) {
            // cancel(false) lets an autosave already running finish instead of interrupting it
            // mid-write.
            if (autoSaveTask != null) autoSaveTask.cancel(false);
            autoSaveTask = scheduler.scheduleAtFixedRate(this::autoSave,
                saveInterval, saveInterval, TimeUnit.SECONDS);
            // Skipped on the first arming because the stored interval is still -1 then.
            if (scheduledSaveInterval > 0) {
                LOGGER.info("Autosave interval now " + saveInterval + " s");
            }
            scheduledSaveInterval = saveInterval;
        }

        // 0 = no export task at all
        int exportInterval = config.getExportConfig().enabled
            ? Math.max(30, config.getExportConfig().intervalSeconds) : 0;
        // Example: export disabled at start stores 0; enabling it at 120 seconds makes 120 differ
        // from 0, so a task is armed and "Stats export every 120 s" is logged.
        if (exportInterval != scheduledExportInterval) {
            if (exportTask != null) exportTask.cancel(false);
            exportTask = exportInterval > 0
                ? scheduler.scheduleAtFixedRate(statsExporter::exportStats,
                    exportInterval, exportInterval, TimeUnit.SECONDS)
                : null;
            // Uses >= 0 rather than > 0 because 0 is a real earlier state (disabled) and only -1
            // means never scheduled.
            if (scheduledExportInterval >= 0) {
                LOGGER.info(exportInterval > 0
                    ? "Stats export every " + exportInterval + " s" : "Stats export off");
            }
            scheduledExportInterval = exportInterval;
        }
    }

    public AchievementConfig getAchievementConfig() {
        return config;
    }

    public BookService getBookService() {
        return bookService;
    }

    public AchievementService getService() {
        return service;
    }

    public RewardCollectionService getRewardCollectionService() {
        // Reads the volatile field, so callers get the latest instance set by reloadAll.
        return rewardCollectionService;
    }

    /** Older pages' lootbag service, over the current lootbag config. */
    public com.talmevia.achievements.service.LootbagService getLootbagService() {
        // Builds a new wrapper on every call, over the lootbag config of the current reward
        // collection service.
        return new com.talmevia.achievements.service.LootbagService(rewardCollectionService.getLootbagConfig());
    }

    /** Older pages' tracker HUD manager; the current program mounts its HUD through AchievementHudService. */
    public AchievementTrackerManager getAchievementTrackerManager() {
        // Always returns null, so any caller must handle a missing tracker manager.
        return null;
    }

    public TitleDisplayManager getTitleDisplayManager() {
        return titleDisplayManager;
    }

    public StatsExporter getStatsExporter() {
        return statsExporter;
    }

    public ServerRecords getServerRecords() {
        return serverRecords;
    }

    public PlayerAdminService getPlayerAdminService() {
        return playerAdminService;
    }

    public ScheduledExecutorService getScheduler() {
        // Null before start; after shutdown the scheduler is returned even though it no longer
        // accepts tasks.
        return scheduler;
    }

    /** Bounded pool for admin file I/O; null before start or after shutdown. */
    public ExecutorService getAdminIo() {
        // Copies the field to a local first, so shutdown nulling the field between the check and
        // the return cannot affect the result.
        ThreadPoolExecutor io = adminIo;
        return io != null && !io.isShutdown() ? io : null;
    }

    public Player getPlayer(UUID playerId) {
        // Null for players who are not online or whose connect handler returned early.
        return onlinePlayers.get(playerId);
    }

    public Holder<EntityStore> getPlayerHolder(UUID playerId) {
        return playerHolders.get(playerId);
    }

    public Map<UUID, Player> getOnlinePlayers() {
        // Returns the live concurrent map, not a copy: callers can iterate it while players join
        // and leave, and any change they make alters the plugin's own tracking.
        return onlinePlayers;
    }

    public Logger getPluginLogger() {
        return LOGGER;
    }

    /**
     * Get the BlockTracker for break block statistics.
     */
    public BlockTracker getBlockTracker() {
        return blockTracker;
    }

    /**
     * Get the CombatTracker for mob kill statistics.
     */
    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    /**
     * Get the SocialTracker for chat and playtime statistics.
     */
    public SocialTracker getSocialTracker() {
        return socialTracker;
    }

    /**
     * Get the MMOSkillTreeIntegration for accessing skill data.
     */
    public MMOSkillTreeIntegration getMmoIntegration() {
        return mmoIntegration;
    }

    /**
     * Get the RPGLevelingIntegration for nametag level display.
     */
    public RPGLevelingIntegration getRpgLevelingIntegration() {
        return rpgLevelingIntegration;
    }

    /**
     * Get the SkillLevelTracker for skill level achievements.
     */
    public SkillLevelTracker getSkillLevelTracker() {
        return skillLevelTracker;
    }

    /**
     * Get the LuckPermsIntegration for combined prefix display.
     */
    public LuckPermsIntegration getLuckPermsIntegration() {
        return luckPermsIntegration;
    }

    /**
     * Get the AchievementItemService.
     */
    public AchievementItemService getItemService() {
        return itemService;
    }

    /**
     * Get the EndlessLevelingIntegration for direct access.
     */
    public EndlessLevelingIntegration getEndlessLevelingIntegration() {
        return endlessLevelingIntegration;
    }

    /**
     * Get the EndlessLevelTracker (uses polling).
     */
    public EndlessLevelTracker getEndlessLevelTracker() {
        return endlessLevelTracker;
    }

    /**
     * Get the LevelingCoreIntegration for API access.
     */
    public LevelingCoreIntegration getLevelingCoreIntegration() {
        return levelingCoreIntegration;
    }

    /**
     * Inventory check ECS system - checks equipment and item collection achievements
     * whenever a player's inventory changes.
     */
    private class InventoryCheckSystem extends EntityEventSystem<EntityStore, InventoryChangeEvent> {
        /**
         * Cached once at construction; the same component type also serves as the system's query.
         */
        private final ComponentType<EntityStore, PlayerRef> playerRefType;

        InventoryCheckSystem() {
            // Subscribes this system to InventoryChangeEvent only.
            super(InventoryChangeEvent.class);
            this.playerRefType = PlayerRef.getComponentType();
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Using the component type as the query limits events to entities that carry a
            // PlayerRef.
            return playerRefType;
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull CommandBuffer<EntityStore> commandBuffer,
                          @Nonnull InventoryChangeEvent event) {
            try {
                // The chunk index resolves to the entity reference; entities without a Player
                // component are skipped.
                Ref<EntityStore> ref = chunk.getReferenceTo(index);
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) return;

                // Run equipment check - we're already inside an ECS tick
                if (equipmentTracker != null) {
                    // Called directly on the ECS tick thread, with no hop through
                    // runOnPlayerThread.
                    equipmentTracker.checkEquipment(player);
                }

                // Check item collection achievements
                if (itemCollectTracker != null) {
                    // Runs after the equipment check for the same change event.
                    itemCollectTracker.onInventoryChanged(player);
                }
            } catch (Exception e) {
                // Failures are logged at fine level so an error here never propagates into the ECS
                // tick.
                LOGGER.fine("InventoryCheckSystem error: " + e.getMessage());
            }
        }
    }
}

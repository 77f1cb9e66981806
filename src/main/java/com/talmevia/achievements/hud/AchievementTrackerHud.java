/*
 * Builds and updates a floating panel for one player that shows up to three tracked,
 * not-yet-unlocked achievements, each with progress text and a difficulty colour. build() appends
 * the UI file and places the panel from the player's stored position settings. It then localizes
 * the fixed header texts, fills the slots through updateContent and stamps builtAtMs. refresh(),
 * refreshWithSettings() and setMapOpen() write only the slot commands into a fresh builder and
 * push them with update(false, ...), and they do so only after a one-second grace period following
 * build. While the map is open, and while the player's HUD-enable flag is off, the whole panel is
 * hidden before any slot is filled.
 */
package com.talmevia.achievements.hud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.kslang.KsLang;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Achievement Tracker HUD - displays up to 3 tracked achievements in a floating panel.
 */
public class AchievementTrackerHud extends CustomUIHud {
    private static final Logger LOGGER = Logger.getLogger("Northwind Achievements");

    /**
     * Passed to the superclass constructor together with the z-order, so this key identifies the
     * panel.
     */
    public static final String HUD_KEY = "ks.achievements.tracker";
    public static final int Z_ORDER = 50;

    /**
     * Caps how many rows are filled and is the denominator in #TrackedCount; the loops address
     * #AchSlot0 to #AchSlot2 and #AchSpacer0 to #AchSpacer1 by index.
     */
    private static final int MAX_SLOTS = 3;
    private static final int HUD_WIDTH = 260;
    /**
     * Preset edge offset and the three vertical positions used by createAnchorForSettings; custom
     * placement ignores them.
     */
    private static final int MARGIN = 16;
    private static final int TOP_Y = 100;
    private static final int MIDDLE_Y = 430;
    private static final int BOTTOM_Y = 700;
    private final AchievementPlugin plugin;
    private final PlayerRef playerRef;

    /** True while the world map is open; the tracker is hidden meanwhile. */
    private volatile boolean mapOpen = false;
    /** System-time when the HUD was last built - used to delay the first update. */
    private volatile long builtAtMs = 0L;
    /** Grace period after build before the first update() is accepted. */
    private static final long BUILD_GRACE_MS = 1000L;

    public AchievementTrackerHud(PlayerRef playerRef, AchievementPlugin plugin) {
        this(playerRef, plugin, Z_ORDER);
    }

    public AchievementTrackerHud(PlayerRef playerRef, AchievementPlugin plugin, int zOrder) {
        super(playerRef, HUD_KEY, zOrder);
        this.playerRef = playerRef;
        this.plugin = plugin;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        // Everything below runs as the callback passed to KsLang.run with this player's ref, which
        // is the same wrapping refresh() uses.
        KsLang.run(getPlayerRef(), () -> {
            ui.append("Hud/Achievements/AchievementTracker.ui");

            // Read this player's persisted HUD position + enable flag.
            PlayerAchievementData data = plugin.getService().getPlayerData(playerRef.getUuid());
            // A missing data record falls back to a freshly built settings object, so the anchor
            // still gets a position; updateContent then hides the panel because it checks the same
            // null.
            PlayerAchievementData.AchievementHudSettings cfg = data != null
                    ? data.getAchievementHudSettings()
                    : new PlayerAchievementData.AchievementHudSettings();

            Anchor anchor = createAnchorForSettings(cfg);
            ui.setObject("#AchievementTrackerHud.Anchor", anchor);

            // Localize the header/empty strings once.
            ui.set("#AchHdrTitle.Text",      plugin.getService().getLocalized(null, "achievements.hud.tracker_title"));
            // These pass null instead of a Player, unlike the slot names, which are localized with
            // the Player.
            ui.set("#AchEmptyText.Text",     plugin.getService().getLocalized(null, "achievements.hud.empty"));
            ui.set("#AchEmptyHint.Text",     plugin.getService().getLocalized(null, "achievements.hud.hint"));

            // Slot content goes into the same builder as the layout, so the first frame already
            // shows the tracked rows.
            updateContent(ui);
            // Stamped after updateContent, so isReady() stays false until one second after this
            // point; refreshes that arrive earlier are dropped, not queued.
            builtAtMs = System.currentTimeMillis();
        });
    }

    /** True once the build() grace period has elapsed - refresh-updates are safe. */
    private boolean isReady() {
        // Example: a build at 10,000 ms and a refresh at 10,400 ms give 400 < 1000, so the refresh
        // is ignored; a refresh at 11,000 ms passes. A builtAtMs of 0 means build() has not run
        // yet.
        return builtAtMs > 0 && (System.currentTimeMillis() - builtAtMs) >= BUILD_GRACE_MS;
    }

    /** Rebuilds the slot content and pushes it with update(). No-op during the build grace period. */
    public void refresh() {
        if (!isReady()) return;
        KsLang.run(getPlayerRef(), () -> {
            // The new builder carries only slot commands; the appended .ui file, the anchor and
            // the header texts from build() are not resent.
            UICommandBuilder ui = new UICommandBuilder();
            updateContent(ui);
            update(false, ui);
        });
    }

    /**
     * Map-open/close hook from AchievementTrackerManager. Stores the state and
     * refreshes the HUD once it is ready.
     */
    public void setMapOpen(boolean open) {
        // The flag is stored even while the HUD is not ready, so the next build or refresh picks
        // it up through updateContent.
        this.mapOpen = open;
        if (isReady()) refresh();
    }

    /** Called after a re-mount. */
    public void markAllDirty() {
        // Intentionally empty.
    }

    /**
     * Refresh the HUD content; same as refresh().
     */
    public void refreshWithSettings() {
        // Same steps as refresh(): the enable and progress settings are reread inside
        // updateContent, but the anchor is not recomputed, because only build() calls
        // createAnchorForSettings.
        if (!isReady()) return;
        KsLang.run(getPlayerRef(), () -> {
            UICommandBuilder ui = new UICommandBuilder();
            updateContent(ui);
            update(false, ui);
        });
    }

    /**
     * Player data is read fresh on every call, so progress and settings changes appear on the next
     * refresh.
     */
    private void updateContent(UICommandBuilder ui) {
        // Map open: keep the tracker hidden.
        if (mapOpen) {
            hideHud(ui);
            return;
        }

        PlayerAchievementData playerData = plugin.getService().getPlayerData(playerRef.getUuid());
        if (playerData == null) {
            hideHud(ui);
            return;
        }

        // Honor the per-player HUD-enable flag.
        PlayerAchievementData.AchievementHudSettings settings = playerData.getAchievementHudSettings();
        if (!settings.isHudEnabled()) {
            hideHud(ui);
            return;
        }

        // Controls only whether the progress and percent texts are filled; the slot row is shown
        // either way.
        boolean showProgressBar = settings.isShowProgress();

        Set<String> tracked = playerData.getTrackedAchievements();

        // Take the first MAX_SLOTS tracked + not-yet-unlocked achievements.
        List<String> activeTracked = new ArrayList<>();
        // The set's iteration order decides which three are shown, and unlocked ids are skipped
        // without using a slot. Example: tracked ids iterated as a, b, c, d with b unlocked yield
        // a, c, d.
        for (String id : tracked) {
            if (playerData.hasUnlocked(id)) continue;
            activeTracked.add(id);
            if (activeTracked.size() >= MAX_SLOTS) break;
        }

        int trackedCount = activeTracked.size();
        // Counts active tracked ids, e.g. 2/3, including ids whose definition is missing and whose
        // slot is later hidden.
        ui.set("#TrackedCount.Text", trackedCount + "/" + MAX_SLOTS);

        // Empty case: the panel stays visible, showing the empty-state block with every row and
        // spacer hidden.
        if (trackedCount == 0) {
            ui.set("#AchievementTrackerHud.Visible", true);
            ui.set("#AchEmptyState.Visible", true);
            for (int i = 0; i < MAX_SLOTS; i++) {
                ui.set("#AchSlot" + i + ".Visible", false);
                if (i < MAX_SLOTS - 1) ui.set("#AchSpacer" + i + ".Visible", false);
            }
            return;
        }

        ui.set("#AchievementTrackerHud.Visible", true);
        ui.set("#AchEmptyState.Visible", false);

        // Localized achievement names need the Player
        Player player = plugin.getPlayer(playerRef.getUuid());

        for (int i = 0; i < MAX_SLOTS; i++) {
            if (i < trackedCount) {
                String achId = activeTracked.get(i);
                AchievementDefinition achDef = plugin.getAchievementConfig().getAchievement(achId);
                // A tracked id with no definition hides its slot but still counts toward
                // trackedCount, so the spacer rule treats that slot as occupied.
                if (achDef != null) {
                    String name;
                    // Without an online Player, the raw id is shown as the name.
                    if (player != null) {
                        name = plugin.getService().getLocalizedName(player, achId);
                    } else {
                        name = achId;
                    }

                    // A missing trigger gives an empty type, so progress comes from stored data,
                    // no unit suffix is added and max falls back to 1.
                    String triggerType = achDef.getTrigger() != null ? achDef.getTrigger().getType() : "";
                    int progress;
                    // Playtime is read live from the social tracker.
                    if ("playtime_minutes".equals(triggerType) && plugin.getSocialTracker() != null) {
                        // Playtime ignores stored progress and uses the live value, truncated to
                        // int by the cast.
                        progress = (int) plugin.getSocialTracker().getLivePlaytimeMinutes(playerRef.getUuid());
                    } else {
                        progress = playerData.getProgress(achId);
                    }
                    int max      = achDef.getTrigger() != null ? achDef.getTrigger().getCount() : 1;
                    // Guards the division below: a count of 0 or less is treated as 1.
                    if (max <= 0) max = 1;
                    // Computed in double, then truncated and capped. Example: 7 of 20 gives 35; 45
                    // of 30 gives 150, capped to 100, while the progress text still reads 45/30.
                    int percent  = (int) (progress * 100.0 / max);
                    if (percent > 100) percent = 100;

                    ui.set("#AchSlot" + i + ".Visible", true);
                    ui.set("#AchName" + i + ".Text", name);

                    if (showProgressBar) {
                        String unit = getProgressUnit(triggerType);
                        // Example: 12 of 50 for blocks_mined shows "12/50 Blk" and "24%".
                        ui.set("#AchProgress" + i + ".Text", progress + "/" + max + unit);
                        ui.set("#AchPercent" + i + ".Text", percent + "%");
                    } else {
                        ui.set("#AchProgress" + i + ".Text", "");
                        ui.set("#AchPercent" + i + ".Text", "");
                    }

                    // Difficulty color bar.
                    ui.set("#DiffBar" + i + ".Background", getDifficultyColor(achDef.getDifficulty()));
                } else {
                    ui.set("#AchSlot" + i + ".Visible", false);
                }
            } else {
                ui.set("#AchSlot" + i + ".Visible", false);
            }

            // Spacer between rows: visible only between occupied slots
            if (i < MAX_SLOTS - 1) {
                // Spacer i is shown only when i < trackedCount - 1; with two active ids, spacer 0
                // shows and spacer 1 hides.
                boolean spacerVisible = (i < trackedCount - 1);
                ui.set("#AchSpacer" + i + ".Visible", spacerVisible);
            }
        }
    }

    /**
     * Translate stored HUD settings into an anchor.
     * Presets pick the left/right edge and a top/middle/bottom zone; "custom" uses the stored position.
     */
    private Anchor createAnchorForSettings(PlayerAchievementData.AchievementHudSettings cfg) {
        Anchor anchor = new Anchor();
        String preset = cfg.getPositionPreset();
        // A null preset or "custom" uses the stored X and Y as left and top offsets; any other
        // string is read by substring.
        if (preset == null || preset.equals("custom")) {
            anchor.setLeft(Value.of(cfg.getPositionX()));
            anchor.setTop(Value.of(cfg.getPositionY()));
        } else {
            // Any preset containing "right" anchors to the right edge at MARGIN, and all others
            // anchor to the left.
            boolean isRight = preset.contains("right");
            if (isRight) {
                anchor.setRight(Value.of(MARGIN));
            } else {
                anchor.setLeft(Value.of(MARGIN));
            }
            if (preset.startsWith("top")) {
                anchor.setTop(Value.of(TOP_Y));
            } else if (preset.startsWith("middle")) {
                anchor.setTop(Value.of(MIDDLE_Y));
            } else if (preset.startsWith("bottom")) {
                anchor.setTop(Value.of(BOTTOM_Y));
            } else {
                // A preset with no known zone prefix, such as "left", lands at MIDDLE_Y with the
                // left margin.
                anchor.setLeft(Value.of(MARGIN));
                anchor.setTop(Value.of(MIDDLE_Y));
            }
        }
        // The width is the same for every preset and for custom placement.
        anchor.setWidth(Value.of(HUD_WIDTH));
        return anchor;
    }

    /**
     * Progress unit suffix per trigger type, returned as a short form.
     */
    private String getProgressUnit(String triggerType) {
        // Null and unlisted types get no suffix; distance_walked is also reported in blocks.
        if (triggerType == null) return "";
        switch (triggerType) {
            case "kills":
            case "player_kills":           return " Kills";
            case "blocks_mined":
            case "blocks_chopped":
            case "blocks_dug":
            case "blocks_placed":
            case "blocks_harvested":       return " Blk";
            case "items_crafted":          return " Items";
            case "distance_walked":        return " Blk";
            case "playtime_minutes":       return " Min";
            case "chat_messages":          return " Msg";
            case "zones_discovered":       return " Zones";
            case "flowers_picked":         return " Blm";
            case "damage_dealt":
            case "damage_taken":           return " Dmg";
            default:                       return "";
        }
    }

    /**
     * Difficulty-specific accent color.
     */
    private String getDifficultyColor(String difficulty) {
        // Null and any unlisted difficulty share the normal colour, and matching ignores case.
        if (difficulty == null) return "#8B4513";
        switch (difficulty.toLowerCase()) {
            case "normal": return "#8B4513";
            case "hard":   return "#DAA520";
            case "epic":   return "#9370DB";
            default:       return "#8B4513";
        }
    }

    /**
     * Hides only the root panel; child visibility stays as the last pass set it.
     */
    private void hideHud(UICommandBuilder ui) {
        ui.set("#AchievementTrackerHud.Visible", false);
    }
}

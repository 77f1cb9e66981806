/*
 * Shows a player's active achievement title, optional RPG level and LuckPerms prefix/suffix in two
 * places: the nametag above the player and chat messages. Nametag updates first try the external
 * nameplates integration, and otherwise edit the Nameplate component on the world thread, with
 * formatNametag building the text. Chat formatting happens per message: onPlayerChat gathers the
 * title, the LuckPerms prefix and suffix and the cached level, then installs a formatter on the
 * event that builds the styled message. The display config's displayMode decides which of the two
 * paths run. The LuckPerms and RPG leveling integrations arrive through setters after construction
 * and may stay null.
 */
package com.talmevia.achievements.display;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.integration.LuckPermsIntegration;
import com.talmevia.achievements.integration.NameplatesIntegration;
import com.talmevia.achievements.integration.RPGLevelingIntegration;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.util.AdventureConverter;
import com.kyuubisoft.core.api.CoreAPI;

import java.util.UUID;
import java.util.logging.Logger;

/**
 * Manages title display in chat and nametag.
 */
public class TitleDisplayManager {

    /**
     * Debug traces at info level are gated by CoreAPI.isDebug(); routine traces use fine.
     */
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementPlugin plugin;
    /**
     * Display settings are read from config on every call rather than cached, so a changed setting
     * takes effect on the next nametag update or chat message.
     */
    private final AchievementConfig config;
    private final AchievementService service;
    /**
     * Both integrations are optional: they stay null until their setters run, and each use below
     * checks for null before calling them.
     */
    private LuckPermsIntegration luckPerms;
    private RPGLevelingIntegration rpgLeveling;

    public TitleDisplayManager(AchievementPlugin plugin, AchievementConfig config, AchievementService service) {
        this.plugin = plugin;
        this.config = config;
        this.service = service;
    }

    /**
     * Set LuckPerms integration for prefix/suffix.
     */
    public void setLuckPermsIntegration(LuckPermsIntegration luckPerms) {
        this.luckPerms = luckPerms;
    }

    /**
     * Set RPGLeveling integration for level display.
     */
    public void setRpgLevelingIntegration(RPGLevelingIntegration rpgLeveling) {
        this.rpgLeveling = rpgLeveling;
    }

    /**
     * Update a player's displayed title (nametag).
     */
    public void updatePlayerTitle(Player player, Holder<EntityStore> holder, PlayerAchievementData data) {
        // Only the nametag is refreshed here, because chat titles are applied per message by
        // onPlayerChat; in "chat" mode this method does nothing.
        String displayMode = config.getDisplayConfig().displayMode;

        if (displayMode.equals("nametag") || displayMode.equals("both")) {
            updateNametag(player, holder, data);
        }
    }

    /**
     * Update the nametag for a player.
     * Tries NameplatesMod API first, falls back to the Nameplate component.
     */
    public void updateNametag(Player player, Holder<EntityStore> holder, PlayerAchievementData data) {
        String activeTitle = data.getActiveTitle();

        if (NameplatesIntegration.isAvailable()) {
            // When the nameplates integration is present, a resolvable title is shown through it
            // and a missing or incomplete one is cleared. If either call returns false, control
            // drops through to the component path below.
            AchievementDefinition def = activeTitle != null ? config.getAchievement(activeTitle) : null;
            if (def != null && def.getTitle() != null && def.getTitle().getId() != null) {
                // The title is localized with a null player here, while the component path passes
                // the player to getFormattedTitle.
                if (NameplatesIntegration.showTitle(
                        player.getUuid(),
                        def.getTitle().getId(),
                        service.getLocalizedTitle(null, def.getTitle().getId()),
                        def.getTitle().getColor())) {
                    return;
                }
            } else if (NameplatesIntegration.clearTitle(player.getUuid())) {
                return;
            }
        }

        // Must run on world thread - Nameplate component is EntityStore-thread-only
        World world = player.getWorld();
        // A player outside any world has no entity store to edit, so nothing is updated.
        if (world == null) {
            return;
        }

        // Username for nametag (without prefix)
        String username = player.getPlayerRef().getUsername();

        // The username is read before scheduling, and the lambda runs later on the world thread,
        // where the Store and the Nameplate may be touched. Failures inside it are only logged,
        // since nothing waits on the result.
        world.execute(() -> {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> playerRef = player.getReference();

                Nameplate nameplate = store.getComponent(playerRef, Nameplate.getComponentType());
                // An entity without the component is left alone and is not given one.
                if (nameplate == null) {
                    LOGGER.fine("No nameplate component for: " + username);
                    return;
                }

                String displayText;
                if (activeTitle == null) {
                    // With no active title the nametag still carries the username and, if
                    // configured, the level.
                    displayText = formatNametag(null, username, player, store);
                } else {
                    // An active title whose definition or title is missing shows as "[unknown]",
                    // e.g. "[[unknown]] Steve" in prefix position.
                    String titleText = getFormattedTitle(player, activeTitle);
                    displayText = formatNametag(titleText, username, player, store);
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("[Nametag] Title for " + username + ": titleId='" + activeTitle + "', titleText='" + titleText + "', displayText='" + displayText + "'");
                    }
                }
                // The whole text is replaced; nothing of the previous nametag is kept.
                nameplate.setText(displayText);
                LOGGER.fine("Updated nametag for " + username + ": " + displayText);

            } catch (Exception e) {
                LOGGER.warning("Failed to update nametag for " + username + ": " + e.getMessage());
            }
        });
    }

    /**
     * Format the nametag text based on configuration.
     * Default: [Title] Username (single line)
     * With the multi-line format (above), use "\n" in the format string.
     *
     * @param title The formatted title text, or null for no title
     * @param username The player's username
     */
    private String formatNametag(String title, String username, Player player, Store<EntityStore> store) {
        // Position and format are read fresh on each call, so a config change applies at the next
        // nametag update.
        String position = config.getDisplayConfig().titlePosition;
        String format = config.getDisplayConfig().nametagFormat;

        // Convert literal \n to actual newline for multi-line nametags
        if (format != null) {
            // Turns the two characters backslash and n, as written in config, into a real line
            // break, so "{title}\n{name}" renders on two lines.
            format = format.replace("\\n", "\n");
        }

        // Get formatted level (e.g., "Lv.25") and display name
        String levelStr = getFormattedLevel(player, store);
        // displayName starts as the bare username; after_title and unrecognized level positions
        // leave it unchanged here.
        String displayName = username;

        // Apply level before/after name
        if (levelStr != null) {
            String levelPosition = config.getDisplayConfig().rpgLevelPosition;
            if ("before_name".equals(levelPosition)) {
                // With level 25 and the default format this gives "Lv.25 Steve"; after_name gives
                // "Steve Lv.25".
                displayName = levelStr + " " + username;
            } else if ("after_name".equals(levelPosition)) {
                displayName = username + " " + levelStr;
            }
            // after_title is handled below
        }

        String result;
        // Any position other than prefix, above or below uses the prefix layout. Only "above" uses
        // nametagFormat, and each occurrence of both placeholders is replaced.
        switch (position) {
            case "prefix":
                if (title != null) {
                    result = "[" + title + "] " + displayName;
                } else {
                    result = displayName;
                }
                break;
            case "above":
                if (title != null) {
                    result = format.replace("{title}", title).replace("{name}", displayName);
                } else {
                    result = displayName;
                }
                break;
            case "below":
                if (title != null) {
                    // The "below" layout puts the title after the name on the same line, e.g.
                    // "Steve [Hero]".
                    result = displayName + " [" + title + "]";
                } else {
                    result = displayName;
                }
                break;
            default: // default format: [Title] Username
                if (title != null) {
                    result = "[" + title + "] " + displayName;
                } else {
                    result = displayName;
                }
                break;
        }

        // Append level after title when configured
        if (levelStr != null && "after_title".equals(config.getDisplayConfig().rpgLevelPosition) && title != null) {
            if ("below".equals(position) || "above".equals(position)) {
                // For above and below the level is simply appended: "Steve [Hero] Lv.25", or
                // "Hero\nSteve Lv.25" with the format "{title}\n{name}".
                result = result + " " + levelStr;
            } else {
                // The prefix and default layouts are rebuilt so the level sits between title and
                // name: "[Hero] Lv.25 Steve".
                result = "[" + title + "] " + levelStr + " " + displayName;
            }
        }

        return result;
    }

    /**
     * Get the formatted level string (e.g., "Lv.25") from RPGLeveling.
     *
     * @return Formatted level string or null if disabled/unavailable
     */
    private String getFormattedLevel(Player player, Store<EntityStore> store) {
        // Returns null at the first failed gate: the config switch, a missing integration, an
        // unavailable integration, then a level of zero or below. Callers treat null as "show no
        // level".
        if (!config.getDisplayConfig().showRpgLevel) {
            LOGGER.fine("[RPGLevel] showRpgLevel is disabled in config");
            return null;
        }
        if (rpgLeveling == null) {
            LOGGER.fine("[RPGLevel] rpgLeveling integration is null");
            return null;
        }
        if (!rpgLeveling.isAvailable()) {
            LOGGER.fine("[RPGLevel] rpgLeveling.isAvailable() returned false");
            return null;
        }

        PlayerRef playerRef = player.getPlayerRef();
        // Reads the live level through the entity store, which is why this runs inside the
        // world-thread task.
        int level = rpgLeveling.getLevel(playerRef, store);

        if (level <= 0) {
            LOGGER.fine("[RPGLevel] getLevel returned " + level + " for " + player.getPlayerRef().getUsername());
            return null;
        }

        String format = config.getDisplayConfig().rpgLevelFormat;
        if (format == null || format.isEmpty()) {
            // A missing or blank format falls back to "Lv.{level}", so level 25 becomes "Lv.25".
            // Every {level} occurrence is replaced.
            format = "Lv.{level}";
        }

        String result = format.replace("{level}", String.valueOf(level));
        if (CoreAPI.isDebug()) {
            LOGGER.info("[RPGLevel] Formatted level for " + player.getPlayerRef().getUsername() + ": " + result);
        }
        return result;
    }

    /**
     * Get the formatted level string by UUID (from cache).
     * Used for chat events where we have PlayerRef but need cached level.
     *
     * @return Formatted level string or null if disabled/unavailable
     */
    private String getFormattedLevelByUuid(UUID playerId) {
        // Uses the same gates and formatting as getFormattedLevel, but reads the integration's
        // cached level by UUID because the chat path has no entity store at hand. A cached value
        // of zero or below yields null.
        if (!config.getDisplayConfig().showRpgLevel) {
            LOGGER.fine("[RPGLevel] showRpgLevel is disabled in config");
            return null;
        }
        if (rpgLeveling == null) {
            LOGGER.fine("[RPGLevel] rpgLeveling integration is null");
            return null;
        }
        if (!rpgLeveling.isAvailable()) {
            LOGGER.fine("[RPGLevel] rpgLeveling.isAvailable() returned false");
            return null;
        }

        // Use cached level since we don't have world store on chat thread
        int level = rpgLeveling.getCachedLevel(playerId);

        if (level <= 0) {
            LOGGER.fine("[RPGLevel] getCachedLevel returned " + level + " for " + playerId);
            return null;
        }

        String format = config.getDisplayConfig().rpgLevelFormat;
        if (format == null || format.isEmpty()) {
            format = "Lv.{level}";
        }

        String result = format.replace("{level}", String.valueOf(level));
        if (CoreAPI.isDebug()) {
            LOGGER.info("[RPGLevel] Formatted level for " + playerId + ": " + result);
        }
        return result;
    }

    /**
     * Handle player chat event.
     * Formats the message with LuckPerms prefix and achievement title if applicable.
     *
     * Format: [LuckPerms Prefix] + [Achievement Title] + Username + : Message
     */
    public void onPlayerChat(PlayerChatEvent event) {
        String displayMode = config.getDisplayConfig().displayMode;

        if (CoreAPI.isDebug()) {
            LOGGER.info("[Chat] Processing chat event, displayMode=" + displayMode);
        }

        // Chat formatting is enabled if displayMode is "chat" or "both"
        if (!displayMode.equals("chat") && !displayMode.equals("both")) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[Chat] Display mode is '" + displayMode + "', skipping chat title");
            }
            return;
        }

        try {
            PlayerRef senderRef = event.getSender();
            if (senderRef == null) {
                LOGGER.warning("[Chat] Sender ref is null!");
                return;
            }
            UUID playerId = senderRef.getUuid();

            if (CoreAPI.isDebug()) {
                LOGGER.info("[Chat] Processing chat for player: " + senderRef.getUsername() + " (" + playerId + ")");
            }

            // Get achievement title (from PlayerRef - no World access needed)
            PlayerAchievementData data = service.getPlayerData(playerId);

            String titleName = null;
            // Starts from the config's default title color; a definition's own non-empty color
            // takes its place.
            String titleColor = config.getDisplayConfig().titleColor;

            if (data != null) {
                String achievementId = data.getActiveTitle();
                if (achievementId != null) {
                    AchievementDefinition def = config.getAchievement(achievementId);
                    if (def != null && def.getTitle() != null) {
                        titleName = service.getLocalizedTitle(null, def.getTitle().getId());
                        // Override color if defined
                        String defColor = def.getTitle().getColor();
                        if (defColor != null && !defColor.isEmpty()) {
                            titleColor = defColor;
                        }
                    }
                }
            }

            // Get LuckPerms prefix and suffix if available
            String lpRawPrefix = null;
            String lpRawSuffix = null;

            if (CoreAPI.isDebug()) {
                LOGGER.info("[Chat] LuckPerms integration: " + (luckPerms != null ? "present" : "null") +
                            ", available: " + (luckPerms != null ? luckPerms.isAvailable() : "N/A"));
            }

            if (luckPerms != null && luckPerms.isAvailable()) {
                LuckPermsIntegration.PrefixResult prefixResult = luckPerms.getPlayerPrefix(playerId);
                // An empty prefix counts as absent, so it is neither printed nor used to style the
                // username.
                if (prefixResult != null && prefixResult.getRawPrefix() != null && !prefixResult.getRawPrefix().isEmpty()) {
                    lpRawPrefix = prefixResult.getRawPrefix();
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("[Chat] LuckPerms raw prefix: '" + lpRawPrefix + "'");
                    }
                } else if (CoreAPI.isDebug()) {
                    LOGGER.info("[Chat] No prefix found in LuckPerms for " + senderRef.getUsername());
                }

                // Also get suffix - used for message text styling
                lpRawSuffix = luckPerms.getPlayerSuffix(playerId);
                if (lpRawSuffix != null && !lpRawSuffix.isEmpty() && CoreAPI.isDebug()) {
                    LOGGER.info("[Chat] LuckPerms raw suffix: '" + lpRawSuffix + "'");
                }
            }

            // Get RPGLeveling level if available
            String levelStr = getFormattedLevelByUuid(playerId);
            String levelColor = config.getDisplayConfig().rpgLevelColor;
            if (levelColor == null || levelColor.isEmpty()) {
                levelColor = "#55FFFF"; // Default cyan
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("[Chat] Final values - titleName: " + (titleName != null ? "'" + titleName + "'" : "null") +
                            ", lpRawPrefix: " + (lpRawPrefix != null ? "'" + lpRawPrefix + "'" : "null") +
                            ", lpRawSuffix: " + (lpRawSuffix != null ? "'" + lpRawSuffix + "'" : "null") +
                            ", level: " + (levelStr != null ? "'" + levelStr + "'" : "null"));
            }

            // When there is nothing to add, the method returns without setting a formatter, so the
            // event keeps whatever formatter it had. A suffix alone is not enough to pass this
            // check.
            if (titleName == null && lpRawPrefix == null && levelStr == null) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("[Chat] No title, no LP prefix, no level for " + senderRef.getUsername() + " - using default formatter");
                }
                return;
            }

            // Store all values as final for lambda
            final String finalTitleName = titleName;
            final String finalTitleColor = titleColor;
            final String finalLpRawPrefix = lpRawPrefix;
            final String finalLevelStr = levelStr;
            final String finalLevelColor = levelColor;

            if (CoreAPI.isDebug()) {
                if (lpRawPrefix != null && titleName != null) {
                    LOGGER.info("[Chat] Setting formatter: LP[" + lpRawPrefix + "] + Title[" + titleName + "] for " + senderRef.getUsername());
                } else if (lpRawPrefix != null) {
                    LOGGER.info("[Chat] Setting formatter: LP[" + lpRawPrefix + "] for " + senderRef.getUsername());
                } else {
                    LOGGER.info("[Chat] Setting formatter: Title[" + titleName + "] for " + senderRef.getUsername());
                }
            }

            // Get username style/gradient from LP prefix
            AdventureConverter.TrailingStyle usernameStyle = null;
            AdventureConverter.TrailingGradient usernameGradient = null;
            if (lpRawPrefix != null) {
                // The style and gradient left open at the end of the prefix carry over to the
                // username; a gradient takes precedence over a plain style below.
                usernameStyle = AdventureConverter.getTrailingStyle(lpRawPrefix);
                usernameGradient = AdventureConverter.getTrailingGradient(lpRawPrefix);
                if (CoreAPI.isDebug()) {
                    if (usernameStyle != null) {
                        LOGGER.info("[Chat] Username style from prefix: color=" + usernameStyle.getColor() +
                                ", bold=" + usernameStyle.isBold() + ", italic=" + usernameStyle.isItalic());
                    }
                    if (usernameGradient != null) {
                        LOGGER.info("[Chat] Username gradient from prefix: type=" + usernameGradient.getType() +
                                ", startColor=" + usernameGradient.getStartColor() + ", endColor=" + usernameGradient.getEndColor());
                    }
                }
            }
            final AdventureConverter.TrailingStyle finalUsernameStyle = usernameStyle;
            final AdventureConverter.TrailingGradient finalUsernameGradient = usernameGradient;

            // Parse suffix for message styling
            AdventureConverter.TrailingStyle messageStyle = null;
            AdventureConverter.TrailingGradient messageGradient = null;
            if (lpRawSuffix != null && !lpRawSuffix.isEmpty()) {
                // The suffix is parsed the same way as the prefix, but its result styles only the
                // message text.
                messageStyle = AdventureConverter.getTrailingStyle(lpRawSuffix);
                messageGradient = AdventureConverter.getTrailingGradient(lpRawSuffix);
                if (CoreAPI.isDebug()) {
                    if (messageStyle != null) {
                        LOGGER.info("[Chat] Message style from suffix: color=" + messageStyle.getColor() +
                                ", bold=" + messageStyle.isBold() + ", italic=" + messageStyle.isItalic());
                    }
                    if (messageGradient != null) {
                        LOGGER.info("[Chat] Message gradient from suffix: type=" + messageGradient.getType() +
                                ", startColor=" + messageGradient.getStartColor() + ", endColor=" + messageGradient.getEndColor());
                    }
                }
            }
            final AdventureConverter.TrailingStyle finalMessageStyle = messageStyle;
            final AdventureConverter.TrailingGradient finalMessageGradient = messageGradient;

            // Set the formatter
            // Format: [LP Prefix] [Achievement Title] Username: Message
            // Username styled by LP prefix, message styled by LP suffix
            event.setFormatter((sender, message) -> {
                // Pieces are joined in this order: LuckPerms prefix, title, level (after_title or
                // before_name), username, level (after_name), then ": message".
                Message prefix = Message.raw("");

                // Add LuckPerms prefix with formatting/gradient support
                if (finalLpRawPrefix != null) {
                    Message lpPrefixMessage = AdventureConverter.toHytaleMessage(finalLpRawPrefix);
                    prefix = Message.join(prefix, lpPrefixMessage);
                }

                // Add achievement title
                if (finalTitleName != null) {
                    prefix = Message.join(prefix,
                        Message.raw("[" + finalTitleName + "] ").color(finalTitleColor));
                }

                // Get current level position config (can change at runtime)
                String levelPosition = config.getDisplayConfig().rpgLevelPosition;

                // Add player level if enabled (rpgLevelPosition = "after_title")
                if (finalLevelStr != null && "after_title".equals(levelPosition)) {
                    // after_title and before_name give the same output here, because the title is
                    // already appended: "[Hero] [Lv.25] Steve".
                    prefix = Message.join(prefix,
                        Message.raw("[" + finalLevelStr + "] ").color(finalLevelColor));
                }

                // Add player level if enabled (rpgLevelPosition = "before_name")
                if (finalLevelStr != null && "before_name".equals(levelPosition)) {
                    prefix = Message.join(prefix,
                        Message.raw("[" + finalLevelStr + "] ").color(finalLevelColor));
                }

                // Username with LP prefix styling/gradient
                String username = sender.getUsername();
                Message usernameMsg;
                // A gradient wins over a plain style, but bold and italic still come from the
                // prefix style. A gradient that is neither a rainbow nor a two-color gradient
                // falls back to plain white.
                if (finalUsernameGradient != null) {
                    // Use existing gradient colors from LP prefix
                    boolean bold = finalUsernameStyle != null && finalUsernameStyle.isBold();
                    boolean italic = finalUsernameStyle != null && finalUsernameStyle.isItalic();

                    if (finalUsernameGradient.isRainbow()) {
                        usernameMsg = AdventureConverter.applyRainbow(
                            username, finalUsernameGradient.getPhase(), bold, italic);
                        LOGGER.fine("[Chat] Applied rainbow to username: " + username);
                    } else if (finalUsernameGradient.isGradient()) {
                        usernameMsg = AdventureConverter.applyGradient(
                            username,
                            finalUsernameGradient.getStartColor(),
                            finalUsernameGradient.getEndColor(),
                            bold, italic);
                        LOGGER.fine("[Chat] Applied gradient to username: " + username);
                    } else {
                        usernameMsg = Message.raw(username).color("#ffffff");
                    }
                } else if (finalUsernameStyle != null) {
                    // A style without a color still gets white, the same default used when there
                    // is no prefix.
                    usernameMsg = Message.raw(username);
                    if (finalUsernameStyle.getColor() != null) {
                        usernameMsg = usernameMsg.color(finalUsernameStyle.getColor());
                    } else {
                        usernameMsg = usernameMsg.color("#ffffff");
                    }
                    if (finalUsernameStyle.isBold()) {
                        usernameMsg = usernameMsg.bold(true);
                    }
                    if (finalUsernameStyle.isItalic()) {
                        usernameMsg = usernameMsg.italic(true);
                    }
                } else {
                    usernameMsg = Message.raw(username).color("#ffffff");
                }

                // Message text styling from suffix (applies to ": Message" part)
                // Bold/italic from the prefix also carry over to the message
                boolean msgBold = (finalMessageStyle != null && finalMessageStyle.isBold())
                    || (finalUsernameStyle != null && finalUsernameStyle.isBold());
                boolean msgItalic = (finalMessageStyle != null && finalMessageStyle.isItalic())
                    || (finalUsernameStyle != null && finalUsernameStyle.isItalic());
                String msgText = ": " + message;

                Message messageMsg;
                // With a gradient, the colon is split off in white so the gradient covers only the
                // message text. Without one, the whole ": message" shares a single color.
                if (finalMessageGradient != null) {
                    // Colon part with white color
                    Message colonMsg = Message.raw(": ").color("#ffffff");
                    if (msgBold) colonMsg = colonMsg.bold(true);
                    if (msgItalic) colonMsg = colonMsg.italic(true);

                    // Message part with gradient
                    Message textMsg;
                    if (finalMessageGradient.isRainbow()) {
                        textMsg = AdventureConverter.applyRainbow(
                            message,
                            finalMessageGradient.getPhase(),
                            msgBold, msgItalic);
                        LOGGER.fine("[Chat] Applied rainbow to message");
                    } else if (finalMessageGradient.isGradient()) {
                        textMsg = AdventureConverter.applyGradient(
                            message,
                            finalMessageGradient.getStartColor(),
                            finalMessageGradient.getEndColor(),
                            msgBold, msgItalic);
                        LOGGER.fine("[Chat] Applied gradient to message");
                    } else {
                        textMsg = Message.raw(message).color("#ffffff");
                        if (msgBold) textMsg = textMsg.bold(true);
                        if (msgItalic) textMsg = textMsg.italic(true);
                    }

                    messageMsg = Message.join(colonMsg, textMsg);
                } else {
                    // Use solid color or default, plus bold/italic
                    messageMsg = Message.raw(msgText);
                    if (finalMessageStyle != null && finalMessageStyle.getColor() != null) {
                        messageMsg = messageMsg.color(finalMessageStyle.getColor());
                    } else {
                        messageMsg = messageMsg.color("#ffffff");
                    }
                    if (msgBold) messageMsg = messageMsg.bold(true);
                    if (msgItalic) messageMsg = messageMsg.italic(true);
                }

                // Level after name if configured
                Message levelMsg = Message.raw("");
                // after_name puts the level between the name and the colon: "Steve [Lv.25]: hi".
                if (finalLevelStr != null && "after_name".equals(levelPosition)) {
                    levelMsg = Message.raw(" [" + finalLevelStr + "]").color(finalLevelColor);
                }

                // Combine: prefix + username + levelAfterName + messageWithColon
                return Message.join(prefix, usernameMsg, levelMsg, messageMsg);
            });

        } catch (Exception e) {
            // Setup errors are logged with a stack trace, and the event keeps whatever formatter
            // it already had.
            LOGGER.warning("Chat formatting error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Localizes for the given player. A missing definition or title yields the literal "[unknown]"
     * instead of null, so the nametag still shows a bracketed placeholder.
     */
    private String getFormattedTitle(Player player, String achievementId) {
        AchievementDefinition def = config.getAchievement(achievementId);
        if (def != null && def.getTitle() != null) {
            return service.getLocalizedTitle(player, def.getTitle().getId());
        }
        return "[unknown]";
    }

    /**
     * Returns null when the player has no usable active title; the text is localized without a
     * player.
     */
    public String getActiveTitleText(UUID playerId) {
        AchievementDefinition definition = activeTitleDefinition(playerId);
        return definition != null ? service.getLocalizedTitle(null, definition.getTitle().getId()) : null;
    }

    public String getActiveTitleColor(UUID playerId) {
        AchievementDefinition definition = activeTitleDefinition(playerId);
        return definition != null ? definition.getTitle().getColor() : null;
    }

    /**
     * Only a title the player has unlocked, whose definition has a title with an id, counts; every
     * other state yields null. The short-circuit on a null id also keeps data.hasUnlocked from
     * running when data is null.
     */
    private AchievementDefinition activeTitleDefinition(UUID playerId) {
        if (playerId == null) {
            return null;
        }

        PlayerAchievementData data = service.getPlayerData(playerId);
        String achievementId = data != null ? data.getActiveTitle() : null;
        if (achievementId == null || !data.hasUnlocked(achievementId)) {
            return null;
        }

        AchievementDefinition definition = config.getAchievement(achievementId);
        return definition != null && definition.getTitle() != null && definition.getTitle().getId() != null ? definition : null;
    }

    /**
     * A definition with a title returns its color as is, even when null or empty. A missing
     * definition or title falls back to the configured default color, while chat also falls back
     * when the color is empty.
     */
    public String getTitleColor(String achievementId) {
        AchievementDefinition def = config.getAchievement(achievementId);
        if (def != null && def.getTitle() != null) {
            return def.getTitle().getColor();
        }
        return config.getDisplayConfig().titleColor;
    }

    /**
     * Remove title display from a player.
     */
    public void removeTitle(Player player, Holder<EntityStore> holder) {
        // If the nameplates integration cleared the title, the component is left alone; otherwise
        // the component path below runs.
        if (NameplatesIntegration.isAvailable() && NameplatesIntegration.clearTitle(player.getUuid())) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        String username = player.getPlayerRef().getUsername();

        world.execute(() -> {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> playerRef = player.getReference();

                Nameplate nameplate = store.getComponent(playerRef, Nameplate.getComponentType());
                // Resets to the bare username, so any level added by formatNametag disappears as
                // well.
                if (nameplate != null) {
                    // Reset to just the username, no title
                    nameplate.setText(username);
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to remove title for " + username + ": " + e.getMessage());
            }
        });
    }

    /**
     * Refresh a player's title display.
     */
    public void refreshTitle(Player player) {
        // Without data there is nothing to show. The holder is looked up by UUID and passed
        // through, while the nametag code reads the entity from the world store instead.
        PlayerAchievementData data = service.getPlayerData(player);
        if (data == null) {
            return;
        }

        updatePlayerTitle(player, plugin.getPlayerHolder(player.getUuid()), data);
    }

}

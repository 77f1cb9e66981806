package com.talmevia.achievements.integration;

import com.kyuubisoft.core.api.CoreAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.query.QueryOptions;

/**
 * Optional integration with LuckPerms for player groups and chat prefixes.
 * Checks that the LuckPerms classes are present before using the API.
 */
public class LuckPermsIntegration {
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private boolean available = false;
    private boolean initialized = false;
    private boolean luckPermsClassesExist = false;
    /**
     * Held as Object and cast to LuckPerms at each use, only after the class probe has passed.
     */
    private Object luckPermsApi = null;

    /**
     * Try to initialize LuckPerms integration.
     * Returns true if LuckPerms is available right now.
     * Can be called again later if LuckPerms wasn't ready.
     */
    public boolean initialize() {
        // First check if LuckPerms classes exist
        try {
            // Probes for the class by name before any LuckPerms type is used. When it is missing,
            // no later call touches the API.
            Class.forName("net.luckperms.api.LuckPermsProvider");
            luckPermsClassesExist = true;
        } catch (ClassNotFoundException e) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("LuckPerms not found - using achievement titles only in chat");
            }
            luckPermsClassesExist = false;
            initialized = true;
            available = false;
            return false;
        }

        // Try to get the API
        return tryInitializeApi();
    }

    /**
     * Try to get the LuckPerms API.
     * Called from initialize() and also lazily in isAvailable().
     */
    private synchronized boolean tryInitializeApi() {
        // luckPermsClassesExist is set only by initialize(). Before initialize() has run, this
        // method and isAvailable() always return false.
        if (!luckPermsClassesExist) {
            return false;
        }

        // Already have a working API?
        if (available && luckPermsApi != null) {
            return true;
        }

        try {
            // LuckPermsProvider.get() throws IllegalStateException while LuckPerms has not
            // finished loading. initialized is left unchanged here, and because available is
            // false, every later isAvailable() call retries.
            luckPermsApi = LuckPermsProvider.get();
            available = true;
            initialized = true;

            if (CoreAPI.isDebug()) {
                LOGGER.info("LuckPerms API connected - chat prefixes will be combined with achievement titles");
            }
            return true;
        } catch (IllegalStateException e) {
            // LuckPerms not ready yet - this is OK, we'll try again later
            LOGGER.fine("LuckPerms not yet ready - will retry on next access");
            available = false;
            return false;
        } catch (Exception e) {
            LOGGER.warning("Failed to initialize LuckPerms integration: " + e.getMessage());
            available = false;
            // Even after this failure isAvailable() keeps retrying, since it retries whenever
            // available is false.
            initialized = true;
            return false;
        }
    }

    /**
     * Check if LuckPerms is available. Tries to initialize if not yet done.
     */
    public boolean isAvailable() {
        // If we already have the API, we're good
        if (available && luckPermsApi != null) {
            return true;
        }

        // If classes don't exist, never available
        if (!luckPermsClassesExist) {
            return false;
        }

        // Try to initialize if not done yet or failed before
        if (!initialized || !available) {
            tryInitializeApi();
        }

        return available;
    }

    /**
     * Get list of LuckPerms groups for a player.
     * Returns the primary group plus the groups from the user's group nodes.
     */
    public List<String> getPlayerGroups(UUID playerId) {
        // The primary group comes first, then node groups in node order, without duplicates. On
        // any failure the list is empty, never null.
        List<String> groups = new ArrayList<>();

        if (isAvailable() && luckPermsApi != null) {
            try {
                LuckPerms lp = (LuckPerms) luckPermsApi;
                User user = lp.getUserManager().getUser(playerId);

                // User might not be in LuckPerms' cache when they first join
                if (user == null) {
                    // Try to load user from LuckPerms' storage
                    LOGGER.fine("User " + playerId + " not in LuckPerms cache, trying to load...");
                    try {
                        // getUser only sees users already cached by LuckPerms. join() blocks the
                        // calling thread until the storage load finishes.
                        user = lp.getUserManager().loadUser(playerId).join();
                    } catch (Exception loadEx) {
                        LOGGER.fine("Could not load user from LuckPerms: " + loadEx.getMessage());
                        return groups;
                    }
                }

                if (user == null) {
                    LOGGER.fine("User " + playerId + " not found in LuckPerms");
                    return groups;
                }

                // Get primary group
                String primaryGroup = user.getPrimaryGroup();
                if (primaryGroup != null) {
                    groups.add(primaryGroup);
                }

                // Get groups from the user's group nodes
                for (Node node : user.getNodes()) {
                    String key = node.getKey();
                    if (key.startsWith("group.")) {
                        // 6 is the length of "group.", so "group.vip" becomes "vip".
                        String groupName = key.substring(6);
                        if (!groups.contains(groupName)) {
                            groups.add(groupName);
                        }
                    }
                }

                LOGGER.fine("LuckPerms groups for " + playerId + ": " + groups);
            } catch (Exception e) {
                LOGGER.warning("Could not get LuckPerms groups for " + playerId + ": " + e.getMessage());
            }
        } else {
            LOGGER.fine("LuckPerms not available for group lookup");
        }

        return groups;
    }

    /**
     * Get the primary group name of a player.
     */
    public String getPlayerPrimaryGroupName(UUID playerId) {
        if (isAvailable() && luckPermsApi != null) {
            try {
                LuckPerms lp = (LuckPerms) luckPermsApi;
                // Unlike getPlayerGroups and getPlayerPrefix, this does not load the user, so a
                // player missing from the LuckPerms cache gets null.
                User user = lp.getUserManager().getUser(playerId);
                if (user == null) {
                    return null;
                }
                return user.getPrimaryGroup();
            } catch (Exception e) {
                LOGGER.fine("Could not get LuckPerms primary group for " + playerId + ": " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * LuckPerms prefix result containing text and color.
     */
    public static class PrefixResult {
        private final String prefix;
        private final String color;
        private final String rawPrefix;  // Original prefix with color codes

        public PrefixResult(String prefix, String color) {
            // With this constructor the raw prefix equals the display text.
            this(prefix, color, prefix);
        }

        public PrefixResult(String prefix, String color, String rawPrefix) {
            this.prefix = prefix;
            this.color = color;
            this.rawPrefix = rawPrefix;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getColor() {
            // Falls back to the same grey as legacy code &7 when no colour could be extracted.
            return color != null ? color : "#AAAAAA";
        }

        /**
         * Get the raw prefix with color codes preserved (for formatter).
         */
        public String getRawPrefix() {
            return rawPrefix;
        }
    }

    /**
     * Get LuckPerms prefix for a player with color extraction.
     * Checks user's cached metadata first, then falls back to group.
     */
    public PrefixResult getPlayerPrefix(UUID playerId) {
        if (isAvailable() && luckPermsApi != null) {
            try {
                LuckPerms lp = (LuckPerms) luckPermsApi;
                User user = lp.getUserManager().getUser(playerId);

                if (user == null) {
                    // User might not be in cache yet - try loading them
                    LOGGER.fine("User " + playerId + " not in cache, loading...");
                    try {
                        user = lp.getUserManager().loadUser(playerId).join();
                    } catch (Exception loadEx) {
                        LOGGER.fine("Could not load user from LuckPerms: " + loadEx.getMessage());
                        return null;
                    }
                }

                if (user == null) {
                    LOGGER.fine("User " + playerId + " not found in LuckPerms");
                    return null;
                }

                String prefix = null;

                // Try 1: Get prefix from user's cached metadata (contextual)
                try {
                    // Lookup order: user contextual, user non-contextual, primary group
                    // contextual, then non-contextual, then raw group nodes. Each stage runs only
                    // while prefix is still null, and a failing stage is logged and skipped.
                    CachedMetaData metaData = user.getCachedData().getMetaData(QueryOptions.defaultContextualOptions());
                    prefix = metaData.getPrefix();
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("LuckPerms user prefix (contextual): " + prefix);
                    }
                } catch (Exception e) {
                    LOGGER.fine("Could not get contextual metadata: " + e.getMessage());
                }

                // Try 2: Get prefix from user's metadata (non-contextual)
                if (prefix == null) {
                    try {
                        CachedMetaData metaData = user.getCachedData().getMetaData(QueryOptions.nonContextual());
                        prefix = metaData.getPrefix();
                        if (CoreAPI.isDebug()) {
                            LOGGER.info("LuckPerms user prefix (non-contextual): " + prefix);
                        }
                    } catch (Exception e) {
                        LOGGER.fine("Could not get non-contextual metadata: " + e.getMessage());
                    }
                }

                // Try 3: If no user prefix, try their primary group
                if (prefix == null) {
                    String primaryGroup = user.getPrimaryGroup();
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Trying primary group prefix: " + primaryGroup);
                    }

                    if (primaryGroup != null) {
                        // getGroup returns only groups LuckPerms has loaded. For any other group,
                        // no prefix is found here.
                        Group group = lp.getGroupManager().getGroup(primaryGroup);
                        if (group != null) {
                            // Try contextual first
                            try {
                                CachedMetaData groupMeta = group.getCachedData().getMetaData(QueryOptions.defaultContextualOptions());
                                prefix = groupMeta.getPrefix();
                                if (CoreAPI.isDebug()) {
                                    LOGGER.info("LuckPerms group prefix (contextual): " + prefix);
                                }
                            } catch (Exception e) {
                                LOGGER.fine("Could not get group contextual metadata: " + e.getMessage());
                            }

                            // Try non-contextual
                            if (prefix == null) {
                                try {
                                    CachedMetaData groupMeta = group.getCachedData().getMetaData(QueryOptions.nonContextual());
                                    prefix = groupMeta.getPrefix();
                                    if (CoreAPI.isDebug()) {
                                        LOGGER.info("LuckPerms group prefix (non-contextual): " + prefix);
                                    }
                                } catch (Exception e) {
                                    LOGGER.fine("Could not get group non-contextual metadata: " + e.getMessage());
                                }
                            }

                            // Try to get prefix from nodes directly
                            if (prefix == null) {
                                if (CoreAPI.isDebug()) {
                                    LOGGER.info("Searching group nodes directly for prefix...");
                                }
                                // Only the primary group's own nodes are scanned. The first
                                // matching node in iteration order wins, whatever its priority.
                                for (Node node : group.getNodes()) {
                                    String key = node.getKey();
                                    if (CoreAPI.isDebug()) {
                                        LOGGER.info("  Group node: " + key);
                                    }

                                    // Accepts "meta.prefix.TEXT" or "prefix.{priority}.TEXT" node keys
                                    if (key.startsWith("meta.prefix.")) {
                                        // Everything after "meta.prefix." is used as the prefix
                                        prefix = key.substring("meta.prefix.".length());
                                        if (CoreAPI.isDebug()) {
                                            LOGGER.info("Found meta.prefix node: '" + prefix + "'");
                                        }
                                        break;
                                    } else if (key.startsWith("prefix.")) {
                                        // Format: prefix.{priority}.{value}
                                        int firstDot = key.indexOf('.');
                                        int secondDot = key.indexOf('.', firstDot + 1);
                                        // Example: "prefix.100.[VIP]" yields "[VIP]". The priority
                                        // segment is skipped, not compared. "prefix.100" has no
                                        // second dot, so secondDot is -1 and the node is passed
                                        // over.
                                        if (secondDot > firstDot) {
                                            prefix = key.substring(secondDot + 1);
                                            if (CoreAPI.isDebug()) {
                                                LOGGER.info("Found prefix node: '" + prefix + "'");
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (prefix != null && CoreAPI.isDebug()) {
                                    LOGGER.info("Final prefix from nodes: '" + prefix + "'");
                                }
                            }
                        } else {
                            if (CoreAPI.isDebug()) {
                                LOGGER.info("Group '" + primaryGroup + "' not found in LuckPerms");
                            }
                        }
                    }
                }

                // An empty prefix counts as none, so a non-null PrefixResult always carries a
                // non-empty raw prefix.
                if (prefix == null || prefix.isEmpty()) {
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("No prefix found in LuckPerms for " + playerId);
                    }
                    return null;
                }

                // Extract color from prefix
                String color = extractColor(prefix);

                // Clean prefix (remove color codes for text)
                String cleanPrefix = stripColorCodes(prefix);

                if (CoreAPI.isDebug()) {
                    LOGGER.info("LuckPerms prefix result: text='" + cleanPrefix + "', rawPrefix='" + prefix + "', color=" + color);
                }

                // Return with raw prefix for colorful formatting
                return new PrefixResult(cleanPrefix, color, prefix);
            } catch (Exception e) {
                LOGGER.warning("Error getting LuckPerms prefix for " + playerId + ": " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        } else {
            LOGGER.fine("LuckPerms not available for prefix lookup");
        }
        return null;
    }

    /**
     * Get player's suffix from LuckPerms.
     */
    public String getPlayerSuffix(UUID playerId) {
        if (isAvailable() && luckPermsApi != null) {
            try {
                LuckPerms lp = (LuckPerms) luckPermsApi;
                User user = lp.getUserManager().getUser(playerId);
                if (user == null) {
                    return null;
                }
                // Reads the user's default cached metadata without explicit query options. Only
                // cached users are seen, and null is returned when there is no suffix.
                CachedMetaData metaData = user.getCachedData().getMetaData();
                return metaData.getSuffix();
            } catch (Exception e) {
                LOGGER.fine("Could not get LuckPerms suffix for " + playerId + ": " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Get player's primary LuckPerms group.
     * Same lookup as getPlayerPrimaryGroupName.
     */
    public String getPlayerPrimaryGroup(UUID playerId) {
        if (isAvailable() && luckPermsApi != null) {
            try {
                LuckPerms lp = (LuckPerms) luckPermsApi;
                User user = lp.getUserManager().getUser(playerId);
                if (user == null) {
                    return null;
                }
                return user.getPrimaryGroup();
            } catch (Exception e) {
                LOGGER.fine("Could not get LuckPerms group for " + playerId + ": " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Strip legacy color codes and MiniMessage tags from a prefix.
     * Supports:
     * - Legacy codes: &0-&f, §0-§f (old Minecraft style)
     * - MiniMessage: <color>, <#hex>, <gradient:colors>, <rainbow>, etc.
     */
    public String stripColorCodes(String text) {
        if (text == null) {
            return null;
        }

        // Remove hex color codes (&#RRGGBB)
        String result = text.replaceAll("&#[0-9a-fA-F]{6}", "");

        // Remove legacy color codes (&X and §X where X is 0-9, a-f, k-o, r)
        result = result.replaceAll("[&§][0-9a-fk-or]", "");

        // Remove MiniMessage tags like <color>, <#hex>, <gradient:...>, </gradient>, etc.
        result = result.replaceAll("<[^>]+>", "");

        // The legacy pattern is case-sensitive, so only lowercase code letters are removed. Anything
        // from '<' to the next '>' is dropped, so "a<b>c" becomes "ac".
        return result.trim();
    }

    /**
     * Extract the color from a prefix string.
     * Supports legacy Minecraft color codes (&X, §X), &#RRGGBB hex codes, and MiniMessage gradients.
     */
    public String extractColor(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        // Check for MiniMessage rainbow (we can't really map this, use a default)
        if (text.contains("<rainbow>")) {
            // Checked before gradients, so a prefix with both tags always gets this colour. It is
            // the same value as the legacy code &c.
            return "#FF5555";
        }

        // Check for MiniMessage gradient - use first color
        if (text.contains("<gradient:")) {
            int start = text.indexOf("<gradient:#");
            // Example: for "<gradient:#FF0000:#00FF00>Admin", start is 0, so substring(10, 17)
            // gives "#FF0000". The bound needs at least one character after the hex. A gradient
            // that starts with a named colour gives start -1 and falls through to the checks
            // below.
            if (start >= 0 && start + 18 <= text.length()) {
                // <gradient:#RRGGBB:...
                return text.substring(start + 10, start + 17);
            }
        }

        // Check for hex color code
        if (text.contains("&#")) {
            // Find hex pattern &#RRGGBB
            int idx = text.indexOf("&#");
            // Example: for "&#FF8800Admin", idx is 0 and substring(1, 8) returns "#FF8800",
            // dropping the '&'. Fewer than six characters after "&#" skips this branch.
            if (idx + 8 <= text.length()) {
                return text.substring(idx + 1, idx + 8);
            }
        }

        // Check legacy color codes and convert to hex
        for (int i = 0; i < text.length() - 1; i++) {
            // The loop stops one short of the end, so charAt(i + 1) stays in range and a trailing
            // '&' is ignored. Format codes k-o and r map to null and scanning goes on: "&l&6VIP"
            // yields "#FFAA00".
            char c = text.charAt(i);
            if (c == '&' || c == '§') {
                char code = Character.toLowerCase(text.charAt(i + 1));
                String hex = legacyToHex(code);
                if (hex != null) {
                    return hex;
                }
            }
        }

        return null;
    }

    /**
     * Get all LuckPerms groups with their prefixes.
     * Returns a Map of groupName -> prefix.
     */
    public Map<String, String> getAllGroupsWithPrefixes() {
        // LinkedHashMap keeps the order in which getLoadedGroups returned the groups. Groups
        // without a prefix are still present, mapped to null.
        Map<String, String> result = new LinkedHashMap<>();

        if (isAvailable() && luckPermsApi != null) {
            try {
                LuckPerms lp = (LuckPerms) luckPermsApi;

                // Get all loaded groups
                for (Group group : lp.getGroupManager().getLoadedGroups()) {
                    String groupName = group.getName();
                    String prefix = null;

                    try {
                        // Try to get prefix from group metadata
                        CachedMetaData meta = group.getCachedData().getMetaData(QueryOptions.nonContextual());
                        prefix = meta.getPrefix();
                    } catch (Exception e) {
                        LOGGER.fine("Could not get prefix for group " + groupName + ": " + e.getMessage());
                    }

                    // Clean prefix (remove color codes for text display)
                    if (prefix != null) {
                        // Only legacy codes are removed here; MiniMessage tags stay in the text. A
                        // prefix that is empty after stripping is stored as null, so callers check
                        // for one "no prefix" value.
                        prefix = prefix.replaceAll("[&§][0-9a-fk-or]", "").trim();
                        if (prefix.isEmpty()) {
                            prefix = null;
                        }
                    }

                    result.put(groupName, prefix);
                }

                if (CoreAPI.isDebug()) {
                    LOGGER.info("Enumerated " + result.size() + " LuckPerms groups");
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to enumerate LuckPerms groups: " + e.getMessage());
            }
        } else {
            if (CoreAPI.isDebug()) {
                LOGGER.info("LuckPerms not available for group enumeration");
            }
        }

        return result;
    }

    /**
     * Convert legacy Minecraft color code to hex color.
     */
    private String legacyToHex(char code) {
        // Expects a lowercased code character. Only 0-9 and a-f map to a colour; format codes
        // return null.
        return switch (code) {
            case '0' -> "#000000"; // Black
            case '1' -> "#0000AA"; // Dark Blue
            case '2' -> "#00AA00"; // Dark Green
            case '3' -> "#00AAAA"; // Dark Aqua
            case '4' -> "#AA0000"; // Dark Red
            case '5' -> "#AA00AA"; // Dark Purple
            case '6' -> "#FFAA00"; // Gold
            case '7' -> "#AAAAAA"; // Gray
            case '8' -> "#555555"; // Dark Gray
            case '9' -> "#5555FF"; // Blue
            case 'a' -> "#55FF55"; // Green
            case 'b' -> "#55FFFF"; // Aqua
            case 'c' -> "#FF5555"; // Red
            case 'd' -> "#FF55FF"; // Light Purple
            case 'e' -> "#FFFF55"; // Yellow
            case 'f' -> "#FFFFFF"; // White
            default -> null;
        };
    }
}

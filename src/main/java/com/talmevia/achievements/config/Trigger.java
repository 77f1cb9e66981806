package com.talmevia.achievements.config;

/**
 * Represents the trigger condition for an achievement.
 */
public class Trigger
{
    private String type;     // Trigger type (e.g. "item_break", "craft", "level_up")
    private String target;   // Target identifier (optional, e.g. vanilla assetId or "any")
    private int count;       // Number of required actions

    public Trigger() {}

    public Trigger(String type, String target, int count)
    {
        this.type = type;
        this.target = target;
        this.count = count;
    }

    public String getType()
    {
        // A missing type reads as "manual".
        return type != null ? type : "manual";
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /**
     * Checks if this trigger matches a specific target.
     * Supports:
     * - "any" or null: matches everything
     * - "any_mob": matches any NPC (non-player)
     * - "any_player": matches any player
     * - Exact match with config targets
     * - Multiple targets (comma-separated)
     * - Wildcard patterns with *
     *
     * @param actualTarget The actual target from the event
     * @return true if this trigger matches
     */
    public boolean matchesTarget(String actualTarget)
    {
        // Null or "any" matches even when the event has no target.
        if (target == null || target.isEmpty() || target.equals("any"))
        {
            return true; // Matches everything
        }

        // Every other target needs a concrete value to compare.
        if (actualTarget == null)
        {
            return false;
        }

        // Support multiple targets (comma-separated)
        if (target.contains(","))
        {
            // Each piece is trimmed, so "Ore_Iron, Ore_Gold" matches either ID.
            String[] targets = target.split(",");
            for (String t : targets)
            {
                if (matchesSingleTarget(t.trim(), actualTarget))
                {
                    return true;
                }
            }
            return false;
        }

        return matchesSingleTarget(target, actualTarget);
    }

    private boolean matchesSingleTarget(String singleTarget, String actualTarget)
    {
        // Built-in wildcards
        if (singleTarget.equals("any_mob") && !actualTarget.contains("player"))
        {
            return true;
        }
        // Both built-ins use a case-sensitive substring test on "player": "Player_1" contains no
        // "player", so it counts as a mob.
        if (singleTarget.equals("any_player") && actualTarget.contains("player"))
        {
            return true;
        }

        // Exact match
        if (singleTarget.equals(actualTarget))
        {
            return true;
        }

        // Custom wildcard patterns (e.g. "Wild_*" matches "Wild_Chicken", "Wild_Cow")
        if (singleTarget.indexOf('*') >= 0)
        {
            // A pattern with * is decided by the wildcard matcher alone; no prefix check follows.
            return matchesWildcard(singleTarget, actualTarget);
        }

        // Prefix match (e.g. "Tool_Pickaxe" matches "Tool_Pickaxe_Iron")
        if (singleTarget.endsWith("_"))
        {
            if (actualTarget.startsWith(singleTarget))
            {
                return true;
            }
        }
        else
        {
            // Without a trailing underscore one is added, so "Tool_Pickaxe" matches
            // "Tool_Pickaxe_Iron" but not "Tool_PickaxeIron".
            if (actualTarget.startsWith(singleTarget + "_"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches a wildcard pattern against a value.
     * Supports multiple * wildcards (e.g. "*Ore_*" or "Furniture_*_Table").
     */
    static boolean matchesWildcard(String pattern, String value)
    {
        // Split pattern on * and match segments in order
        String[] parts = pattern.split("\\*", -1);
        // The split keeps trailing empty segments (limit -1): "*A*" gives ["", "A", ""], so A is a
        // middle segment found anywhere rather than anchored at the end.
        int pos = 0;

        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            if (part.isEmpty()) continue; // Skip empty segments from consecutive * or leading/trailing *

            if (i == 0)
            {
                // First segment: must match at start
                if (!value.startsWith(part))
                {
                    return false;
                }
                // pos marks where matched text ends; later segments must start at or after it, so
                // "ab*bc" against "abc" fails although it starts with "ab" and ends with "bc".
                pos = part.length();
            }
            else if (i == parts.length - 1)
            {
                // Last segment: must match at end
                return value.length() - part.length() >= pos && value.endsWith(part);
            }
            else
            {
                // Middle segment: find next occurrence after current position
                int found = value.indexOf(part, pos);
                if (found < 0)
                {
                    return false;
                }
                // Takes the leftmost occurrence; later segments search only after it.
                pos = found + part.length();
            }
        }

        // Reached when the pattern ends with * or is only stars, leaving nothing anchored at the
        // end.
        return true;
    }

    /**
     * Checks if target is empty meaning matches anything.
     */
    public boolean isAnyTarget()
    {
        return target == null || target.isEmpty() || target.equals("any");
    }

    @Override
    public String toString()
    {
        return "Trigger{type='" + type + "', target='" + target + "', count=" + count + "}";
    }
}

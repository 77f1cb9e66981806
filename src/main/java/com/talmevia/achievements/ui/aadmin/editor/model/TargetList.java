package com.talmevia.achievements.ui.aadmin.editor.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tiny helpers for the editor's comma-separated target field.
 *
 * <p>A target is stored as one string; the editor works on its parts. Parts may be the wildcard {@value #ANY},
 * the wildcards {@code any_mob}/{@code any_player}, exact ids, patterns containing {@code *} or ending in an
 * underscore, and {@link #GROUP_PREFIX group} targets.
 */
public final class TargetList
{
    /** The "anything" wildcard. */
    public static final String ANY = "any";

    /** Prefix marking a whole entity-group target. */
    public static final String GROUP_PREFIX = "group:";

    private TargetList()
    {
    }

    /** Splits stored {@code target} into trimmed parts in their original casing, deduped ignoring case. Empty when blank. */
    public static List<String> split(String target)
    {
        List<String> out = new ArrayList<>();
        if(target == null || target.isBlank())
            return out;
        Set<String> seen = new LinkedHashSet<>();
        for(String part : target.split(","))
        {
            String t = part.trim();
            // The first spelling wins, so "Zombie, zombie" gives ["Zombie"].
            if(t.isEmpty() || !seen.add(t.toLowerCase(Locale.ROOT)))
                continue;
            out.add(t);
        }
        return out;
    }

    /** Joins parts back to the stored form, or null when no part is left. */
    public static String join(List<String> targets)
    {
        // Joining then re-splitting drops blank and case-duplicate parts and splits any part
        // holding a comma, e.g. ["a", " ", "A"] gives "a".
        List<String> clean = split(targets == null ? null : String.join(",", targets));
        return clean.isEmpty() ? null : String.join(",", clean);
    }

    /** Whether {@code target} is blank or the plain wildcard. */
    public static boolean isAny(String target)
    {
        // Unlike isWildcard, this match is case sensitive, so "ANY" is not treated as any here.
        return target == null || target.isBlank() || ANY.equals(target.trim());
    }

    /** Whether {@code target} is one of the wildcards {@code any}, {@code any_mob} or {@code any_player}, in any casing. */
    public static boolean isWildcard(String target)
    {
        return target != null && (ANY.equalsIgnoreCase(target) || "any_mob".equalsIgnoreCase(target)
            || "any_player".equalsIgnoreCase(target));
    }

    /** Whether {@code target} is a pattern: a {@code *} anywhere or a trailing underscore. */
    public static boolean isPattern(String target)
    {
        return target != null && (target.indexOf('*') >= 0 || target.endsWith("_"));
    }

    /**
     * Whether a raw field entry could become a target part once trimmed: 1 to 64 characters of letters, digits,
     * {@code _}, {@code *}, {@code :} and {@code -}.
     */
    public static boolean isTypable(String text)
    {
        return text != null && text.trim().matches("[A-Za-z0-9_*:\\-]{1,64}");
    }

    /** The stored form of one entity-group name, with the group prefix; empty for a blank name. */
    public static String group(String name)
    {
        if(name == null || name.isBlank())
            return "";
        // A name that already has the prefix is returned as is, so "group:undead" does not become
        // "group:group:undead".
        return name.startsWith(GROUP_PREFIX) ? name : GROUP_PREFIX + name;
    }

    /** Whether {@code target} is an entity-group target. */
    public static boolean isGroup(String target)
    {
        return target != null && target.startsWith(GROUP_PREFIX);
    }

    /** The group name of a group target, or null when the target is no group. */
    public static String groupName(String target)
    {
        return isGroup(target) ? target.substring(GROUP_PREFIX.length()) : null;
    }

    /**
     * Toggles a target in the list without letting wildcards coexist with other parts. A part already present
     * (ignoring case) is removed; a wildcard replaces the whole list; any other id drops the wildcards and is added.
     */
    public static List<String> toggle(List<String> targets, String id)
    {
        List<String> out = new ArrayList<>(targets == null ? List.of() : targets);
        if(id == null || id.isBlank())
            return out;
        String t = id.trim();
        // A match in any casing is removed and nothing is added, so toggling twice restores the
        // list.
        if(out.removeIf(x -> x.equalsIgnoreCase(t)))
            return out;
        // A wildcard replaces everything: [zombie, skeleton] toggled with any_mob gives [any_mob].
        if(isWildcard(t))
            return new ArrayList<>(List.of(t));
        // A concrete id drops every wildcard first, so it never sits beside any, any_mob or
        // any_player.
        out.removeIf(TargetList::isWildcard);
        out.add(t);
        return out;
    }

    /** The part at {@code index} removed, a no-op for an out-of-range index. */
    public static List<String> remove(List<String> targets, int index)
    {
        List<String> out = new ArrayList<>(targets == null ? List.of() : targets);
        if(index >= 0 && index < out.size())
            out.remove(index);
        return out;
    }

    /**
     * Joins a skill and a level text into a key, {@code "MINING:30"}, {@code "total:2000"}, a bare {@code "MINING"}
     * or a bare level. Nothing given comes back as null.
     */
    public static String skillLevel(String skill, String level)
    {
        String s = skill == null ? "" : skill.trim().toUpperCase(Locale.ROOT);
        // "total" in any casing is kept lowercase, giving keys like "total:2000".
        if(s.equals("TOTAL"))
            s = "total";
        String l = digits(level);
        if(s.isEmpty())
            return l.isEmpty() ? null : l;
        return l.isEmpty() ? s : s + ":" + l;
    }

    /** The skill part of a key, upper cased, null when there is none (a bare pure-number key). */
    public static String skillOf(String target)
    {
        if(target == null || target.isBlank())
            return null;
        String t = target.trim();
        int colon = t.indexOf(':');
        String s = colon >= 0 ? t.substring(0, colon) : t;
        // A pure-digit head has no skill: "30" and ":30" give null, and "mining:30" gives
        // "MINING".
        return s.isEmpty() || s.chars().allMatch(Character::isDigit) ? null : s.toUpperCase(Locale.ROOT);
    }

    /** The level part of a key as digits, empty when there is none. */
    public static String levelOf(String target)
    {
        if(target == null)
            return "";
        int colon = target.indexOf(':');
        // Without a colon the whole key is read as the level, so "MINING" gives "" and "30" gives
        // "30".
        return digits(colon >= 0 ? target.substring(colon + 1) : target);
    }

    /** Strips everything but digits, dropping leading zeros, capped at six digits. */
    public static String digits(String text)
    {
        if(text == null)
            return "";
        String d = text.replaceAll("[^0-9]", "");
        if(d.isEmpty())
            return "";
        // The lookahead keeps the last zero, so "000" gives "0" and "0045" gives "45". The cap
        // keeps the first six digits: "1234567" gives "123456".
        String trimmed = d.replaceFirst("^0+(?=\\d)", "");
        return trimmed.length() > 6 ? trimmed.substring(0, 6) : trimmed;
    }
}

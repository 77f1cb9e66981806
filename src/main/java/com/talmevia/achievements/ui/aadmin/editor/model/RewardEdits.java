package com.talmevia.achievements.ui.aadmin.editor.model;

import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The pure data rules behind the editor's rewards section: what kinds of reward exist, how the list is added to, removed from and edited, and which
 * rewards need something filled in.
 *
 * <p>Adding and removing work on a copy of the rewards and write the result back through the definition's setter. The total is capped at
 * {@link #MAX}.
 *
 * <p>A command reward counts as a console command unless its executor is the player.
 */
public final class RewardEdits
{
    /** Who runs a command reward, as stored in {@link Reward#setExecutor(String)}. */
    public static final String PLAYER = "player";
    public static final String CONSOLE = "console";

    /** The most rewards an achievement may hold. */
    public static final int MAX = 10;

    /** The xp a freshly added mmo xp reward starts at. */
    public static final int DEFAULT_MMO_XP = 100;

    /** The kinds of reward that may be added. */
    public enum Type
    {
        ITEM("item"), LOOTBAG("lootbag"), MMO_XP("mmo_xp"), COMMAND("command");

        private final String key;

        Type(String key)
        {
            this.key = key;
        }

        /** The stable key the reward is stored under in {@link Reward#getType()}. */
        public String key()
        {
            return key;
        }

        /** The language key for this kind's label. */
        public String labelKey()
        {
            return "aadmin.editor.rw.type." + key;
        }

        /** Whether this kind carries an amount (item and mmo xp). */
        public boolean hasAmount()
        {
            return this == ITEM || this == MMO_XP;
        }

        /** The kind with the given stable key, or null when there is none. */
        public static Type of(String key)
        {
            if(key == null)
                return null;
            String k = key.toLowerCase(Locale.ROOT);
            for(Type t : values())
                if(t.key.equals(k))
                    return t;
            return null;
        }
    }

    private RewardEdits()
    {
    }

    /** A fresh, mutable copy of the achievement's rewards (empty when there is no achievement). */
    public static List<Reward> list(AchievementDefinition def)
    {
        // The ArrayList copy is shallow. Adding or removing touches only this list, but its Reward
        // objects are the ones getRewards returned, so the field setters below edit them in place.
        return def == null ? new ArrayList<>() : new ArrayList<>(def.getRewards());
    }

    /** The reward at {@code index}, or null when out of range. */
    public static Reward at(AchievementDefinition def, int index)
    {
        List<Reward> list = list(def);
        // A negative or too-large index gives null rather than throwing, so every setter below
        // quietly does nothing for a stale row.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** Whether {@code r} is a command reward not run as the player. */
    public static boolean isConsoleCommand(Reward r)
    {
        // The type is matched ignoring case. A null, blank or unknown executor counts as console;
        // only "player" in any casing does not.
        return r != null && "command".equalsIgnoreCase(r.getType()) && !PLAYER.equalsIgnoreCase(r.getExecutor());
    }

    /** Whether any reward on the achievement is a console command. */
    public static boolean hasConsoleCommand(AchievementDefinition def)
    {
        for(Reward r : list(def))
            if(isConsoleCommand(r))
                return true;
        return false;
    }

    /** A new, empty reward of the given kind, with defaults for its amount or executor. */
    public static Reward create(Type type)
    {
        Reward r = new Reward();
        r.setType(type.key());
        switch(type)
        {
            case ITEM -> r.setAmount(1);
            case MMO_XP -> r.setAmount(DEFAULT_MMO_XP);
            case COMMAND -> r.setExecutor(PLAYER);
            case LOOTBAG -> { /* nothing to default */ }
        }
        return r;
    }

    /** Appends a new reward of the given kind. False when {@link #MAX} are already held. */
    public static boolean add(AchievementDefinition def, Type type)
    {
        List<Reward> list = list(def);
        // The cap is checked before creating the reward. A list already over MAX is refused and
        // left as it is.
        if(list.size() >= MAX)
            return false;
        list.add(create(type));
        def.setRewards(list);
        return true;
    }

    /** Removes the reward at {@code index}. False when out of range. */
    public static boolean remove(AchievementDefinition def, int index)
    {
        List<Reward> list = list(def);
        if(index < 0 || index >= list.size())
            return false;
        list.remove(index);
        def.setRewards(list);
        return true;
    }

    /** Sets the item reward's item id; a blank id clears it. */
    public static void item(AchievementDefinition def, int index, String itemId)
    {
        Reward r = at(def, index);
        if(r != null)
            r.setItemId(blankToNull(itemId));
    }

    /** Sets a reward's amount (item or mmo xp); kept at least 1. */
    public static void amount(AchievementDefinition def, int index, int amount)
    {
        Reward r = at(def, index);
        if(r != null)
            r.setAmount(Math.max(1, amount));
    }

    /** Sets the lootbag reward's bag id; a blank id clears it. */
    public static void lootbag(AchievementDefinition def, int index, String lootbagId)
    {
        Reward r = at(def, index);
        if(r != null)
            r.setLootbagId(blankToNull(lootbagId));
    }

    /** Sets the mmo xp reward's skill: a skill upper cased, {@code all} kept lowercase. */
    public static void skill(AchievementDefinition def, int index, String skill)
    {
        Reward r = at(def, index);
        if(r == null)
            return;
        String s = blankToNull(skill);
        // "all" in any casing is stored as lowercase "all"; any other skill is trimmed and upper
        // cased, so " mining " becomes "MINING".
        r.setSkill(s == null ? null : "all".equalsIgnoreCase(s.trim()) ? "all" : s.trim().toUpperCase(Locale.ROOT));
    }

    /** Sets the command, stripping any leading slashes; a blank command clears it. */
    public static void command(AchievementDefinition def, int index, String command)
    {
        Reward r = at(def, index);
        if(r == null)
            return;
        String c = command == null ? null : command.trim();
        // Trimming inside the loop strips repeated and spaced slashes, so " / /give x" becomes
        // "give x" and "//" clears the command.
        while(c != null && c.startsWith("/"))
            c = c.substring(1).trim();
        r.setCommand(blankToNull(c));
    }

    /** Sets who runs the command: the player, or otherwise the console. */
    public static void executor(AchievementDefinition def, int index, String executor)
    {
        Reward r = at(def, index);
        if(r != null)
            r.setExecutor(PLAYER.equalsIgnoreCase(executor) ? PLAYER : CONSOLE);
    }

    /** The id of the field a reward is missing, or null when it is complete or of an unknown kind. */
    public static String missing(Reward r)
    {
        // A reward with a null or unknown type is never reported as missing anything.
        Type t = r == null ? null : Type.of(r.getType());
        if(t == null)
            return null;
        return switch(t)
        {
            // Only the id, skill or command is checked; amounts are not, since the amount setter
            // keeps them at least 1.
            case ITEM -> blankToNull(r.getItemId()) == null ? "item" : null;
            case LOOTBAG -> blankToNull(r.getLootbagId()) == null ? "lootbag" : null;
            case MMO_XP -> blankToNull(r.getSkill()) == null ? "skill" : null;
            case COMMAND -> blankToNull(r.getCommand()) == null ? "command" : null;
        };
    }

    /** Parses a whole number out of a typed amount, keeping only its digits: -1 when there are none, capped at 999999999. */
    public static int number(String text)
    {
        if(text == null)
            return -1;
        // Signs and separators are dropped, so "-5" gives 5 and "1,000" gives 1000.
        String digits = text.replaceAll("[^0-9]", "");
        if(digits.isEmpty())
            return -1;
        // Nine digits always fit in an int, while ten may pass 2147483647. Leading zeros count
        // here, so "0000000001" gives the cap.
        if(digits.length() > 9)
            return 999_999_999;
        return Integer.parseInt(digits);
    }

    private static String blankToNull(String s)
    {
        return s == null || s.isBlank() ? null : s;
    }
}

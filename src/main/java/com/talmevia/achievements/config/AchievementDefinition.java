/*
 * Holds one achievement's settings as read from JSON, with getters that supply defaults for values
 * left unset. Requirements are kept as a raw Object so that either a single ID string or a list of
 * IDs is accepted, and getRequiresList turns both forms into a list of strings. A runtime-only set
 * records which requirement IDs have been marked fulfilled; because it is transient, Gson neither
 * writes nor reads it.
 */
package com.talmevia.achievements.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a single achievement definition.
 */
public class AchievementDefinition
{
    private String id;
    private String category;
    private String icon;        // Texture path e.g. "achievements/icons/crafting.png"
    private String iconItem;    // Item ID for item icon fallback e.g. "Weapon_Sword_Battleaxe_Iron"
    private boolean hidden = false;  // If true, title/description are hidden until unlocked
    private Title title;
    private Trigger trigger;
    private List<Reward> rewards = new ArrayList<>();
    /**
     * Holds whatever the JSON gave: Gson maps a JSON string to String and a JSON array to a List,
     * and getRequiresList handles both.
     */
    private Object requires;  // Can be String or List<String>
    private boolean showRequires = true;  // If true, display requirements in detail view
    private String difficulty = "normal";
    private boolean custom = false;
    private AdditionalInfo additionalInfo;

    // Transient: tracks which requirements have been marked as fulfilled
    private transient Set<String> fulfilledRequirements = new HashSet<>();

    public AchievementDefinition() {}

    public AchievementDefinition(String id, String category, Title title, Trigger trigger)
    {
        this.id = id;
        this.category = category;
        this.title = title;
        this.trigger = trigger;
        // The icon path is built from the category, so category "crafting" gives
        // "achievements/icons/crafting.png".
        this.icon = "achievements/icons/" + category + ".png";
    }

    public String getId()
    {
        return id;
    }

    public String getCategory()
    {
        // Unset categories fall back to "progression", so callers never get null here.
        return category != null ? category : "progression";
    }

    public String getIcon()
    {
        return icon != null ? icon : "achievements/icons/unknown.png";
    }

    public String getIconItem()
    {
        return iconItem;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public Title getTitle()
    {
        return title;
    }

    public Trigger getTrigger()
    {
        return trigger;
    }

    public List<Reward> getRewards()
    {
        // Returns the stored list itself rather than a copy, so a caller's edits change this
        // definition; when rewards is null the shared empty list is returned, and it rejects
        // additions.
        return rewards != null ? rewards : Collections.emptyList();
    }

    public boolean hasItemReward()
    {
        if (rewards == null) return false;
        for (Reward r : rewards)
        {
            // Comparing from the literal keeps a reward with a null type from throwing; such a
            // reward just does not count.
            if ("item".equals(r.getType())) return true;
        }
        return false;
    }

    public String getDifficulty()
    {
        return difficulty != null ? difficulty : "normal";
    }

    public boolean getShowRequires()
    {
        return showRequires;
    }

    /**
     * Returns the list of requirement achievement IDs.
     * Handles both String (single) and List (multiple) formats.
     */
    public List<String> getRequiresList()
    {
        if (requires == null)
        {
            return Collections.emptyList();
        }

        if (requires instanceof String)
        {
            // A single ID string becomes a one-element list.
            return Collections.singletonList((String) requires);
        }

        if (requires instanceof List)
        {
            List<?> list = (List<?>) requires;
            List<String> result = new ArrayList<>();
            for (Object o : list)
            {
                // Non-string entries are dropped, so a list like ["a", 5] yields ["a"]; each call
                // builds a fresh list.
                if (o instanceof String)
                {
                    result.add((String) o);
                }
            }
            return result;
        }

        return Collections.emptyList();
    }

    /**
     * Checks if this achievement has requirements.
     */
    public boolean hasRequirements()
    {
        // Tests the normalised list, so a list made only of non-string entries counts as having no
        // requirements.
        return !getRequiresList().isEmpty();
    }

    /**
     * Marks a specific requirement as fulfilled.
     * Transient — not serialized.
     */
    public void markRequirementFulfilled(String reqId)
    {
        // Recreates the set if it is null, so marking never fails on a missing set.
        if (fulfilledRequirements == null) fulfilledRequirements = new HashSet<>();
        fulfilledRequirements.add(reqId);
    }

    /**
     * Checks if a specific requirement was marked as fulfilled.
     */
    public boolean isRequirementMarkedFulfilled(String reqId)
    {
        // Returns false instead of throwing when the set is null; marks last only as long as this
        // object.
        return fulfilledRequirements != null && fulfilledRequirements.contains(reqId);
    }

    // Setters for Gson
    public void setId(String id) { this.id = id; }
    public void setCategory(String category) { this.category = category; }
    public void setIcon(String icon) { this.icon = icon; }
    public void setIconItem(String iconItem) { this.iconItem = iconItem; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public void setTitle(Title title) { this.title = title; }
    public void setTrigger(Trigger trigger) { this.trigger = trigger; }
    public void setRewards(List<Reward> rewards) { this.rewards = rewards; }
    public void setRequires(String requires) { this.requires = requires; }
    public void setRequires(List<String> requires) { this.requires = requires; }
    public void setShowRequires(boolean showRequires) { this.showRequires = showRequires; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }
    public boolean isCustom() { return custom; }
    public void setCustom(boolean custom) { this.custom = custom; }

    public AdditionalInfo getAdditionalInfo() { return additionalInfo; }
    public void setAdditionalInfo(AdditionalInfo additionalInfo) { this.additionalInfo = additionalInfo; }
    /**
     * Needs an info object that also reports text, so an empty info block counts as absent.
     */
    public boolean hasAdditionalInfo() { return additionalInfo != null && additionalInfo.hasText(); }

    @Override
    public String toString()
    {
        return "AchievementDefinition{id='" + id + "', category='" + category + "', trigger=" + trigger + "}";
    }
}

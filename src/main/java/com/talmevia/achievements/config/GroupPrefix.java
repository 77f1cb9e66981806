/*
 * Holds a permission group's chat prefix, its colour and an integer priority. The no-argument
 * constructor leaves prefix and colour null and priority zero, and each getter returns its field
 * unchanged.
 */
package com.talmevia.achievements.config;

/**
 * A permission group's chat prefix; the highest priority wins.
 */
public class GroupPrefix
{
    private String prefix;
    private String color;
    private int priority;

    public GroupPrefix() {}

    public GroupPrefix(String prefix, String color, int priority)
    {
        this.prefix = prefix;
        this.color = color;
        this.priority = priority;
    }

    public String getPrefix() { return prefix; }
    public String getColor() { return color; }
    public int getPriority() { return priority; }
}

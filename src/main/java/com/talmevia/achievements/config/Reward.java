package com.talmevia.achievements.config;

/**
 * One reward of an achievement: {@code item}, {@code command}, {@code lootbag} or {@code mmo_xp}.
 */
public class Reward
{
    private String type;
    private String itemId;
    private int amount;
    private String command;
    private String executor;  // "player" or "console"
    private String lootbagId;
    private String skill;     // mmo_xp: a skill, or "all"

    public Reward() {}

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }

    /** Non-positive amounts read as 1, as in PendingReward; the stored value stays raw. */
    public int getAmount() { return amount > 0 ? amount : 1; }
    public void setAmount(int amount) { this.amount = amount; }

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }

    /** A missing executor reads as "console"; the stored value stays raw. */
    public String getExecutor() { return executor != null ? executor : "console"; }
    public void setExecutor(String executor) { this.executor = executor; }

    public String getLootbagId() { return lootbagId; }
    public void setLootbagId(String lootbagId) { this.lootbagId = lootbagId; }

    public String getSkill() { return skill; }
    public void setSkill(String skill) { this.skill = skill; }
}

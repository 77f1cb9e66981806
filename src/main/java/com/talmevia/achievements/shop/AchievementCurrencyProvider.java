/*
 * Exposes achievement points as a shop currency by passing balance, withdraw and deposit straight
 * to the plug-in's service, looked up fresh on every call.
 */
package com.talmevia.achievements.shop;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.kyuubisoft.core.shop.ShopCurrency;
import com.talmevia.achievements.AchievementPlugin;

/** Achievement points as a currency of Core's shop. */
public class AchievementCurrencyProvider implements ShopCurrency {

    private final AchievementPlugin plugin;

    public AchievementCurrencyProvider(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "achievement_points";
    }

    @Override
    public String getDisplayName() {
        return "Achievement Points";
    }

    @Override
    public int getBalance(Player player) {
        return plugin.getService().getPoints(player);
    }

    @Override
    public boolean withdraw(Player player, int amount) {
        // Whether a short balance is refused is decided by spendPoints; its result is returned
        // unchanged.
        return plugin.getService().spendPoints(player, amount);
    }

    @Override
    public void deposit(Player player, int amount) {
        plugin.getService().addPoints(player, amount);
    }
}

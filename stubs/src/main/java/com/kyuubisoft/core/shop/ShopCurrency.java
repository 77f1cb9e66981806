// Stand-in for the core plug-in's shop currency interface (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.shop;

import com.hypixel.hytale.server.core.entity.entities.Player;

/** A currency the core shop can charge and pay out. */
public interface ShopCurrency {
    String getId();

    String getDisplayName();

    int getBalance(Player player);

    /** Takes the amount; false (nothing taken) when the balance is too low. */
    boolean withdraw(Player player, int amount);

    void deposit(Player player, int amount);
}

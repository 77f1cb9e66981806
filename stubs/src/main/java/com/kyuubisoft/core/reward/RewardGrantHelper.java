// Stand-in for the core plug-in's RewardGrantHelper (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.reward;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.kyuubisoft.core.util.PlayerInventoryAccess;

public final class RewardGrantHelper {

    private RewardGrantHelper() {
    }

    /** Puts up to {@code amount} items into the inventory (hotbar first); returns how many fit. */
    public static int grantItemPartial(Player player, String itemId, int amount) {
        if (amount <= 0 || itemId == null) return 0;
        ItemStack stack = new ItemStack(itemId, amount);
        ItemContainer inv = PlayerInventoryAccess.of(player).getCombinedHotbarFirst();
        if (inv == null || !stack.isValid()) return 0;
        ItemStackTransaction t = inv.addItemStack(stack);
        ItemStack left = t == null ? null : t.getRemainder();
        return left == null || left.isEmpty() ? amount : amount - left.getQuantity();
    }

    /** Runs the command ({player} = the player's name) as the console, or as the player for executor "player". */
    public static boolean grantCommand(Player player, String command, String executor) {
        if (command == null || command.isBlank()) return false;
        String line = command.replace("{player}", player.getPlayerRef().getUsername());
        return HytaleServer.get().getCommandRegistry().dispatch(
                "player".equalsIgnoreCase(executor) ? player.getPlayerRef() : ConsoleSender.INSTANCE, line);
    }
}

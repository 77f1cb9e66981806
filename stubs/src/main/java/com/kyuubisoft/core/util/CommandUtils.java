// Stand-in for the core plug-in's CommandUtils (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.util;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class CommandUtils {

    private CommandUtils() {
    }

    /** The sending player, or null for the console. */
    public static PlayerRef resolvePlayerRef(CommandContext ctx) {
        return ctx.sender() instanceof PlayerRef p ? p : null;
    }
}

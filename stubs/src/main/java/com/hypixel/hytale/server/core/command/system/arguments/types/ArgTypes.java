// Stand-in for the game server's command argument types (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = s -> s;
    public static final ArgumentType<Integer> INTEGER = Integer::valueOf;

    private ArgTypes() {}
}

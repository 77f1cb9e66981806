// Stand-in for the game server's command argument type (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public interface ArgumentType<T> {
    /** Parses a token; throws IllegalArgumentException when it does not fit. */
    T parse(String token);
}

// Stand-in for the game server's command argument (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** {@code A} is the owning command type, {@code T} the parsed value. */
public class Argument<A, T> {
    private final String name;
    private final ArgumentType<T> type;
    private final boolean required;

    public Argument(String name, ArgumentType<T> type, boolean required) {
        this.name = name;
        this.type = type;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public T parse(String token) {
        return type.parse(token);
    }
}

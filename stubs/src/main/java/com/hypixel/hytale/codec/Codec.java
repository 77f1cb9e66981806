// Stand-in for the game server's value codec (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.codec;

/** Decodes one value of UI event data from its text form. */
@FunctionalInterface
public interface Codec<T> {
    Codec<String> STRING = s -> s;
    Codec<Integer> INTEGER = s -> Integer.valueOf(s.trim());
    Codec<Boolean> BOOLEAN = s -> switch (s.trim().toLowerCase()) {
        case "true" -> true;
        case "false" -> false;
        default -> throw new IllegalArgumentException("not a boolean: " + s);
    };

    T decode(String text);
}

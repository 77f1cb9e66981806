// Stand-in for the game server's UI command builder (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.List;

/** Records commands in order; the console client applies them to the element tree. */
public class UICommandBuilder {
    /** Stand-in internal: op is append, appendInline, set or clear; selector null = page root. */
    public record Command(String op, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String document) {
        return add("append", null, document);
    }

    public UICommandBuilder append(String selector, String document) {
        return add("append", selector, document);
    }

    public UICommandBuilder appendInline(String selector, String markup) {
        return add("appendInline", selector, markup);
    }

    public UICommandBuilder clear(String selector) {
        return add("clear", selector, null);
    }

    public UICommandBuilder set(String selector, String value) {
        return add("set", selector, value);
    }

    public UICommandBuilder set(String selector, boolean value) {
        return add("set", selector, value);
    }

    public UICommandBuilder set(String selector, int value) {
        return add("set", selector, value);
    }

    public UICommandBuilder set(String selector, Message value) {
        return add("set", selector, value);
    }

    public UICommandBuilder set(String selector, List<DropdownEntryInfo> value) {
        return add("set", selector, List.copyOf(value));
    }

    public UICommandBuilder setObject(String selector, Object value) {
        return add("set", selector, value);
    }

    /** Stand-in internal: read by the console client. */
    public List<Command> commands() {
        return commands;
    }

    private UICommandBuilder add(String op, String selector, Object value) {
        commands.add(new Command(op, selector, value));
        return this;
    }
}

// Stand-in for the game server's chat/UI message (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.List;

public class Message {
    private final String text;
    private final List<Message> children = new ArrayList<>();
    private String color;
    private boolean bold;
    private boolean italic;

    private Message(String text) {
        this.text = text == null ? "" : text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    /** No translation tables here: the key itself is the text. */
    public static Message translation(String key) {
        return new Message(key);
    }

    public static Message join(Message... parts) {
        Message m = new Message("");
        for (Message p : parts) {
            if (p != null) m.children.add(p);
        }
        return m;
    }

    public Message insert(Message child) {
        children.add(child);
        return this;
    }

    public Message color(String color) {
        this.color = color;
        return this;
    }

    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Message italic(boolean italic) {
        this.italic = italic;
        return this;
    }

    /** Plain text of this message and its children. */
    public String getText() {
        StringBuilder sb = new StringBuilder(text);
        for (Message c : children) sb.append(c.getText());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getText();
    }
}

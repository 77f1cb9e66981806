// Stand-in for the game server's UI patch style (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui;

public class PatchStyle {
    private Value<String> color, texturePath;

    public PatchStyle setColor(Value<String> color) {
        this.color = color;
        return this;
    }

    public PatchStyle setTexturePath(Value<String> texturePath) {
        this.texturePath = texturePath;
        return this;
    }

    @Override
    public String toString() {
        return texturePath != null ? "(TexturePath: " + texturePath + ")" : "(Color: " + color + ")";
    }
}

// Stand-in for the game server's UI anchor (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui;

public class Anchor {
    private Value<Integer> left, top, right, bottom, width, height;

    public void setLeft(Value<Integer> v) { left = v; }
    public void setTop(Value<Integer> v) { top = v; }
    public void setRight(Value<Integer> v) { right = v; }
    public void setBottom(Value<Integer> v) { bottom = v; }
    public void setWidth(Value<Integer> v) { width = v; }
    public void setHeight(Value<Integer> v) { height = v; }

    @Override
    public String toString() {
        return "(Left: " + left + ", Top: " + top + ", Right: " + right + ", Bottom: " + bottom
                + ", Width: " + width + ", Height: " + height + ")";
    }
}

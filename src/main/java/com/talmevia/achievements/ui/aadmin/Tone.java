package com.talmevia.achievements.ui.aadmin;

/** Status-line tone: which footer dot is lit, and the text colour. */
public enum Tone {
    /**
     * Order must match DOTS in ShellView; reordering lights the wrong dot.
     */
    GOLD("#d4af6aff"), OK("#43c98bff"), WARN("#e0a23cff"),
    BAD("#f18da0ff"), MUTED("#938f86ff"), INFO("#7fb8f0ff");

    private final String color;

    Tone(String color) {
        this.color = color;
    }

    public String color() {
        return color;
    }
}

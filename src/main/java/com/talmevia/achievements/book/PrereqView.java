package com.talmevia.achievements.book;

/** A required predecessor on the objective picture. */
public record PrereqView(String achievementId, boolean met, boolean hidden) {}

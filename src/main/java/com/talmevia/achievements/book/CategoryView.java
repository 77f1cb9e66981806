package com.talmevia.achievements.book;

/** Per-category item breakdown for an overview category-filter tile. */
public record CategoryView(String id, String iconItem, int unlocked, int total) {}

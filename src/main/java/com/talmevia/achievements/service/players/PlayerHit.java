package com.talmevia.achievements.service.players;

import java.util.UUID;

/** One roster match. */
public record PlayerHit(
        UUID uuid,
        String name,
        boolean online,
        long lastSeenMillis,
        int queuedOps,
        int unlocked,
        int points,
        String world) {}

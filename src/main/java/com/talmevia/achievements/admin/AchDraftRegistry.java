package com.talmevia.achievements.admin;

import com.talmevia.achievements.AchievementPlugin;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Per-admin draft lifecycle. A draft is held strongly until its TTL runs out
 * after the last access, and weakly for as long as something else still
 * references it. The {@link AchContext} is set via {@link #setContext}, or
 * created lazily for the live plugin.
 */
public final class AchDraftRegistry {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    /** Idle time after which a registry-held draft expires. A draft still
     *  referenced elsewhere stays reachable through the weak reference. */
    static final long TTL_MILLIS = 30L * 60_000L;

    private record Held(AchDraft draft, long touchedAt) {}

    private static final Map<UUID, Held> DRAFTS = new ConcurrentHashMap<>();
    private static final Map<UUID, WeakReference<AchDraft>> OPEN = new ConcurrentHashMap<>();
    private static volatile AchContext context;

    private AchDraftRegistry() {}

    /**
     * The admin's current draft, or a new one if there is none.
     */
    public static AchDraft of(UUID admin) {
        if (admin == null) {
            throw new IllegalArgumentException("admin");
        }
        sweep();
        AchDraft d = peek(admin).orElse(null);
        if (d == null) {
            d = new AchDraft(admin, context());
            LOGGER.fine("New achievement admin draft for " + admin);
        }
        OPEN.put(admin, new WeakReference<>(d));
        DRAFTS.put(admin, new Held(d, System.currentTimeMillis()));
        return d;
    }

    /** Resolves the current draft without creating one. */
    public static Optional<AchDraft> peek(UUID admin) {
        if (admin == null) {
            return Optional.empty();
        }
        Held h = DRAFTS.get(admin);
        if (h != null && !expired(h)) {
            return Optional.of(h.draft());
        }
        WeakReference<AchDraft> ref = OPEN.get(admin);
        return Optional.ofNullable(ref != null ? ref.get() : null);
    }

    /** Renews the registry TTL of the admin's draft. */
    public static void touch(UUID admin) {
        peek(admin).ifPresent(d -> DRAFTS.put(admin, new Held(d, System.currentTimeMillis())));
    }

    /** Removes the admin's draft from the registry and the weak map. */
    public static void drop(UUID admin) {
        if (admin == null) {
            return;
        }
        DRAFTS.remove(admin);
        OPEN.remove(admin);
    }

    /**
     * Discards the admin's draft without saving it. Same call as {@link #drop}.
     */
    public static void purge(UUID admin) {
        drop(admin);
    }

    /** Whether the admin's draft has unsaved changes; creates no draft. */
    public static boolean hasChanges(UUID admin) {
        return peek(admin).map(AchDraft::hasChanges).orElse(false);
    }

    /** Sets the context and clears all drafts. */
    public static void setContext(AchContext ctx) {
        context = ctx;
        DRAFTS.clear();
        OPEN.clear();
    }

    /** A draft bound to no admin. */
    public static AchDraft detached() {
        return new AchDraft(null, context());
    }

    /** The set context, falling back to one for the live plugin. */
    static AchContext context() {
        AchContext c = context;
        if (c == null) {
            synchronized (AchDraftRegistry.class) {
                if (context == null) {
                    context = new LiveAchContext(AchievementPlugin.getInstance());
                }
                c = context;
            }
        }
        return c;
    }

    private static boolean expired(Held h) {
        return System.currentTimeMillis() - h.touchedAt() > TTL_MILLIS;
    }

    /** Drops expired registry drafts and cleared weak references. */
    private static void sweep() {
        DRAFTS.entrySet().removeIf(e -> expired(e.getValue()));
        OPEN.entrySet().removeIf(e -> e.getValue().get() == null);
    }
}

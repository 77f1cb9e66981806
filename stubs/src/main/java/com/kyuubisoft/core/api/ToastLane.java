// Stand-in for the core plug-in's ToastLane (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.api;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One vertical lane of toast rows per player, stacked in claim order below a fixed top. */
public final class ToastLane {

    private static final int BASE_TOP = 68;
    private static final ToastLane SHARED = new ToastLane();

    private record Row(String owner, int height, long until) {
    }

    private final Map<UUID, List<Row>> lanes = new ConcurrentHashMap<>();

    public static ToastLane shared() {
        return SHARED;
    }

    /** Claims a row for the owner (replacing its earlier one) and returns the row's top y. */
    public int claim(UUID player, String owner, int rowHeight, long durationMs, long nowMs) {
        List<Row> rows = lanes.computeIfAbsent(player, k -> new ArrayList<>());
        synchronized (rows) {
            rows.removeIf(r -> r.owner().equals(owner) || r.until() <= nowMs);
            int top = BASE_TOP;
            for (Row r : rows) top += r.height();
            rows.add(new Row(owner, rowHeight, nowMs + durationMs));
            return top;
        }
    }

    public void release(UUID player, String owner) {
        List<Row> rows = lanes.get(player);
        if (rows == null) return;
        synchronized (rows) {
            rows.removeIf(r -> r.owner().equals(owner));
        }
    }

    public static Anchor rowAnchor(int top, int height) {
        Anchor a = new Anchor();
        a.setTop(Value.of(top));
        a.setHeight(Value.of(height));
        return a;
    }
}

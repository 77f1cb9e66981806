// Stand-in for the core plug-in's ItemPicker (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.ui.itempicker;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.util.ItemUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** An item search overlay embedded in a host page; its events carry "ip:" actions under the host's keys. */
public final class ItemPicker {

    public enum Kind { NONE, CHANGED, PICKED, CONFIRMED, CLEARED, EXTRA, CLOSED }

    public record Result(Kind kind, List<String> ids) {
    }

    public record Request(String title, String subtitle, boolean multi, String current, Set<String> already,
                          String clearLabel, String extraLabel) {

        public static Request single(String title, String subtitle, String current) {
            return new Request(title, subtitle, false, current, Set.of(), null, null);
        }

        public static Request multi(String title, String subtitle, Set<String> already) {
            return new Request(title, subtitle, true, null, already == null ? Set.of() : already, null, null);
        }

        public Request withClear(String label) {
            return new Request(title, subtitle, multi, current, already, label, extraLabel);
        }

        public Request withExtra(String label) {
            return new Request(title, subtitle, multi, current, already, clearLabel, label);
        }
    }

    private static final String DOC = "Pages/Common/ItemPicker.ui";
    private static final String ROW = "Pages/Common/ItemPickerRow.ui";
    private static final int MAX_ROWS = 30;

    private final String actionKey;
    private final String queryKey;
    private Request request;
    private String query = "";
    private final Set<String> chosen = new LinkedHashSet<>();

    public ItemPicker(String actionKey, String queryKey) {
        this.actionKey = actionKey;
        this.queryKey = queryKey;
    }

    public static void mount(UICommandBuilder ui, String hostSelector) {
        ui.append(hostSelector, DOC);
    }

    public static boolean isSearch(String action) {
        return "ip:search".equals(action);
    }

    public void open(Request req) {
        request = req;
        query = "";
        chosen.clear();
        chosen.addAll(req.already());
    }

    public void close() {
        request = null;
    }

    public boolean isOpen() {
        return request != null;
    }

    public Result handle(String action, String q, PlayerRef viewer) {
        if (request == null || action == null || !action.startsWith("ip:")) return new Result(Kind.NONE, List.of());
        String verb = action.substring(3);
        if (verb.equals("search")) {
            query = q == null ? "" : q;
            return new Result(Kind.CHANGED, List.of());
        }
        if (verb.startsWith("pick:")) {
            String id = verb.substring(5);
            if (!request.multi()) return finish(Kind.PICKED, List.of(id));
            if (!chosen.remove(id)) chosen.add(id);
            return new Result(Kind.CHANGED, List.of());
        }
        return switch (verb) {
            case "confirm" -> finish(Kind.CONFIRMED, new ArrayList<>(chosen));
            case "clear" -> finish(Kind.CLEARED, List.of());
            case "extra" -> finish(Kind.EXTRA, List.of());
            case "close" -> finish(Kind.CLOSED, List.of());
            default -> new Result(Kind.NONE, List.of());
        };
    }

    private Result finish(Kind kind, List<String> ids) {
        request = null;
        return new Result(kind, ids);
    }

    public void render(UICommandBuilder ui, UIEventBuilder ev, PlayerRef viewer) {
        ui.set("#IpOverlay.Visible", request != null);
        if (request == null) return;
        ui.set("#IpTitle.Text", nz(request.title()));
        ui.set("#IpSubtitle.Text", nz(request.subtitle()));
        ui.set("#IpSearch.Value", query);
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#IpSearch",
                EventData.of(actionKey, "ip:search").append(queryKey, "#IpSearch.Value"), false);
        ui.clear("#IpList");
        List<String> ids = matches();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            String row = "#IpList[" + i + "]";
            boolean marked = request.multi() ? chosen.contains(id) : id.equals(request.current());
            ui.append("#IpList", ROW);
            ui.set(row + ".Text", (marked ? "* " : "") + ItemUtils.formatItemName(id) + " (" + id + ")");
            bind(ev, row, "ip:pick:" + id);
        }
        ui.set("#IpConfirm.Visible", request.multi());
        bind(ev, "#IpConfirm", "ip:confirm");
        bind(ev, "#IpClose", "ip:close");
        optional(ui, ev, "#IpClear", "ip:clear", request.clearLabel());
        optional(ui, ev, "#IpExtra", "ip:extra", request.extraLabel());
    }

    private void optional(UICommandBuilder ui, UIEventBuilder ev, String sel, String action, String label) {
        ui.set(sel + ".Visible", label != null);
        if (label == null) return;
        ui.set(sel + ".Text", label);
        bind(ev, sel, action);
    }

    private void bind(UIEventBuilder ev, String sel, String action) {
        ev.addEventBinding(CustomUIEventBindingType.Activating, sel, EventData.of(actionKey, action), false);
    }

    /** Item ids containing the query (any case), sorted, at most MAX_ROWS. */
    private List<String> matches() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (int i = 0; ; i++) {
            Item item = Item.getAssetMap().getAsset(i);
            if (item == null) break;
            if (item.getId().toLowerCase(Locale.ROOT).contains(q)) out.add(item.getId());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out.size() > MAX_ROWS ? out.subList(0, MAX_ROWS) : out;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}

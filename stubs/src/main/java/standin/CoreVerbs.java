// Stand-in console verbs (not part of the plug-in): registered with the stand-in server when it starts.
// Thin dispatch into the core plug-in stand-in and the plug-in's public API.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.citizen.CitizenService;
import com.kyuubisoft.core.dialog.DialogService;
import com.kyuubisoft.core.registry.HudVisibilityService;
import com.kyuubisoft.core.registry.ModMenuRegistry;
import com.kyuubisoft.core.shop.ShopCurrency;
import com.kyuubisoft.core.shop.ShopService;
import com.kyuubisoft.core.tracking.TrackingService;
import com.kyuubisoft.core.webeditor.EditorImportRights;
import com.kyuubisoft.core.webeditor.ModConfigProvider;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class CoreVerbs {
    private static final String MOD = "achievements";

    static {
        TrackingService t = TrackingService.getInstance();
        HytaleServer.registerVerb("break", (s, a) -> t.fireBlockBreak(p(s, a[0]), a[1]));
        HytaleServer.registerVerb("place", (s, a) -> t.fireBlockPlace(p(s, a[0]), a[1]));
        HytaleServer.registerVerb("kill", (s, a) -> {
            if (a[1].startsWith("player:")) t.firePlayerKill(p(s, a[0]), p(s, a[1].substring(7)));
            else t.fireMobKill(p(s, a[0]), a[1]);
        });
        HytaleServer.registerVerb("damage", (s, a) -> t.fireDamageDealt(p(s, a[0]), a[1], Float.parseFloat(a[2])));
        HytaleServer.registerVerb("hurt", (s, a) -> t.fireDamageTaken(p(s, a[0]), a[1], Float.parseFloat(a[2])));
        HytaleServer.registerVerb("craft", (s, a) -> t.fireItemCrafted(p(s, a[0]), a[1], Integer.parseInt(a[2])));
        HytaleServer.registerVerb("lang", (s, a) -> CoreAPI.setPlayerLanguage(p(s, a[0]).getPlayerRef(), a[1]));
        HytaleServer.registerVerb("map", (s, a) -> HudVisibilityService.setMapOpen(p(s, a[0]), "open".equals(a[1])));
        HytaleServer.registerVerb("menu", (s, a) -> {
            if (!ModMenuRegistry.open(a[1], p(s, a[0]))) HytaleServer.println("* no admin-menu card " + a[1]);
        });
        HytaleServer.registerVerb("reload", (s, a) -> ModMenuRegistry.reload(a[0]).forEach(HytaleServer::println));
        HytaleServer.registerVerb("modlang", (s, a) ->
                HytaleServer.println("* " + ModMenuRegistry.setModLanguage(a[0], a[1]) + " listener(s) told " + a[1]));
        HytaleServer.registerVerb("editor", (s, a) -> editor(a));
        HytaleServer.registerVerb("shop", (s, a) -> shop(p(s, a[0]), a));
        HytaleServer.registerVerb("npc", (s, a) -> CitizenService.getInstance().fireInteract(p(s, a[0]), a[1]));
        HytaleServer.registerVerb("dialog", (s, a) -> CitizenService.getInstance().fireDialogComplete(p(s, a[0]), a[1]));
        HytaleServer.registerVerb("condition", (s, a) -> HytaleServer.println(String.valueOf(
                DialogService.getInstance().evaluate(p(s, a[0]), a[1], a[2], a.length > 3 && "negate".equals(a[3])))));
        HytaleServer.registerVerb("npcpage", (s, a) -> {
            if (!CoreAPI.openNpcPage(a[1], p(s, a[0]))) HytaleServer.println("* no NPC page " + a[1]);
        });
        HytaleServer.registerVerb("showcase", (s, a) -> {
            if ("reset".equals(a[0])) HytaleServer.println("* reset by " + CoreAPI.runShowcaseReset(p(s, a[1])));
            else CoreAPI.setShowcaseMode("on".equals(a[0]));
        });
        HytaleServer.registerVerb("api", CoreVerbs::api);
    }

    private CoreVerbs() {}

    private static Player p(HytaleServer s, String name) {
        Player p = s.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no such player: " + name);
        return p;
    }

    /** editor export [file] | import file json [console] | texts lang json | reload */
    private static void editor(String[] a) throws Exception {
        ModConfigProvider prov = ModMenuRegistry.getConfigProvider(MOD);
        if (prov == null) throw new IllegalStateException("no web editor provider for " + MOD);
        switch (a[0]) {
            case "export" -> {
                Map<String, JsonElement> files = prov.exportConfigs();
                if (a.length > 1) {
                    HytaleServer.println(new GsonBuilder().setPrettyPrinting().create().toJson(files.get(a[1])));
                    return;
                }
                files.keySet().forEach(f -> HytaleServer.println("file " + f));
                prov.exportLocalization().forEach((l, m) -> HytaleServer.println("texts " + l + " " + m.size()));
            }
            case "import" -> {
                JsonElement json = JsonParser.parseString(Files.readString(Path.of(a[2])));
                List<String> notes = prov.importConfig(a[1], json, new EditorImportRights(a.length > 3 && "console".equals(a[3]), "console"));
                HytaleServer.println(notes.isEmpty() ? "* imported " + a[1] : String.join("\n", notes));
            }
            case "texts" -> prov.importLocalization(a[1], new Gson().fromJson(
                    Files.readString(Path.of(a[2])), new TypeToken<Map<String, String>>() {}.getType()));
            case "reload" -> HytaleServer.println(prov.reload());
            default -> throw new IllegalArgumentException("editor export|import|texts|reload");
        }
    }

    private static void shop(Player p, String[] a) {
        ShopCurrency c = ShopService.getInstance().getCurrency("achievement_points");
        if (c == null) throw new IllegalStateException("no achievement_points currency");
        boolean ok = true;
        if ("pay".equals(a[1])) ok = c.withdraw(p, Integer.parseInt(a[2]));
        else if ("earn".equals(a[1])) c.deposit(p, Integer.parseInt(a[2]));
        HytaleServer.println((ok ? "" : "* refused; ") + c.getDisplayName() + ": " + c.getBalance(p));
    }

    /** Calls the plug-in's API method of that name and arity whose parameters the words convert to. */
    private static void api(HytaleServer s, String[] a) throws Exception {
        Class<?> type = Class.forName("com.talmevia.achievements.api.AchievementAPI");
        Object api = type.getMethod("getInstance").invoke(null);
        if (api == null) throw new IllegalStateException("AchievementAPI not initialised");
        Exception last = new NoSuchMethodException(a[0] + "/" + (a.length - 1));
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(a[0]) || m.getParameterCount() != a.length - 1) continue;
            Object[] args = new Object[a.length - 1];
            try {
                for (int i = 0; i < args.length; i++) args[i] = convert(s, m.getParameterTypes()[i], a[i + 1], a[0]);
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            Object r = m.invoke(api, args);
            HytaleServer.println(m.getReturnType() == void.class ? "* ok" : String.valueOf(r));
            return;
        }
        throw last;
    }

    private static Object convert(HytaleServer s, Class<?> t, String v, String method) {
        if (t == Player.class) return p(s, v);
        if (t == UUID.class) return s.getPlayer(v) != null ? s.getPlayer(v).getUuid() : UUID.fromString(v);
        if (t == int.class) return Integer.parseInt(v);
        if (t == long.class) return Long.parseLong(v);
        if (t == double.class) return Double.parseDouble(v);
        if (t == boolean.class) return Boolean.parseBoolean(v);
        if (t == String.class) return v;
        if (t == BiConsumer.class) {
            return (BiConsumer<Player, String>) (pl, id) ->
                    HytaleServer.println("[api " + method + " " + v + "] " + pl.getDisplayName() + " " + id);
        }
        throw new IllegalArgumentException("cannot convert to " + t.getSimpleName());
    }
}

// Stand-in console verbs (not part of the plug-in): registered with the stand-in server when it starts.
// Thin dispatch into the stand-ins of the other plug-ins, which ask present() whether the running server has them.
package standin;

import com.airijko.endlessleveling.api.EndlessLevelingAPI;
import com.airijko.endlessleveling.api.SkillAttributeType;
import com.azuredoom.levelingcore.LevelService;
import com.azuredoom.levelingcore.LevelingCoreApi;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.ziggfreed.mmoskilltree.api.MMOSkillTreeAPI;
import com.ziggfreed.mmoskilltree.data.SkillType;
import org.zuxaw.plugin.api.RPGLevelingAPI;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class PluginVerbs {
    private static final Map<HytaleServer, Map<Class<?>, Object>> STATE = new WeakHashMap<>();

    static {
        HytaleServer.registerVerb("skill", (s, a) -> {
            need("mmo");
            if (a.length > 1) {
                MMOSkillTreeAPI.setLevel(uuid(s, a[0]), SkillType.valueOf(a[1].toUpperCase(Locale.ROOT)), Integer.parseInt(a[2]));
            } else {
                HytaleServer.println("* " + a[0] + ": " + MMOSkillTreeAPI.describe(uuid(s, a[0])));
            }
        });
        HytaleServer.registerVerb("rpg", (s, a) -> {
            need("rpg");
            RPGLevelingAPI api = RPGLevelingAPI.get();
            if ("level".equals(a[1])) api.setLevel(uuid(s, a[0]), ref(s, a[0]), Integer.parseInt(a[2]));
            else if ("xp".equals(a[1])) api.addXp(uuid(s, a[0]), ref(s, a[0]), Double.parseDouble(a[2]));
            else throw new IllegalArgumentException("rpg <name> level|xp <n>");
        });
        HytaleServer.registerVerb("endless", (s, a) -> {
            need("endless");
            EndlessLevelingAPI api = EndlessLevelingAPI.get();
            UUID id = uuid(s, a[0]);
            switch (a[1]) {
                case "level" -> api.setLevel(id, Integer.parseInt(a[2]));
                case "xp" -> api.addXp(id, Double.parseDouble(a[2]));
                case "skill" -> api.setSkill(id, SkillAttributeType.valueOf(a[2].toUpperCase(Locale.ROOT)), Integer.parseInt(a[3]));
                case "class" -> api.setClasses(id, a[2], a.length > 3 ? a[3] : null);
                case "race" -> api.setRace(id, a[2]);
                default -> throw new IllegalArgumentException("endless <name> level|xp|skill|class|race <value…>");
            }
        });
        HytaleServer.registerVerb("leveling", (s, a) -> {
            need("leveling");
            LevelService svc = LevelingCoreApi.getLevelServiceIfPresent().orElseThrow();
            if ("level".equals(a[1])) svc.setLevel(uuid(s, a[0]), Integer.parseInt(a[2]));
            else if ("xp".equals(a[1])) svc.addXp(uuid(s, a[0]), Long.parseLong(a[2]));
            else throw new IllegalArgumentException("leveling <name> level|xp <n>");
        });
        // The lp verb takes its own short forms, "lp <name> group <g>" and "lp group <g>
        // prefix|suffix <text>", unlike the real LuckPerms command, which uses "lp user <name>
        // parent set <g>" and "lp group <g> meta setprefix|setsuffix <priority> <text>" and so
        // would fail here.
        HytaleServer.registerVerb("lp", (s, a) -> {
            need("luckperms");
            if ("group".equals(a[0]) && a.length > 3) LuckPermsStandIn.setMeta(a[1], "prefix".equals(a[2]), a[3]);
            else if ("group".equals(a[1])) LuckPermsStandIn.setGroup(uuid(s, a[0]), a[2]);
            else throw new IllegalArgumentException("lp <name> group <g> | lp group <g> prefix|suffix <text>");
        });
    }

    private PluginVerbs() {}

    /** True when the running server was started with this plug-in present. */
    public static boolean present(String plugin) {
        HytaleServer s = HytaleServer.get();
        return s != null && s.getPresentPlugins().contains(plugin);
    }

    /** A stand-in's state for the running server, made on first use. */
    public static synchronized <T> T state(Class<T> type, Supplier<T> make) {
        Map<Class<?>, Object> m = STATE.computeIfAbsent(HytaleServer.get(), k -> new HashMap<>());
        Object o = m.get(type);
        if (o == null) m.put(type, o = make.get());
        return type.cast(o);
    }

    /** LuckPerms is looked up when the plug-in starts, so it is registered before (see LuckPermsStandIn). */
    public static void syncLuckPerms(Set<String> presentPlugins) throws Exception {
        LuckPermsStandIn.register(presentPlugins.contains("luckperms"));
    }

    private static void need(String plugin) {
        if (!present(plugin)) throw new IllegalStateException(plugin + " is not installed");
    }

    private static PlayerRef ref(HytaleServer s, String name) {
        Player p = s.getPlayer(name);
        return p != null ? p.getPlayerRef() : null;
    }

    /** The online player's id, else the id the server gives that name on join. */
    private static UUID uuid(HytaleServer s, String name) {
        Player p = s.getPlayer(name);
        return p != null ? p.getUuid() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}

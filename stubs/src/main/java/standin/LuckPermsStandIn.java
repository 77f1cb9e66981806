// Stand-in for the LuckPerms plug-in (real API jar, our LuckPerms instance via Proxy): written from this plug-in's calls; called members only.
package standin;

import com.hypixel.hytale.server.core.HytaleServer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public final class LuckPermsStandIn {
    /** Users' primary groups and groups' prefix/suffix on the running server. */
    private static final class Data {
        final Map<UUID, String> primary = new ConcurrentHashMap<>();
        final Map<String, String[]> groups = new ConcurrentHashMap<>(Map.of("default", new String[2]));
    }

    private static final QueryOptions OPTIONS = proxy(QueryOptions.class, "options", (m, a) -> null);
    private static final LuckPerms INSTANCE = proxy(LuckPerms.class, "LuckPerms", (m, a) -> switch (m) {
        case "getUserManager" -> proxy(UserManager.class, "users", LuckPermsStandIn::users);
        case "getGroupManager" -> proxy(GroupManager.class, "groups", LuckPermsStandIn::groups);
        case "getQueryOptionsRegistry" -> proxy(QueryOptionsRegistry.class, "registry", (n, b) -> OPTIONS);
        default -> null;
    });

    private LuckPermsStandIn() {}

    /** Makes LuckPermsProvider.get() answer (present) or throw its not-loaded exception (absent). */
    public static void register(boolean present) throws Exception {
        Method m = present ? LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class)
                : LuckPermsProvider.class.getDeclaredMethod("unregister");
        m.setAccessible(true);
        m.invoke(null, present ? new Object[] {INSTANCE} : new Object[0]);
    }

    private static Data data() {
        return PluginVerbs.state(Data.class, Data::new);
    }

    private static Object users(String m, Object[] a) {
        UUID id = a != null && a.length > 0 && a[0] instanceof UUID u ? u : null;
        return switch (m) {
            case "getUser" -> id != null && (data().primary.containsKey(id) || online(id)) ? user(id) : null;
            // Real LuckPerms loads the user from its storage asynchronously; here the future is
            // already complete, and a user with no set group gets the default group.
            case "loadUser" -> CompletableFuture.completedFuture(user(id));
            default -> null;
        };
    }

    private static boolean online(UUID id) {
        HytaleServer s = HytaleServer.get();
        return s != null && s.getPlayer(id) != null;
    }

    private static User user(UUID id) {
        String group = data().primary.getOrDefault(id, "default");
        // Real LuckPerms merges meta from every group a user inherits and from the user's own
        // nodes; here the user's prefix and suffix are only those of the primary group.
        CachedMetaData meta = meta(group);
        return proxy(User.class, "user " + id, (m, a) -> switch (m) {
            case "getPrimaryGroup" -> group;
            // Real User.getNodes returns all of the user's nodes, permissions included; this
            // returns only the one group node.
            case "getNodes" -> List.of(node("group." + group));
            case "getCachedData" -> proxy(CachedDataManager.class, "cache", (n, b) -> meta);
            default -> null;
        });
    }

    private static Object groups(String m, Object[] a) {
        return switch (m) {
            case "getGroup" -> data().groups.containsKey(a[0]) ? group((String) a[0]) : null;
            case "getLoadedGroups" -> {
                Set<Group> out = new LinkedHashSet<>();
                for (String g : data().groups.keySet()) out.add(group(g));
                yield out;
            }
            default -> null;
        };
    }

    private static Group group(String name) {
        String[] ps = data().groups.get(name);
        List<Node> nodes = new ArrayList<>();
        if (ps[0] != null) nodes.add(node("prefix.100." + ps[0]));
        if (ps[1] != null) nodes.add(node("suffix.100." + ps[1]));
        CachedMetaData meta = meta(name);
        return proxy(Group.class, "group " + name, (m, a) -> switch (m) {
            case "getName" -> name;
            case "getNodes" -> nodes;
            case "getCachedData" -> proxy(CachedDataManager.class, "cache", (n, b) -> meta);
            default -> null;
        });
    }

    /** A user's meta is that of the primary group. */
    private static CachedMetaData meta(String group) {
        String[] ps = data().groups.getOrDefault(group, new String[2]);
        return proxy(CachedMetaData.class, "meta " + group, (m, a) -> switch (m) {
            case "getPrefix" -> ps[0];
            case "getSuffix" -> ps[1];
            case "getPrimaryGroup" -> group;
            default -> null;
        });
    }

    private static Node node(String key) {
        return proxy(Node.class, key, (m, a) -> "getKey".equals(m) ? key : null);
    }

    /** Answers by method name; a name the answer does not know (null) is unsupported. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, String label, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            case "toString" -> label;
            default -> {
                Object r = answer.apply(m.getName(), a);
                // Real LuckPerms objects implement these interfaces fully; here an unanswered
                // getter yields null and any other unanswered method throws.
                if (r == null && !m.getName().startsWith("get")) throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
                yield r;
            }
        });
    }

    // Console side

    public static void setGroup(UUID player, String group) {
        data().groups.putIfAbsent(group, new String[2]);
        data().primary.put(player, group);
    }

    public static void setMeta(String group, boolean prefix, String text) {
        data().groups.computeIfAbsent(group, k -> new String[2])[prefix ? 0 : 1] = text;
    }
}

// Stand-in for the game server's main class (not the real API): written from this plug-in's calls; called members only.
// Also the stand-in console: one world, the plug-in from manifest.json, verbs typed on stdin.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.SayCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "HytaleServer-Scheduler");
        t.setDaemon(true);
        return t;
    });

    /** A console verb; args are the words after the verb, quoted strings kept together. */
    public interface Verb {
        void run(HytaleServer server, String[] args) throws Exception;
    }

    private static final Map<String, Verb> VERBS = new ConcurrentHashMap<>();
    /** Verbs that must not block the world thread. */
    private static final Set<String> OFF_THREAD = Set.of("wait", "stop");
    private static final StringBuilder LOG = new StringBuilder();
    private static volatile HytaleServer current;
    private static boolean extraVerbsLoaded;

    private final Set<String> presentPlugins;
    private final World world = new World("default");
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    static {
        HostVerbs.register();
    }

    private HytaleServer(Set<String> presentPlugins) {
        this.presentPlugins = Set.copyOf(presentPlugins);
        commandRegistry.registerCommand(new SayCommand());
    }

    /** Creates the world, loads the plug-in from manifest.json, runs setup() then start(). */
    public static synchronized HytaleServer start(Path dataDir, Set<String> presentPlugins) throws Exception {
        loadExtraVerbs();
        HytaleServer server = new HytaleServer(presentPlugins);
        current = server;
        standin.PluginVerbs.syncLuckPerms(presentPlugins);
        JavaPlugin plugin = PluginLoader.load(dataDir);
        server.plugins.add(plugin);
        PluginLoader.setup(plugin);
        PluginLoader.start(plugin);
        server.world.awaitIdle();
        return server;
    }

    private static void loadExtraVerbs() throws Exception {
        if (extraVerbsLoaded) return;
        extraVerbsLoaded = true;
        try (InputStream in = HytaleServer.class.getClassLoader().getResourceAsStream("standin-verbs.txt")) {
            if (in == null) return;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (!line.isBlank()) Class.forName(line.trim());
            }
        }
    }

    public static HytaleServer get() {
        return current;
    }

    public static void registerVerb(String name, Verb verb) {
        VERBS.put(name, verb);
    }

    /** Prints a console line and keeps it for {@link #exec}. Thread-safe. */
    public static void println(String line) {
        synchronized (LOG) {
            System.out.println(line);
            LOG.append(line).append('\n');
        }
    }

    private static int logLength() {
        synchronized (LOG) {
            return LOG.length();
        }
    }

    /** Runs one console line and returns everything printed until the world thread is idle again. */
    public String exec(String line) throws Exception {
        List<String> words = tokenize(line);
        int mark = logLength();
        if (words.isEmpty()) return "";
        Verb verb = VERBS.get(words.get(0).toLowerCase(Locale.ROOT));
        String[] args = words.subList(1, words.size()).toArray(new String[0]);
        if (verb == null) {
            println("Unknown verb: " + words.get(0));
        } else if (OFF_THREAD.contains(words.get(0).toLowerCase(Locale.ROOT))) {
            runVerb(verb, args);
        } else {
            CompletableFuture<Void> done = new CompletableFuture<>();
            world.execute(() -> {
                runVerb(verb, args);
                done.complete(null);
            });
            done.join();
        }
        settle();
        synchronized (LOG) {
            return LOG.substring(mark);
        }
    }

    private void runVerb(Verb verb, String[] args) {
        try {
            verb.run(this, args);
        } catch (Exception e) {
            println("Error: " + e.getMessage());
        }
    }

    /** Waits until the world thread is idle and output has stopped for a moment. */
    private void settle() throws Exception {
        if (stopped) return;
        for (int i = 0; i < 200; i++) {
            world.awaitIdle();
            int len = logLength();
            Thread.sleep(25);
            world.awaitIdle();
            if (len == logLength()) return;
        }
    }

    /** Runs shutdown() on every plug-in and stops the world. */
    public void stop() throws Exception {
        if (stopped) return;
        for (JavaPlugin p : plugins) PluginLoader.shutdown(p);
        world.awaitIdle();
        stopped = true;
        world.shutdown();
        if (current == this) current = null;
    }

    public boolean isStopped() {
        return stopped;
    }

    public World getWorld() {
        return world;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public Set<String> getPresentPlugins() {
        return presentPlugins;
    }

    public Player getPlayer(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID uuid) {
        for (Player p : players.values()) {
            if (p.getUuid().equals(uuid)) return p;
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    void addPlayer(Player player) {
        players.put(player.getPlayerRef().getUsername().toLowerCase(Locale.ROOT), player);
    }

    void removePlayer(Player player) {
        players.remove(player.getPlayerRef().getUsername().toLowerCase(Locale.ROOT));
    }

    /** Splits on blanks; "double quoted" words stay together. */
    public static List<String> tokenize(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (cur == null) cur = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur != null) out.add(cur.toString());
                cur = null;
            } else {
                if (cur == null) cur = new StringBuilder();
                cur.append(c);
            }
        }
        if (cur != null) out.add(cur.toString());
        return out;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        Set<String> present = Set.of();
        for (String a : args) {
            if (a.startsWith("--plugins=")) {
                present = Set.copyOf(Arrays.stream(a.substring(10).split(",")).filter(n -> !n.isBlank()).toList());
            } else {
                dir = Path.of(a);
            }
        }
        HytaleServer server = start(dir, present);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            server.exec(line);
        }
        server.stop();
        System.exit(0);
    }
}

// Stand-in for the game server's event registry (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/** One bus for the server: sync handlers in order, then the async function chain. */
public class EventRegistry {
    private final Map<Class<?>, List<Consumer<Object>>> sync = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Function<CompletableFuture<Object>, CompletableFuture<Object>>>> async = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> void register(Class<E> type, Consumer<E> handler) {
        sync.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
    }

    public <E> void registerGlobal(Class<E> type, Consumer<E> handler) {
        register(type, handler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> void registerAsyncGlobal(Class<E> type, Function<CompletableFuture<E>, CompletableFuture<E>> handler) {
        async.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Function) handler);
    }

    /** Runs every handler for the event's class and returns the event the async chain produced. */
    @SuppressWarnings("unchecked")
    public <E> E dispatch(E event) {
        for (Consumer<Object> h : sync.getOrDefault(event.getClass(), List.of())) {
            try {
                h.accept(event);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        CompletableFuture<Object> f = CompletableFuture.completedFuture(event);
        for (Function<CompletableFuture<Object>, CompletableFuture<Object>> h : async.getOrDefault(event.getClass(), List.of())) {
            f = h.apply(f);
        }
        try {
            return (E) f.join();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return event;
        }
    }
}

// Stand-in for the game server's world (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One world, one world thread: every task runs on it in order. */
public class World implements Executor {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private volatile Thread thread;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                thread = new Thread(r, "WorldThread - " + World.this.getName());
                thread.setDaemon(true);
                return thread;
            });

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    /** Blocks until every queued task has run and nothing new is queued. */
    public void awaitIdle() throws Exception {
        if (isInThread()) return;
        do {
            executor.submit(() -> { }).get();
        } while (!executor.getQueue().isEmpty());
    }

    public void shutdown() {
        executor.shutdown();
    }
}

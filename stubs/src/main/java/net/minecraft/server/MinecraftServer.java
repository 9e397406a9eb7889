// Stand-in for Minecraft's MinecraftServer: levels, players, commands, and a server thread that ticks 20 times a second.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Runs a daemon server thread that on each 50 ms tick only posts a PlayerTickEvent.Post for each
 * online player, then waits for queued tasks until the next tick; unlike the game's server, it
 * ticks no levels, entities or connections.
 */
public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache(Path.of("usercache.json"));
    private final Commands commands = new Commands();
    private final Path worldDir;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final long[] tickTimes = new long[100];
    private long tickCount;
    private volatile long averageTickTimeNanos;
    private volatile boolean running;
    private Thread thread;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        // Always makes just the overworld, nether and end, while the game's server makes a level
        // for each dimension the world defines.
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension.toString(), new ServerLevel(this, dimension));
        }
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, false);
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension.toString());
    }

    /** Stand-in extra: the level of an id such as "the_nether" or "minecraft:the_nether", or null. */
    public ServerLevel getLevel(String id) {
        return levels.get(id.contains(":") ? id : "minecraft:" + id);
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Stand-in extra: starts the server thread. */
    public void start() {
        running = true;
        thread = new Thread(this::run, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stand-in extra: runs a task on the server thread and waits for it; its exception is thrown here. */
    public void runAndWait(Runnable task) {
        if (isSameThread()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw e;
        }
    }

    /** Stand-in extra: runs what is left on the server thread, then ends it. */
    public void stop() throws InterruptedException {
        running = false;
        execute(() -> { });
        thread.join();
    }

    private void run() {
        long nextTick = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now - nextTick >= 0) {
                tick();
                recordTick(System.nanoTime() - now);
                nextTick = Math.max(nextTick + TICK_NANOS, now);
            }
            try {
                Runnable task = tasks.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    runTask(task);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    private void tick() {
        for (ServerPlayer player : playerList.getPlayers()) {
            runTask(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)));
        }
    }

    private void recordTick(long nanos) {
        tickTimes[(int) (tickCount++ % tickTimes.length)] = nanos;
        long sum = 0;
        int n = (int) Math.min(tickCount, tickTimes.length);
        for (int i = 0; i < n; i++) {
            sum += tickTimes[i];
        }
        averageTickTimeNanos = sum / n;
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Main.print("[Server] error: " + t);
        }
    }
}

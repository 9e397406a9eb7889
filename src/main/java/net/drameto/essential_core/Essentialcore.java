/*
 * Mod entry point that wires the other components together and sets their lifecycle. The
 * constructor registers the config, hooks the lifecycle handlers and adds the game event listener.
 * When the server starts, the data directory is created, then the flat-file store, the task queue
 * and the auto-save task are started in that order. On stop they are shut down in the reverse
 * order. A static instance exposes the store and queue to command code, which reaches them through
 * getInstance().
 */
package net.drameto.essential_core;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.drameto.essential_core.command.NightCoreCommands;
import net.drameto.essential_core.database.StorageSetupManager;
import net.drameto.essential_core.listener.EventListener;
import net.drameto.essential_core.queue.QueueManager;
import net.drameto.essential_core.storage.FlatFileStore;
import net.drameto.essential_core.task.AutoSaveTask;
import net.drameto.essential_core.util.FileLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(Essentialcore.MODID)
public class Essentialcore {
    public static final String MODID = "essential_core";
    public static final Logger LOGGER = LoggerFactory.getLogger(Essentialcore.class);

    /**
     * Assigned in the constructor; getInstance() returns null until the mod has been constructed.
     */
    private static Essentialcore instance;
    /**
     * These three stay null until onServerStarting runs, which is why onServerStopping checks each
     * of them for null.
     */
    private FlatFileStore dataStore;
    private QueueManager queueManager;
    private AutoSaveTask autoSaveTask;

    public Essentialcore(IEventBus modEventBus, ModContainer modContainer) {
        instance = this;

        // Registered as a SERVER config at the given path, so its values come from the server's
        // config and reflect Config.SPEC.
        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SPEC, "essential-core/config.toml");
        LOGGER.info("Essential Core config registered! Will be created at: config/essential-core/config.toml");

        // commonSetup listens on the mod bus; the server and command handlers below listen on the
        // game bus, NeoForge.EVENT_BUS.
        modEventBus.addListener(this::commonSetup);

        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);

        // Registers an EventListener instance on the game bus, so the event handlers in that class
        // receive game events.
        NeoForge.EVENT_BUS.register(new EventListener());

        LOGGER.info("Essential Core mod initialized!");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Essential Core common setup");
    }

    private void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Essential Core starting on server...");

        LOGGER.info("==================================================");
        LOGGER.info("Essential Core Folders:");
        LOGGER.info("  - Config: config/essential-core/config.toml");
        LOGGER.info("  - Data: config/essential-core/data/");
        LOGGER.info("  - Events: config/essential-core/events/");
        LOGGER.info("  - Server Events: config/essential-core/server-events/");
        LOGGER.info("==================================================");

        // Must run before the FlatFileStore is built on the directory from getDataDir().
        StorageSetupManager.ensureDataDir();

        dataStore = new FlatFileStore(StorageSetupManager.getDataDir());
        dataStore.start();

        // The queue is started before the server-start log task is added, so that task has running
        // workers to take it.
        queueManager = new QueueManager();
        queueManager.start();

        autoSaveTask = new AutoSaveTask(event.getServer());
        autoSaveTask.start();

        LOGGER.info("Essential Core fully loaded!");

        if (Config.LOG_SERVER_START.get()) {
            // Queued so the log write happens off the server thread.
            queueManager.addTask(() -> FileLogger.logServerStart());
        }
    }

    private void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Essential Core shutting down...");

        if (Config.LOG_SERVER_STOP.get()) {
            // Called directly rather than queued, and before the queue and store are shut down
            // below.
            FileLogger.logServerStop();
        }

        // The null checks cover a stop event that arrives without a preceding successful start.
        if (autoSaveTask != null) {
            autoSaveTask.stop();
        }

        if (queueManager != null) {
            queueManager.shutdown();
        }

        if (dataStore != null) {
            dataStore.shutdown();
        }

        LOGGER.info("Essential Core shut down complete!");
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        // Adds this mod's commands to the dispatcher each time commands are registered.
        NightCoreCommands.register(event.getDispatcher());
    }

    public static Essentialcore getInstance() {
        return instance;
    }

    /**
     * Null before the first server start.
     */
    public FlatFileStore getDataStore() {
        return dataStore;
    }

    public QueueManager getQueueManager() {
        return queueManager;
    }
}

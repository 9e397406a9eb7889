/*
 * Serves as the mod's entry point: the constructor registers the server config and hooks
 * lifecycle, command and game event handlers. Each server start creates the storage manager, pause
 * manager, event queue and auto-save task in that order. Server stop tears them down again. A
 * static instance lets other code reach the storage and queue managers, which stay null until a
 * server has started. Server start and stop are recorded through FileLogger when the matching
 * Config flags allow it.
 */
package net.drameto.nightcore;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.drameto.nightcore.command.NightCoreCommands;
import net.drameto.nightcore.listener.EventListener;
import net.drameto.nightcore.queue.QueueManager;
import net.drameto.nightcore.storage.BinaryStorageManager;
import net.drameto.nightcore.task.AutoSaveTask;
import net.drameto.nightcore.util.FileLogger;
import net.drameto.nightcore.util.PauseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("nightcore")
public class Nightcore 
{
    public static final String MODID = "nightcore";
    public static final Logger LOGGER = LoggerFactory.getLogger(Nightcore.class);
    
    /**
     * Set in the constructor, so getInstance returns null only when called before the mod is
     * constructed.
     */
    private static Nightcore instance;
    
    private BinaryStorageManager storageManager;
    private QueueManager queueManager;
    private AutoSaveTask autoSaveTask;
    
    public Nightcore(IEventBus modEventBus, ModContainer modContainer) 
    {
        instance = this;
        
        // Register config
        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SPEC, "essential-core/config.toml");
        LOGGER.info("Essential Core config registered! Will be created at: config/essential-core/config.toml");
        
        // Register mod event listeners
        modEventBus.addListener(this::commonSetup);
        
        // Register game event listeners
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        // Unlike the method references above, register takes an object and subscribes its
        // annotated handler methods.
        NeoForge.EVENT_BUS.register(new EventListener());
        
        LOGGER.info("NightCore mod initialized!");
    }
    
    private void commonSetup(FMLCommonSetupEvent event) 
    {
        LOGGER.info("NightCore common setup");
    }
    
    private void onServerStarting(ServerStartingEvent event) 
    {
        LOGGER.info("Essential Core starting on server...");
        LOGGER.info("==================================================");
        LOGGER.info("Essential Core Folders:");
        LOGGER.info("  - Config: config/essential-core/config.toml");
        LOGGER.info("  - Storage: config/essential-core/data/");
        LOGGER.info("  - Events: config/essential-core/events/");
        LOGGER.info("  - Server Events: config/essential-core/server-events/");
        LOGGER.info("==================================================");
        
        // Storage and the pause manager are set up before the queue starts, and the auto-save
        // task, created last, is given the running server.
        storageManager = new BinaryStorageManager();
        storageManager.start();
        
        PauseManager.init(event.getServer());
        
        queueManager = new QueueManager();
        queueManager.start();
        
        autoSaveTask = new AutoSaveTask(event.getServer());
        autoSaveTask.start();
        
        LOGGER.info("Essential Core fully loaded!");
        
        // Sent through the queue, so the write runs on a worker thread once the queue started
        // above is running.
        if (Config.LOG_SERVER_START.get()) 
        {
            queueManager.addTask(() -> FileLogger.logServerStart());
        }
    }
    
    private void onServerStopping(ServerStoppingEvent event) 
    {
        LOGGER.info("Essential Core shutting down...");
        
        if (Config.LOG_SERVER_STOP.get()) 
        {
            // Written directly rather than queued, so it finishes on this thread before
            // queueManager.shutdown runs below.
            FileLogger.logServerStop();
        }
        
        // The null checks cover a stop without a completed start. Shutdown runs auto-save, pause,
        // queue, then storage.
        if (autoSaveTask != null) 
        {
            autoSaveTask.stop();
        }
        
        PauseManager.shutdown();
        
        if (queueManager != null) 
        {
            queueManager.shutdown();
        }
        
        if (storageManager != null) 
        {
            storageManager.shutdown();
        }
        
        LOGGER.info("Essential Core shut down complete!");
    }
    
    private void onRegisterCommands(RegisterCommandsEvent event) 
    {
        NightCoreCommands.register(event.getDispatcher());
    }
    
    public static Nightcore getInstance() 
    {
        return instance;
    }
    
    /**
     * Both return null before the first server start; after a stop they still hold the shut-down
     * managers until the next start replaces them.
     */
    public BinaryStorageManager getStorageManager() 
    {
        return storageManager;
    }
    
    public QueueManager getQueueManager() 
    {
        return queueManager;
    }
}

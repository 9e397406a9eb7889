/*
 * Captures a player's inventory slots, health, experience and food as compressed NBT bytes, then
 * hands them to a worker queue that writes them through the storage manager. Such bytes can later
 * be read back to overwrite a live player or to fill a display container. The capture runs on the
 * calling thread inside savePlayerInventory, and only the storage write runs on the queue. The
 * storage manager is fetched from the mod instance on every call, and each storage-backed method
 * returns an empty list, null or false when it is absent. A separate path rebuilds a 54-slot
 * container from plain-text log lines instead of stored bytes.
 */
package net.drameto.nightcore.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.storage.BinaryStorageManager;

public class InventoryManager {
    
    /**
     * Reads the inventory at once, on the caller's (server) thread, then queues the write on a
     * worker thread and returns. Nothing is saved if the queue is paused or not running. Errors
     * are caught here: a failed read queues nothing, and the queue counts a failed write as
     * processed.
     */
    public static void savePlayerInventory(ServerPlayer player) {
        // Serializing before queuing makes the snapshot reflect the inventory at the moment of the
        // call, not whenever a worker reaches it.
        byte[] inventoryData;
        try {
            inventoryData = serializeInventory(player);
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to save player inventory", e);
            return;
        }
        // Item count and dimension id are also captured here, so the worker does not read them
        // later; the name and UUID, though, are read from the player inside the task.
        int itemCount = countInventoryItems(player);
        String world = player.level().dimension().location().toString();
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
                // If storage is gone by the time the task runs, the snapshot is dropped quietly
                // and the queue still counts the task as processed.
                if (storage == null) return;
                
                // The configured maximum is passed with each record; how older backups are pruned
                // is left to the storage manager.
                storage.saveInventoryBackup(new BinaryStorageManager.InventoryRecord(
                    player.getUUID().toString(),
                    player.getName().getString(),
                    world,
                    System.currentTimeMillis(),
                    itemCount,
                    inventoryData
                ), Config.MAX_PLAYER_INVENTORIES.get());
                
                Nightcore.LOGGER.info("Saved inventory for player: {}", player.getName().getString());
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to save player inventory", e);
            }
        });
    }
    
    /**
     * Converts the storage listing into InventoryBackup objects in the order storage returns them,
     * filling in the UUID that was asked for; an empty list means either no backups or no storage.
     */
    public static List<InventoryBackup> getPlayerInventories(String playerUuid) {
        List<InventoryBackup> backups = new ArrayList<>();
        BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
        if (storage == null) return backups;
        
        for (BinaryStorageManager.InventoryBackupInfo info : storage.listInventoryBackups(playerUuid)) {
            backups.add(new InventoryBackup(
                info.backupNumber(),
                playerUuid,
                info.playerName(),
                info.timestamp(),
                info.world(),
                info.itemCount()
            ));
        }
        return backups;
    }
    
    /**
     * Asks storage for backup number 1; returns null if storage is absent, otherwise whatever the
     * storage call returns.
     */
    public static byte[] getLatestInventoryData(String playerUuid) {
        BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
        if (storage == null) return null;
        return storage.loadInventoryData(playerUuid, 1);
    }

    /**
     * Rebuilds a container from the newest inventory dump in the player's text log folder, which
     * is resolved against the process working directory under the given name. Returns null when
     * the folder, any .log file or a header line is missing, or when reading fails.
     */
    public static SimpleContainer loadLatestInventoryFromLog(String playerName, RegistryAccess registryAccess) {
        File playerFolder = new File("config/essential-core/events/inventory", playerName);
        if (!playerFolder.exists() || !playerFolder.isDirectory()) {
            return null;
        }

        File[] logFiles = playerFolder.listFiles((dir, name) -> name.endsWith(".log"));
        if (logFiles == null || logFiles.length == 0) {
            return null;
        }

        // Newest means the latest modification time, not file-name order.
        File latestLog = Arrays.stream(logFiles)
                .max(Comparator.comparingLong(File::lastModified))
                .orElse(null);
        if (latestLog == null) {
            return null;
        }

        try {
            List<String> lines = Files.readAllLines(latestLog.toPath(), Charset.defaultCharset());
            int headerIndex = -1;
            // Scanning from the end picks the last header in the file, so the most recent dump
            // wins when several were appended.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains("] Inventory at [")) {
                    headerIndex = i;
                    break;
                }
            }
            if (headerIndex == -1) {
                return null;
            }

            // 54 slots, so log entries with a slot index outside 0..53 are skipped.
            SimpleContainer container = new SimpleContainer(54);
            // Matches lines like 'Slot 3: 16x minecraft:stone', giving slot 3, count 16 and id
            // minecraft:stone; other lines inside the block are skipped rather than ending it.
            Pattern slotPattern = Pattern.compile("^Slot\\s+(\\d+):\\s+(\\d+)x\\s+([^\\s]+)$");
            for (int i = headerIndex + 1; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                // A blank line or the word Empty ends the dump block.
                if (line.isEmpty()) {
                    break;
                }
                if (line.equalsIgnoreCase("Empty")) {
                    break;
                }
                Matcher matcher = slotPattern.matcher(line);
                if (!matcher.matches()) {
                    continue;
                }
                // Digits beyond int range throw here, and the outer catch turns that into a null
                // result for the whole load.
                int slot = Integer.parseInt(matcher.group(1));
                int count = Integer.parseInt(matcher.group(2));
                String itemId = matcher.group(3);
                if (slot < 0 || slot >= container.getContainerSize()) {
                    continue;
                }
                // Ids that don't parse or aren't registered items are skipped instead of failing
                // the load.
                ResourceLocation id = ResourceLocation.tryParse(itemId);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                    continue;
                }
                Item item = BuiltInRegistries.ITEM.get(id);
                // Counts are clamped to the item's max stack size, so '100x minecraft:stone' with
                // a max of 64 yields 64; a count of 0 leaves the slot empty.
                int clampedCount = Math.min(count, new ItemStack(item).getMaxStackSize());
                if (clampedCount > 0) {
                    container.setItem(slot, new ItemStack(item, clampedCount));
                }
            }
            return container;
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to load inventory log for {}", playerName, e);
            return null;
        }
    }

    /**
     * Fills the given container from the compressed NBT that serializeInventory produces, without
     * clearing it first, so slots the data doesn't name keep their contents. Entries whose slot
     * lies outside the container are skipped, unreadable data throws to the caller, and the stored
     * health, experience and food are ignored.
     */
    public static void fillContainerFromInventoryData(SimpleContainer container, byte[] data, RegistryAccess registryAccess) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CompoundTag tag = NbtIo.readCompressed(bais, NbtAccounter.unlimitedHeap());
        
        // The list is taken only if it holds compounds, the layout serializeInventory writes.
        ListTag inventoryList = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < inventoryList.size(); i++) {
            CompoundTag itemTag = inventoryList.getCompound(i);
            int slot = itemTag.getInt("Slot");
            if (slot < 0 || slot >= container.getContainerSize()) {
                continue;
            }
            ItemStack stack = ItemStack.parseOptional(registryAccess, itemTag);
            if (!stack.isEmpty()) {
                container.setItem(slot, stack);
            }
        }
    }
    
    /**
     * Returns false when storage is absent, the requested backup has no data, or decoding throws;
     * true means deserialization finished without an exception.
     */
    public static boolean restorePlayerInventory(ServerPlayer player, int backupNumber) {
        try {
            BinaryStorageManager storage = Nightcore.getInstance().getStorageManager();
            if (storage == null) return false;
            
            byte[] inventoryData = storage.loadInventoryData(player.getUUID().toString(), backupNumber);
            if (inventoryData == null) return false;
            
            deserializeInventory(player, inventoryData);
            
            Nightcore.LOGGER.info("Restored inventory {} for player: {}", backupNumber, player.getName().getString());
            return true;
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to restore player inventory", e);
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Counts occupied slots, not items: a slot holding 64 stone adds 1.
     */
    private static int countInventoryItems(ServerPlayer player) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (!player.getInventory().getItem(i).isEmpty()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Produces the bytes read back by deserializeInventory and fillContainerFromInventoryData: one
     * compound per occupied slot under Inventory, with the vitals stored as top-level keys.
     */
    private static byte[] serializeInventory(ServerPlayer player) throws Exception {
        // Serialize every inventory slot plus health, XP and food
        CompoundTag tag = new CompoundTag();
        
        // Save inventory items
        ListTag inventoryList = new ListTag();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // Empty slots are not written; restore clears the inventory first so that they come
            // back empty.
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putInt("Slot", i);
                
                // Copy the stack's saved data next to the slot index
                CompoundTag stackData = (CompoundTag) stack.saveOptional(player.registryAccess());
                // Merging the stack's keys into the same compound as Slot lets
                // ItemStack.parseOptional read each entry directly on restore.
                for (String key : stackData.getAllKeys()) {
                    if (stackData.get(key) != null) {
                        itemTag.put(key, stackData.get(key));
                    }
                }
                inventoryList.add(itemTag);
            }
        }
        tag.put("Inventory", inventoryList);
        
        // Save player vitals
        tag.putFloat("Health", player.getHealth());
        tag.putInt("XpLevel", player.experienceLevel);
        tag.putFloat("XpProgress", player.experienceProgress);
        tag.putInt("XpTotal", player.totalExperience);
        tag.putInt("foodLevel", player.getFoodData().getFoodLevel());
        tag.putFloat("foodSaturationLevel", player.getFoodData().getSaturationLevel());
        
        // Convert tag to bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, baos);
        return baos.toByteArray();
    }
    
    /**
     * The bytes are decoded before anything else, so unreadable data throws before the current
     * inventory is touched.
     */
    private static void deserializeInventory(ServerPlayer player, byte[] data) throws Exception {
        // Restore every inventory slot plus health, XP and food
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CompoundTag tag = NbtIo.readCompressed(bais, NbtAccounter.unlimitedHeap());
        
        // Clear current inventory
        player.getInventory().clearContent();
        
        // Restore inventory items
        ListTag inventoryList = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < inventoryList.size(); i++) {
            CompoundTag itemTag = inventoryList.getCompound(i);
            int slot = itemTag.getInt("Slot");
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), itemTag);
            if (!stack.isEmpty()) {
                player.getInventory().setItem(slot, stack);
            }
        }
        
        // Restore player vitals; health saved while dead (0) is not applied, so a rollback never kills
        if (tag.contains("Health") && tag.getFloat("Health") > 0.0F) {
            player.setHealth(tag.getFloat("Health"));
        }
        // Each vital is applied only if its key exists, so data lacking it leaves the player's
        // current value in place.
        if (tag.contains("XpLevel")) {
            player.experienceLevel = tag.getInt("XpLevel");
        }
        if (tag.contains("XpProgress")) {
            player.experienceProgress = tag.getFloat("XpProgress");
        }
        if (tag.contains("XpTotal")) {
            player.totalExperience = tag.getInt("XpTotal");
        }
        if (tag.contains("foodLevel")) {
            player.getFoodData().setFoodLevel(tag.getInt("foodLevel"));
        }
        if (tag.contains("foodSaturationLevel")) {
            player.getFoodData().setSaturation(tag.getFloat("foodSaturationLevel"));
        }
        
        // Sends the changed slots of the player's open menu to the client.
        player.containerMenu.broadcastChanges();
    }
    
    /**
     * Read-only summary of one stored backup as listed by getPlayerInventories; it carries
     * metadata only, not the inventory bytes.
     */
    public static class InventoryBackup {
        public final int backupNumber;
        public final String playerUuid;
        public final String playerName;
        public final long timestamp;
        public final String world;
        public final int itemCount;
        
        public InventoryBackup(int backupNumber, String playerUuid, String playerName, 
                             long timestamp, String world, int itemCount) {
            this.backupNumber = backupNumber;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.timestamp = timestamp;
            this.world = world;
            this.itemCount = itemCount;
        }
    }
}

/*
 * Backs up and restores player inventories, together with health, experience and food, as
 * compressed NBT. savePlayerInventory serializes on the calling thread, then queues a task that
 * appends the bytes to the data store and trims that player's backups to the configured maximum.
 * restorePlayerInventory fetches a numbered backup, and deserializeInventory writes it back into
 * the live player. Listing returns metadata only, and fillContainerFromInventoryData places stored
 * items into a container without touching a player. A separate path rebuilds a container by
 * parsing the newest text log in a per-player folder.
 */
package net.drameto.essential_core.data;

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
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.drameto.essential_core.Config;
import net.drameto.essential_core.Essentialcore;
import net.drameto.essential_core.storage.FlatFileStore;

public class InventoryManager {
    /**
     * Holder for one backup's metadata. getPlayerInventories sets inventoryData to null, so
     * callers that need the bytes must fetch them by backupNumber.
     */
    public static class InventoryBackup {
        public final int backupNumber;
        public final String playerUuid;
        public final String playerName;
        public final String inventoryData;
        public final long timestamp;
        public final String world;

        public InventoryBackup(int backupNumber, String playerUuid, String playerName, String inventoryData, long timestamp, String world) {
            this.backupNumber = backupNumber;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.inventoryData = inventoryData;
            this.timestamp = timestamp;
            this.world = world;
        }
    }

    /**
     * The inventory and dimension are read at this call, on the caller's (server) thread; only the
     * writing is queued. Trimming runs after the append, so the new backup counts toward the
     * configured limit.
     */
    public static void savePlayerInventory(ServerPlayer player) {
        byte[] inventoryData;
        try {
            // A serialization failure is logged and returns before anything is queued, so no
            // partial backup is written.
            inventoryData = serializeInventory(player);
        } catch (Exception e) {
            Essentialcore.LOGGER.error("Failed to save player inventory", e);
            return;
        }
        String world = player.level().dimension().identifier().toString();
        // The timestamp and the configured maximum are read when the task runs, not at this call.
        Essentialcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Essentialcore.getInstance().getDataStore()
                    .appendInventoryBackup(new FlatFileStore.InventoryBackupRecord(
                        player.getUUID().toString(),
                        player.getName().getString(),
                        System.currentTimeMillis(),
                        world,
                        inventoryData
                    ));

                int maxBackups = Config.MAX_PLAYER_INVENTORIES.get();
                Essentialcore.getInstance().getDataStore()
                    .trimInventoryBackups(player.getUUID().toString(), maxBackups);
                Essentialcore.LOGGER.info("Saved inventory for player: {}", player.getName().getString());
            } catch (Exception e) {
                Essentialcore.LOGGER.error("Failed to save player inventory", e);
            }
        });
    }

    private static void cleanupOldInventories(String playerUuid) {
        int maxBackups = Config.MAX_PLAYER_INVENTORIES.get();
        Essentialcore.getInstance().getDataStore()
            .trimInventoryBackups(playerUuid, maxBackups);
    }

    public static List<InventoryBackup> getPlayerInventories(String playerUuid) {
        // Defaults to at most 20 entries; the limit is passed straight to the data store.
        return getPlayerInventories(playerUuid, 20);
    }

    /**
     * Maps each stored entry to an InventoryBackup without loading its NBT bytes; when the store
     * returns no entries, the result is an empty list.
     */
    public static List<InventoryBackup> getPlayerInventories(String playerUuid, int limit) {
        List<InventoryBackup> backups = new ArrayList<>();
        List<FlatFileStore.InventoryBackupInfo> entries = Essentialcore.getInstance().getDataStore()
            .getInventoryBackups(playerUuid, limit);
        for (FlatFileStore.InventoryBackupInfo entry : entries) {
            backups.add(new InventoryBackup(
                entry.backupNumber,
                entry.playerUuid,
                entry.playerName,
                null,
                entry.timestamp,
                entry.world
            ));
        }
        return backups;
    }

    public static byte[] getLatestInventoryData(String playerUuid) {
        // Requests backup number 1 from the store, using the same numbering that
        // restorePlayerInventory takes.
        return Essentialcore.getInstance().getDataStore()
            .getInventoryBackupData(playerUuid, 1);
    }

    public static SimpleContainer loadLatestInventoryFromLog(String playerName, RegistryAccess registryAccess) {
        // The path is relative to the server's working directory, and the folder name is the
        // player's name, not their UUID.
        File playerFolder = new File("config/essential-core/events/inventory", playerName);
        if (!playerFolder.exists() || !playerFolder.isDirectory()) {
            return null;
        }

        // listFiles returns null on an I/O error, so both null and an empty array mean there is no
        // log.
        File[] logFiles = playerFolder.listFiles((dir, name) -> name.endsWith(".log"));
        if (logFiles == null || logFiles.length == 0) {
            return null;
        }

        // The newest file is chosen by modification time, not by file name.
        File latestLog = Arrays.stream(logFiles)
            .max(Comparator.comparingLong(File::lastModified))
            .orElse(null);

        if (latestLog == null) {
            return null;
        }

        try {
            // The whole file is loaded and scanned from the end, so only the last inventory header
            // counts and earlier snapshots in the same file are ignored.
            List<String> lines = Files.readAllLines(latestLog.toPath(), Charset.defaultCharset());
            int headerIndex = -1;
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains("] Inventory at [")) {
                    headerIndex = i;
                    break;
                }
            }

            if (headerIndex == -1) {
                return null;
            }

            SimpleContainer container = new SimpleContainer(54);
            // Matches a whole trimmed line such as "Slot 3: 16x minecraft:stone", giving slot 3,
            // count 16 and item id minecraft:stone. Lines that do not match are skipped rather
            // than ending the section.
            Pattern slotPattern = Pattern.compile("^Slot\\s+(\\d+):\\s+(\\d+)x\\s+([^\\s]+)$");

            // The section ends at the first blank line, at an "Empty" line in any letter case, or
            // at the end of the file.
            for (int i = headerIndex + 1; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty()) {
                    break;
                }
                if (line.equalsIgnoreCase("Empty")) {
                    break; // Empty inventory marker
                }

                Matcher matcher = slotPattern.matcher(line);
                if (matcher.matches()) {
                    // A digit run too large for an int throws here, and the outer catch then
                    // discards the whole container and returns null.
                    int slot = Integer.parseInt(matcher.group(1));
                    int count = Integer.parseInt(matcher.group(2));
                    String itemId = matcher.group(3);

                    // Slots outside 0 to 53 are dropped.
                    if (slot < 0 || slot >= container.getContainerSize()) {
                        continue;
                    }

                    // Unparseable ids and ids missing from the item registry are skipped instead
                    // of failing the load.
                    Identifier id = Identifier.tryParse(itemId);
                    if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                        continue;
                    }

                    Item item = BuiltInRegistries.ITEM.getValue(id);
                    if (item == null) {
                        continue;
                    }

                    // Counts are capped at the item's max stack size, so "100x" of an item that
                    // stacks to 64 becomes 64. A count of 0 leaves the slot empty.
                    int clampedCount = Math.min(count, new ItemStack(item).getMaxStackSize());
                    if (clampedCount > 0) {
                        container.setItem(slot, new ItemStack(item, clampedCount));
                    }
                }
            }

            return container;

        } catch (Exception e) {
            Essentialcore.LOGGER.error("Failed to load inventory log for {}", playerName, e);
            return null;
        }
    }

    /**
     * Places the stored items into an existing container by slot without clearing it first, so
     * slots not in the data keep their contents. Stats in the data are ignored, slots beyond the
     * container's size are skipped, and corrupt data throws to the caller.
     */
    public static void fillContainerFromInventoryData(SimpleContainer container, byte[] data, RegistryAccess registryAccess) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CompoundTag tag = NbtIo.readCompressed(bais, NbtAccounter.unlimitedHeap());

        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registryAccess);
        ListTag inventoryList = tag.getListOrEmpty("Inventory");
        for (int i = 0; i < inventoryList.size(); i++) {
            CompoundTag itemTag = inventoryList.getCompoundOrEmpty(i);
            int slot = itemTag.getIntOr("Slot", -1);
            if (slot >= 0 && slot < container.getContainerSize()) {
                // An entry the codec cannot parse becomes EMPTY and is skipped, so one bad item
                // does not stop the remaining entries from loading.
                ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
                if (!stack.isEmpty()) {
                    container.setItem(slot, stack);
                }
            }
        }
    }

    /**
     * Returns false, after logging, when the store has no data for that number or any step throws.
     * True means the player's inventory and stats were overwritten.
     */
    public static boolean restorePlayerInventory(ServerPlayer player, int backupNumber) {
        try {
            byte[] inventoryData = Essentialcore.getInstance().getDataStore()
                .getInventoryBackupData(player.getUUID().toString(), backupNumber);
            if (inventoryData == null) {
                return false;
            }

            deserializeInventory(player, inventoryData);

            Essentialcore.LOGGER.info("Restored inventory #{} for player: {}", backupNumber, player.getName().getString());
            return true;
        } catch (Exception e) {
            Essentialcore.LOGGER.error("Failed to restore player inventory", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds an NBT compound whose Inventory list holds one entry per non-empty slot: the item's
     * codec output plus an int Slot key. Health, experience and food values are read at call time
     * and stored alongside it.
     */
    private static byte[] serializeInventory(ServerPlayer player) throws Exception {
        CompoundTag tag = new CompoundTag();

        ListTag inventoryList = new ListTag();

        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putInt("Slot", i);

                RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, player.registryAccess());
                // If encoding fails, the entry keeps only its Slot key. On restore that entry
                // parses as EMPTY, so its slot stays empty.
                CompoundTag stackData = (CompoundTag) ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElseGet(CompoundTag::new);
                for (String key : stackData.keySet()) {
                    if (stackData.get(key) != null) {
                        itemTag.put(key, stackData.get(key));
                    }
                }
                inventoryList.add(itemTag);
            }
        }

        tag.put("Inventory", inventoryList);

        tag.putFloat("Health", player.getHealth());
        tag.putInt("XpLevel", player.experienceLevel);
        tag.putFloat("XpProgress", player.experienceProgress);
        tag.putInt("XpTotal", player.totalExperience);
        tag.putInt("foodLevel", player.getFoodData().getFoodLevel());
        tag.putFloat("foodSaturationLevel", player.getFoodData().getSaturationLevel());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Written with NbtIo compression, which the readers in this class undo with
        // readCompressed.
        NbtIo.writeCompressed(tag, baos);
        return baos.toByteArray();
    }

    private static void deserializeInventory(ServerPlayer player, byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        // Decoding happens before clearContent, so corrupt data throws without touching the
        // player's inventory.
        CompoundTag tag = NbtIo.readCompressed(bais, NbtAccounter.unlimitedHeap());

        // Clearing first means slots with no entry in the backup end up empty instead of keeping
        // their current items.
        player.getInventory().clearContent();

        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, player.registryAccess());
        ListTag inventoryList = tag.getListOrEmpty("Inventory");
        for (int i = 0; i < inventoryList.size(); i++) {
            CompoundTag itemTag = inventoryList.getCompoundOrEmpty(i);
            // Entries without a Slot key get -1 and are dropped by the range check below.
            int slot = itemTag.getIntOr("Slot", -1);

            ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(ops, itemTag).result().orElse(ItemStack.EMPTY);
            if (!stack.isEmpty() && slot >= 0 && slot < player.getInventory().getContainerSize()) {
                player.getInventory().setItem(slot, stack);
            }
        }

        // Each stat is applied only when its key is present; otherwise the player's current value
        // stays. Health saved while dead (0) is not applied, so a rollback never kills.
        if (tag.contains("Health") && tag.getFloatOr("Health", 0.0F) > 0.0F) {
            player.setHealth(tag.getFloatOr("Health", player.getHealth()));
        }
        // Experience fields are assigned directly, with no clamping, so the stored values are
        // applied exactly as saved.
        if (tag.contains("XpLevel")) {
            player.experienceLevel = tag.getIntOr("XpLevel", player.experienceLevel);
        }
        if (tag.contains("XpProgress")) {
            player.experienceProgress = tag.getFloatOr("XpProgress", player.experienceProgress);
        }
        if (tag.contains("XpTotal")) {
            player.totalExperience = tag.getIntOr("XpTotal", player.totalExperience);
        }
        if (tag.contains("foodLevel")) {
            player.getFoodData().setFoodLevel(tag.getIntOr("foodLevel", player.getFoodData().getFoodLevel()));
        }
        if (tag.contains("foodSaturationLevel")) {
            player.getFoodData().setSaturation(tag.getFloatOr("foodSaturationLevel", player.getFoodData().getSaturationLevel()));
        }

        // Sends the slot changes in the player's open menu to the client after the direct
        // inventory writes above.
        player.containerMenu.broadcastChanges();
    }
}

/*
 * Append calls turn a record into one escaped, tab-joined line and add it to that kind's log. Each
 * query rereads the whole log through read, picks lines by field index, sorts them newest first
 * and then counts or pages them. The field positions follow the argument order in the append
 * methods, so changing one side needs the same change on the other. Backups are one file per
 * snapshot in a per-owner folder, named by millisecond time, so listing and sorting names gives
 * backup numbers without any index file. All locking goes through lock, one monitor per Path.
 */
package net.drameto.essential_core.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.drameto.essential_core.Essentialcore;

/**
 * The mod's data store as plain files under dataDir:
 * - one append-only text file per log kind, one record a line, tab-separated fields starting
 *   with timestamp, uuid and name (tabs, newlines and backslashes escaped);
 * - inventories/<uuid>/<timestamp>.dat: player name and world (writeUTF), then the backup bytes;
 * - chunks/<world>/<x>_<z>/<timestamp>.dat: the chunk backup bytes.
 * Every read and write of one file (or one backup folder) holds that path's lock, so queue
 * threads never interleave. IO errors are logged and the call returns empty, null or nothing.
 */
public class FlatFileStore {
    /**
     * This is a long constant, so days * DAY_MS is computed in long arithmetic. For example, 30
     * days is 2,592,000,000, which is above the int maximum.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private final Path dataDir;
    private final Path blockActions;
    private final Path blockInteractions;
    private final Path entityInteractions;
    private final Path playerSessions;
    private final Path containerTransactions;
    private final Path chunkEntries;
    private final Path inventoriesDir;
    private final Path chunksDir;
    /**
     * Entries are created on first use and never removed. The map is keyed by Path equality, and
     * every path here is built from dataDir the same way, so one file always gets one monitor.
     */
    private final Map<Path, Object> locks = new ConcurrentHashMap<>();

    public FlatFileStore(Path dataDir) {
        this.dataDir = dataDir;
        this.blockActions = dataDir.resolve("block_actions.log");
        this.blockInteractions = dataDir.resolve("block_interactions.log");
        this.entityInteractions = dataDir.resolve("entity_interactions.log");
        this.playerSessions = dataDir.resolve("player_sessions.log");
        this.containerTransactions = dataDir.resolve("container_transactions.log");
        this.chunkEntries = dataDir.resolve("chunk_entries.log");
        this.inventoriesDir = dataDir.resolve("inventories");
        this.chunksDir = dataDir.resolve("chunks");
    }

    /**
     * A failure here is only logged; append and writeBackup create their folders again before
     * writing.
     */
    public void start() {
        try {
            Files.createDirectories(inventoriesDir);
            Files.createDirectories(chunksDir);
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to create data store folders", e);
        }
        Essentialcore.LOGGER.info("Flat-file data store started at {}", dataDir.toAbsolutePath());
    }

    /**
     * Every write is done when its call returns, so nothing is left to flush.
     */
    public void shutdown() {
        Essentialcore.LOGGER.info("Flat-file data store closed");
    }

    // ---- Log records ----

    public void appendBlockAction(BlockActionRecord r) {
        // Fields: 0 ts, 1 uuid, 2 name, 3 actionType, 4 world, 5 to 7 x y z, 8 blockType.
        append(blockActions, r.ts(), r.uuid(), r.name(), r.actionType(), r.world(), r.x(), r.y(), r.z(), r.blockType());
    }

    public void appendBlockInteraction(BlockInteractionRecord r) {
        // Fields: 0 ts, 1 uuid, 2 name, 3 blockType, 4 world, 5 to 7 x y z.
        append(blockInteractions, r.ts(), r.uuid(), r.name(), r.blockType(), r.world(), r.x(), r.y(), r.z());
    }

    public void appendEntityInteraction(EntityInteractionRecord r) {
        // Fields: 3 entityType, 4 action, 5 world, 6 to 8 coordinates written as doubles.
        append(entityInteractions, r.ts(), r.uuid(), r.name(), r.entityType(), r.action(), r.world(), r.x(), r.y(), r.z());
    }

    public void appendPlayerSession(PlayerSessionRecord r) {
        // Fields: 3 action, 4 world, 5 to 7 coordinates as doubles. The record's own component
        // order differs, but ts is still written first.
        append(playerSessions, r.ts(), r.uuid(), r.name(), r.action(), r.world(), r.x(), r.y(), r.z());
    }

    public void appendContainerTransaction(ContainerTransactionRecord r) {
        // Fields: 3 action, 4 itemId, 5 amount, 6 world, 7 to 9 x y z.
        append(containerTransactions, r.ts(), r.uuid(), r.name(), r.action(), r.itemId(), r.amount(), r.world(), r.x(), r.y(), r.z());
    }

    public void appendChunkEntry(ChunkEntryRecord r) {
        // Fields: 3 world, 4 chunkX, 5 chunkZ.
        append(chunkEntries, r.ts(), r.uuid(), r.name(), r.world(), r.chunkX(), r.chunkZ());
    }

    /**
     * Breaks, places, explosions and interactions at one position, newest first. Interactions are
     * labelled "INTERACT".
     */
    private List<BlockHistoryEntry> blockHistory(String world, int x, int y, int z) {
        // Both block logs put the world at index 4, so the same at call serves both files.
        List<BlockHistoryEntry> entries = read(blockActions, f -> at(f, 4, world, x, y, z)
                ? new BlockHistoryEntry(f[2], f[3], f[8], time(f)) : null);
        entries.addAll(read(blockInteractions, f -> at(f, 4, world, x, y, z)
                ? new BlockHistoryEntry(f[2], "INTERACT", f[3], time(f)) : null));
        // List.sort is stable, so for equal timestamps the actions stay ahead of the interactions
        // after the reversed sort.
        entries.sort(Comparator.comparingLong((BlockHistoryEntry e) -> e.timestamp).reversed());
        return entries;
    }

    public int countBlockHistory(String world, int x, int y, int z) {
        // The count and each page each reread the logs, so a write between the two calls can make
        // them disagree.
        return blockHistory(world, x, y, z).size();
    }

    public List<BlockHistoryEntry> getBlockHistoryPage(String world, int x, int y, int z, int page, int pageSize) {
        return paginate(blockHistory(world, x, y, z), page, pageSize);
    }

    /**
     * Explosions carry no uuid, so they never match a player.
     */
    private List<PlayerActionEntry> playerBlockActions(String playerUuid) {
        List<PlayerActionEntry> entries = read(blockActions, f -> f[1].equals(playerUuid)
                ? new PlayerActionEntry(f[3], f[8], time(f)) : null);
        entries.sort(Comparator.comparingLong((PlayerActionEntry e) -> e.timestamp).reversed());
        return entries;
    }

    public int countPlayerBlockActions(String playerUuid) {
        return playerBlockActions(playerUuid).size();
    }

    public List<PlayerActionEntry> getPlayerBlockActionsPage(String playerUuid, int page, int pageSize) {
        return paginate(playerBlockActions(playerUuid), page, pageSize);
    }

    private List<EntityInteractionEntry> entityInteractions(String entityType, String world) {
        // Only string fields are compared here; the coordinates are never parsed.
        List<EntityInteractionEntry> entries = read(entityInteractions, f -> f[3].equals(entityType) && f[5].equals(world)
                ? new EntityInteractionEntry(f[2], f[4], time(f)) : null);
        entries.sort(Comparator.comparingLong((EntityInteractionEntry e) -> e.timestamp).reversed());
        return entries;
    }

    public int countEntityInteractions(String entityType, String world) {
        return entityInteractions(entityType, world).size();
    }

    public List<EntityInteractionEntry> getEntityInteractionsPage(String entityType, String world, int page, int pageSize) {
        return paginate(entityInteractions(entityType, world), page, pageSize);
    }

    /**
     * One entry per player name with that player's latest time, newest first.
     */
    public List<ChunkVisitorInfo> getRecentChunkVisitors(String world, int chunkX, int chunkZ, int limit) {
        Map<String, Long> latest = new HashMap<>();
        // The chunk fields are parsed as int. A line whose number does not parse throws inside the
        // mapper and is skipped.
        for (String[] f : read(chunkEntries, f -> f[3].equals(world) && Integer.parseInt(f[4]) == chunkX && Integer.parseInt(f[5]) == chunkZ ? f : null)) {
            // Keyed by name, not uuid. A name seen at 100 and at 250 keeps 250.
            latest.merge(f[2], time(f), Math::max);
        }
        return latest.entrySet().stream()
                .map(e -> new ChunkVisitorInfo(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingLong((ChunkVisitorInfo v) -> v.timestamp).reversed())
                .limit(Math.max(0, limit))
                .collect(Collectors.toList());
    }

    /**
     * Case-insensitive; the newest session with that name wins, then the newest inventory backup
     * of each stored player.
     */
    public String findPlayerUuidByName(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return null;
        }
        String name = playerName.trim();
        // read keeps file order, so the last element is the last line appended for that name,
        // whatever its timestamp field says.
        List<String> sessionUuids = read(playerSessions, f -> f[2].equalsIgnoreCase(name) ? f[1] : null);
        if (!sessionUuids.isEmpty()) {
            return sessionUuids.get(sessionUuids.size() - 1);
        }
        // The backups are searched only when no session matched. Files.list gives no fixed order,
        // so if two players match, either one may be returned.
        for (Path dir : subDirs(inventoriesDir)) {
            List<InventoryBackupInfo> newest = getInventoryBackups(dir.getFileName().toString(), 1);
            if (!newest.isEmpty() && name.equalsIgnoreCase(newest.get(0).playerName)) {
                return newest.get(0).playerUuid;
            }
        }
        return null;
    }

    /**
     * Names of players from every log kind and from inventory backups. Explosion causes, which
     * carry no uuid, are left out.
     */
    public Set<String> fetchDistinctPlayerNames() {
        Set<String> names = new HashSet<>();
        for (Path file : logFiles()) {
            // Records written with a null uuid hold an empty field 1, which is how explosions are
            // told apart here.
            names.addAll(read(file, f -> f[1].isEmpty() || f[2].isBlank() ? null : f[2]));
        }
        for (Path dir : subDirs(inventoriesDir)) {
            // Only the newest backup's name is taken for each player folder.
            for (InventoryBackupInfo info : getInventoryBackups(dir.getFileName().toString(), 1)) {
                if (!info.playerName.isBlank()) {
                    names.add(info.playerName);
                }
            }
        }
        return names;
    }

    // ---- Inventory backups ----

    public void appendInventoryBackup(InventoryBackupRecord r) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF prefixes each string with a two-byte length. A string over 65,535 encoded
            // bytes throws, and that is caught below, so no backup is written.
            out.writeUTF(r.name() == null ? "" : r.name());
            out.writeUTF(r.world() == null ? "" : r.world());
            out.write(r.data());
            // A cap of 0 means no trimming on write; trimming is left to trimInventoryBackups.
            writeBackup(inventoriesDir.resolve(r.uuid()), r.ts(), bytes.toByteArray(), 0);
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to build inventory backup for {}", r.uuid(), e);
        }
    }

    /**
     * Keeps the newest maxBackups; zero or less keeps all.
     */
    public void trimInventoryBackups(String playerUuid, int maxBackups) {
        Path dir = inventoriesDir.resolve(playerUuid);
        synchronized (lock(dir)) {
            trim(dir, maxBackups);
        }
    }

    /**
     * Newest first, numbered from 1. A limit of zero or less lists all.
     */
    public List<InventoryBackupInfo> getInventoryBackups(String playerUuid, int limit) {
        List<InventoryBackupInfo> result = new ArrayList<>();
        Path dir = inventoriesDir.resolve(playerUuid);
        synchronized (lock(dir)) {
            List<Path> files = backupFiles(dir);
            // Listing stops at the first unreadable file, so older backups after it are not
            // listed, although their numbers still count for getInventoryBackupData.
            for (int i = 0; i < files.size() && (limit <= 0 || i < limit); i++) {
                try (DataInputStream in = new DataInputStream(Files.newInputStream(files.get(i)))) {
                    String name = in.readUTF();
                    String world = in.readUTF();
                    // i + 1 is the same index that getInventoryBackupData resolves, because both
                    // use backupFiles in the same order.
                    result.add(new InventoryBackupInfo(i + 1, playerUuid, name, timeOf(files.get(i)), world));
                } catch (IOException e) {
                    Essentialcore.LOGGER.error("Failed to read inventory backup {}", files.get(i), e);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 1 = newest; null when there is no such backup.
     */
    public byte[] getInventoryBackupData(String playerUuid, int backupNumber) {
        Path dir = inventoriesDir.resolve(playerUuid);
        synchronized (lock(dir)) {
            List<Path> files = backupFiles(dir);
            if (backupNumber < 1 || backupNumber > files.size()) {
                return null;
            }
            try (DataInputStream in = new DataInputStream(Files.newInputStream(files.get(backupNumber - 1)))) {
                // Skips the name and world headers; the rest of the file is the backup payload.
                in.readUTF();
                in.readUTF();
                return in.readAllBytes();
            } catch (IOException e) {
                Essentialcore.LOGGER.error("Failed to read inventory backup #{} of {}", backupNumber, playerUuid, e);
                return null;
            }
        }
    }

    // ---- Chunk backups (used by data.ChunkManager) ----

    /**
     * Stores a backup taken now and keeps the newest maxBackups of that chunk.
     */
    public void saveChunkBackup(String world, int chunkX, int chunkZ, byte[] data, int maxBackups) {
        // The time comes from the clock here, not from the caller.
        writeBackup(chunkDir(world, chunkX, chunkZ), System.currentTimeMillis(), data, maxBackups);
    }

    /**
     * Backup times newest first; a limit of zero or less lists all.
     */
    public List<Long> getChunkBackupTimes(String world, int chunkX, int chunkZ, int limit) {
        Path dir = chunkDir(world, chunkX, chunkZ);
        synchronized (lock(dir)) {
            return backupFiles(dir).stream()
                    .limit(limit > 0 ? limit : Long.MAX_VALUE)
                    .map(FlatFileStore::timeOf)
                    .collect(Collectors.toList());
        }
    }

    /**
     * 1 = newest; null when there is no such backup.
     */
    public byte[] getChunkBackupData(String world, int chunkX, int chunkZ, int backupNumber) {
        Path dir = chunkDir(world, chunkX, chunkZ);
        synchronized (lock(dir)) {
            List<Path> files = backupFiles(dir);
            if (backupNumber < 1 || backupNumber > files.size()) {
                return null;
            }
            try {
                // Chunk files have no header, unlike inventory files, so the whole file is the
                // payload.
                return Files.readAllBytes(files.get(backupNumber - 1));
            } catch (IOException e) {
                Essentialcore.LOGGER.error("Failed to read chunk backup {}", files.get(backupNumber - 1), e);
                return null;
            }
        }
    }

    // ---- Maintenance ----

    public long getDataSizeBytes() {
        if (!Files.isDirectory(dataDir)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(dataDir)) {
            // Files.walk can fail during traversal with an UncheckedIOException, which is why both
            // exception types are caught.
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException | UncheckedIOException e) {
            Essentialcore.LOGGER.error("Failed to measure data store size", e);
            return 0;
        }
    }

    /**
     * Drops log records older than days; zero or less keeps everything. Records exactly at the
     * cutoff are kept.
     */
    public void cleanupOldLogs(int days) {
        if (days <= 0) {
            return;
        }
        // For example, days 7 gives a cutoff 604,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - days * DAY_MS;
        for (Path file : logFiles()) {
            synchronized (lock(file)) {
                if (!Files.exists(file)) {
                    continue;
                }
                try {
                    List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                    List<String> kept = lines.stream().filter(line -> {
                        try {
                            // The timestamp is the text before the first tab. A line without a tab
                            // makes substring throw, so empty or broken lines are dropped too.
                            return Long.parseLong(line.substring(0, line.indexOf('\t'))) >= cutoff;
                        } catch (RuntimeException e) {
                            return false;
                        }
                    }).collect(Collectors.toList());
                    // The file is rewritten only if something was dropped. Writing to a .tmp file
                    // first leaves the original log untouched if that write fails.
                    if (kept.size() < lines.size()) {
                        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                        Files.write(temp, kept, StandardCharsets.UTF_8);
                        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    Essentialcore.LOGGER.error("Failed to clean up {}", file, e);
                }
            }
        }
    }

    /**
     * Drops chunk and inventory backups older than their day counts; 0 means never.
     */
    public void cleanupOldBackups(int chunkDays, int inventoryDays) {
        long now = System.currentTimeMillis();
        if (inventoryDays > 0) {
            for (Path dir : subDirs(inventoriesDir)) {
                // The days are multiplied by a long, so large values do not overflow int.
                deleteOlder(dir, now - inventoryDays * DAY_MS);
            }
        }
        if (chunkDays > 0) {
            for (Path worldDir : subDirs(chunksDir)) {
                // Chunk backups sit two levels down, chunks/<world>/<x>_<z>, so each chunk folder
                // is cleaned under its own lock.
                for (Path dir : subDirs(worldDir)) {
                    deleteOlder(dir, now - chunkDays * DAY_MS);
                }
            }
        }
    }

    // ---- Files ----

    private Object lock(Path path) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so threads that ask at the same time get
        // the same monitor.
        return locks.computeIfAbsent(path, p -> new Object());
    }

    private List<Path> logFiles() {
        return List.of(blockActions, blockInteractions, entityInteractions, playerSessions, containerTransactions, chunkEntries);
    }

    /**
     * The world id with anything but letters, digits, '.', '-' and '_' turned into '_'.
     */
    private Path chunkDir(String world, int chunkX, int chunkZ) {
        // For example, "minecraft:the_nether" becomes "minecraft_the_nether", and chunk -3, 7
        // becomes folder "-3_7".
        return chunksDir.resolve(world.replaceAll("[^A-Za-z0-9._-]", "_")).resolve(chunkX + "_" + chunkZ);
    }

    private void append(Path file, Object... fields) {
        StringBuilder line = new StringBuilder();
        for (Object field : fields) {
            if (line.length() > 0) {
                line.append('\t');
            }
            // Null fields are written as empty strings, so readers see "" and never null.
            line.append(escape(field == null ? "" : String.valueOf(field)));
        }
        line.append('\n');
        synchronized (lock(file)) {
            try {
                // Log files and their folder are created on the first append.
                Files.createDirectories(file.getParent());
                Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                Essentialcore.LOGGER.error("Failed to append to {}", file, e);
            }
        }
    }

    /**
     * Reads every line of a log file in file order and maps its fields; null results are left out,
     * and so are broken lines.
     */
    private <T> List<T> read(Path file, Function<String[], T> mapper) {
        List<String> lines;
        // Only the file read holds the lock; parsing and mapping run after it is released, so
        // writers are not held up by them.
        synchronized (lock(file)) {
            if (!Files.exists(file)) {
                return new ArrayList<>();
            }
            try {
                lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Essentialcore.LOGGER.error("Failed to read {}", file, e);
                return new ArrayList<>();
            }
        }
        List<T> result = new ArrayList<>();
        for (String line : lines) {
            // Splitting happens before unescaping, so escaped tabs stay inside their field. The
            // limit of -1 keeps trailing empty fields, so a record ending in an empty value keeps
            // its full field count.
            String[] fields = line.split("\t", -1);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = unescape(fields[i]);
            }
            try {
                T value = mapper.apply(fields);
                if (value != null) {
                    result.add(value);
                }
            } catch (RuntimeException e) {
                // A broken line (too few fields or a bad number) is skipped.
            }
        }
        return result;
    }

    private static boolean at(String[] f, int worldIndex, String world, int x, int y, int z) {
        // The world is compared first, so lines from other worlds are skipped without parsing
        // numbers.
        return f[worldIndex].equals(world) && Integer.parseInt(f[worldIndex + 1]) == x
                && Integer.parseInt(f[worldIndex + 2]) == y && Integer.parseInt(f[worldIndex + 3]) == z;
    }

    private static long time(String[] f) {
        return Long.parseLong(f[0]);
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                // Escaping the backslash itself lets unescape tell a written "\t" sequence apart
                // from an escaped tab.
                case '\\' -> out.append("\\\\");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone trailing backslash is kept as it is. Any other escaped character, such as the
            // second backslash of a pair, is kept as that character.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Writes one backup file named by its time (moved on by a millisecond while that name is
     * taken), then keeps the newest maxBackups when maxBackups is above zero.
     */
    private void writeBackup(Path dir, long timestamp, byte[] content, int maxBackups) {
        synchronized (lock(dir)) {
            try {
                Files.createDirectories(dir);
                long ts = timestamp;
                // Names stay unique, so no backup is overwritten. For example, two saves in the
                // same millisecond 1000 produce 1000.dat and 1001.dat, and the second then records
                // a time one ms later than its real one.
                while (Files.exists(dir.resolve(ts + ".dat"))) {
                    ts++;
                }
                Files.write(dir.resolve(ts + ".dat"), content);
            } catch (IOException e) {
                Essentialcore.LOGGER.error("Failed to write backup in {}", dir, e);
                return;
            }
            // Trimming runs only after a successful write and still under the folder lock.
            trim(dir, maxBackups);
        }
    }

    /**
     * Callers hold the folder's lock.
     */
    private void trim(Path dir, int maxBackups) {
        if (maxBackups <= 0) {
            return;
        }
        List<Path> files = backupFiles(dir);
        // Files are newest first, so with 7 files and a cap of 5 the entries at index 5 and 6, the
        // two oldest, are deleted.
        for (Path file : files.subList(Math.min(maxBackups, files.size()), files.size())) {
            delete(file);
        }
    }

    private void deleteOlder(Path dir, long cutoff) {
        synchronized (lock(dir)) {
            for (Path file : backupFiles(dir)) {
                // The comparison is strict, so a file exactly at the cutoff is kept.
                if (timeOf(file) < cutoff) {
                    delete(file);
                }
            }
        }
    }

    private void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to delete {}", file, e);
        }
    }

    /**
     * The backup files of a folder, newest first.
     */
    private List<Path> backupFiles(Path dir) {
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return files;
        }
        try (Stream<Path> list = Files.list(dir)) {
            // Only names made of digits plus ".dat" are taken, so .tmp or other files are ignored
            // and timeOf only sees names it can parse.
            list.filter(p -> p.getFileName().toString().matches("\\d+\\.dat")).forEach(files::add);
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to list {}", dir, e);
        }
        files.sort(Comparator.comparingLong(FlatFileStore::timeOf).reversed());
        return files;
    }

    private static long timeOf(Path file) {
        String name = file.getFileName().toString();
        return Long.parseLong(name.substring(0, name.length() - ".dat".length()));
    }

    private List<Path> subDirs(Path dir) {
        List<Path> dirs = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return dirs;
        }
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isDirectory).forEach(dirs::add);
        } catch (IOException e) {
            Essentialcore.LOGGER.error("Failed to list {}", dir, e);
        }
        return dirs;
    }

    /**
     * Pages are 1-based and a page below 1 counts as 1; a pageSize of zero or less gives all.
     */
    private static <T> List<T> paginate(List<T> entries, int page, int pageSize) {
        if (pageSize <= 0) {
            return entries;
        }
        // For example, page 3 with pageSize 10 gives start 20 and entries 20 to 29. Page 0 or
        // below is treated as page 1.
        int start = (Math.max(1, page) - 1) * pageSize;
        if (start >= entries.size()) {
            return new ArrayList<>();
        }
        // A page is a copy. With pageSize zero or less, the full list itself is returned.
        return new ArrayList<>(entries.subList(start, Math.min(entries.size(), start + pageSize)));
    }

    // ---- Records written by callers ----

    public record BlockActionRecord(String uuid, String name, String actionType, String world, int x, int y, int z, String blockType, long ts) {
    }

    public record BlockInteractionRecord(String uuid, String name, String blockType, String world, int x, int y, int z, long ts) {
    }

    public record EntityInteractionRecord(String uuid, String name, String entityType, String action, String world, double x, double y, double z, long ts) {
    }

    /**
     * Components are named, so their different order from the other records does not affect
     * append, which still writes ts first.
     */
    public record PlayerSessionRecord(String uuid, String name, String action, long ts, double x, double y, double z, String world) {
    }

    public record ContainerTransactionRecord(String uuid, String name, String action, String itemId, int amount, String world, int x, int y, int z, long ts) {
    }

    public record ChunkEntryRecord(String uuid, String name, String world, int chunkX, int chunkZ, long ts) {
    }

    /**
     * uuid names the backup folder; name and world become the file's headers, and data follows
     * them unchanged.
     */
    public record InventoryBackupRecord(String uuid, String name, long ts, String world, byte[] data) {
    }

    // ---- Results read by field ----

    public static class ChunkVisitorInfo {
        public final String playerName;
        public final long timestamp;

        public ChunkVisitorInfo(String playerName, long timestamp) {
            this.playerName = playerName;
            this.timestamp = timestamp;
        }
    }

    public static class BlockHistoryEntry {
        public final String playerName;
        public final String actionType;
        public final String blockType;
        public final long timestamp;

        public BlockHistoryEntry(String playerName, String actionType, String blockType, long timestamp) {
            this.playerName = playerName;
            this.actionType = actionType;
            this.blockType = blockType;
            this.timestamp = timestamp;
        }
    }

    public static class PlayerActionEntry {
        public final String actionType;
        public final String blockType;
        public final long timestamp;

        public PlayerActionEntry(String actionType, String blockType, long timestamp) {
            this.actionType = actionType;
            this.blockType = blockType;
            this.timestamp = timestamp;
        }
    }

    public static class EntityInteractionEntry {
        public final String playerName;
        public final String action;
        public final long timestamp;

        public EntityInteractionEntry(String playerName, String action, long timestamp) {
            this.playerName = playerName;
            this.action = action;
            this.timestamp = timestamp;
        }
    }

    /**
     * backupNumber is valid only for the listing that produced it, since any new backup shifts the
     * numbers.
     */
    public static class InventoryBackupInfo {
        public final int backupNumber;
        public final String playerUuid;
        public final String playerName;
        public final long timestamp;
        public final String world;

        public InventoryBackupInfo(int backupNumber, String playerUuid, String playerName, long timestamp, String world) {
            this.backupNumber = backupNumber;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.timestamp = timestamp;
            this.world = world;
        }
    }
}

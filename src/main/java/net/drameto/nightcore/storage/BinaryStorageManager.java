/*
 * Stores gameplay logs and backups in binary files under a fixed data folder, with each file
 * holding a sequence of records. Each record is an int length prefix followed by a payload whose
 * first int is a format version. Appends, backup trimming, log cleanup and retention tasks are
 * handed to one AsyncWriteQueue. Queries read the whole relevant file on the calling thread,
 * filter it, sort the matches newest first and return a page or a limited list. start() creates
 * the directories and starts the queue, so it is meant to be called before any write is enqueued.
 */
package net.drameto.nightcore.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.drameto.nightcore.Nightcore;

/**
 * Combines a single write queue with the data directory; each public method either enqueues a file
 * task or reads files directly and returns plain record views.
 */
public class BinaryStorageManager {

	/**
	 * Written as the first int of every payload. Every reader returns null for any other value, so
	 * such records are skipped instead of failing the whole read.
	 */
	private static final int RECORD_VERSION = 1;
	/**
	 * A relative path, so Paths.get resolves it against the process working directory.
	 */
	private static final String DATA_FOLDER = "config/essential-core/data";

	/**
	 * Every append, trim, filter and retention task goes through this one queue; the string is the
	 * name passed to its constructor.
	 */
	private final AsyncWriteQueue writeQueue = new AsyncWriteQueue("EssentialCore-StorageWriter");
	private final Path dataDir;

	public BinaryStorageManager() {
		this.dataDir = Paths.get(DATA_FOLDER);
	}

	/**
	 * If directory creation fails, the error is logged and the queue still starts; appendRecord
	 * and rewriteFile call createDirectories again for their own parent folder.
	 */
	public void start() {
		try {
			Files.createDirectories(dataDir);
			Files.createDirectories(inventoriesDir());
			Files.createDirectories(chunksDir());
		} catch (IOException e) {
			Nightcore.LOGGER.error("Failed to create storage directories", e);
		}
		writeQueue.start();
	}

	public void shutdown() {
		writeQueue.shutdown();
	}

	/**
	 * Returns true unconditionally, whether or not start() has run.
	 */
	public boolean isReady() {
		return true;
	}

	public Path getDataDir() {
		return dataDir;
	}

	/**
	 * Returns as soon as the task is queued; the bytes reach the file only when the queue runs it.
	 * The field order must match readBlockActions and writeBlockAction exactly.
	 */
	public void appendBlockAction(BlockActionRecord record) {
		enqueueWrite(blockActionsFile(), out -> {
			out.writeInt(RECORD_VERSION);
			// This presence flag lets a null UUID be stored; readBlockActions reads the flag first
			// and reads a string only when it is true.
			out.writeBoolean(record.playerUuid() != null);
			if (record.playerUuid() != null) {
				BinaryStorageIO.writeString(out, record.playerUuid());
			}
			BinaryStorageIO.writeString(out, record.playerName());
			BinaryStorageIO.writeString(out, record.actionType());
			BinaryStorageIO.writeString(out, record.world());
			out.writeInt(record.x());
			out.writeInt(record.y());
			out.writeInt(record.z());
			BinaryStorageIO.writeString(out, record.blockType());
			out.writeLong(record.timestamp());
		});
	}

	/**
	 * Layout is version, UUID, name, block type, world, x, y, z, timestamp. There is no presence
	 * flag here, unlike block actions.
	 */
	public void appendBlockInteraction(BlockInteractionRecord record) {
		enqueueWrite(blockInteractionsFile(), out -> {
			out.writeInt(RECORD_VERSION);
			BinaryStorageIO.writeString(out, record.playerUuid());
			BinaryStorageIO.writeString(out, record.playerName());
			BinaryStorageIO.writeString(out, record.blockType());
			BinaryStorageIO.writeString(out, record.world());
			out.writeInt(record.x());
			out.writeInt(record.y());
			out.writeInt(record.z());
			out.writeLong(record.timestamp());
		});
	}

	/**
	 * Entity positions are stored as doubles rather than ints, and readEntityInteractions reads
	 * them back with readDouble in the same order.
	 */
	public void appendEntityInteraction(EntityInteractionRecord record) {
		enqueueWrite(entityInteractionsFile(), out -> {
			out.writeInt(RECORD_VERSION);
			BinaryStorageIO.writeString(out, record.playerUuid());
			BinaryStorageIO.writeString(out, record.playerName());
			BinaryStorageIO.writeString(out, record.entityType());
			BinaryStorageIO.writeString(out, record.action());
			BinaryStorageIO.writeString(out, record.world());
			out.writeDouble(record.x());
			out.writeDouble(record.y());
			out.writeDouble(record.z());
			out.writeLong(record.timestamp());
		});
	}

	/**
	 * In this layout the timestamp comes before the coordinates and the world is written last;
	 * readPlayerSessions follows the same order.
	 */
	public void appendPlayerSession(PlayerSessionRecord record) {
		enqueueWrite(playerSessionsFile(), out -> {
			out.writeInt(RECORD_VERSION);
			BinaryStorageIO.writeString(out, record.playerUuid());
			BinaryStorageIO.writeString(out, record.playerName());
			BinaryStorageIO.writeString(out, record.action());
			out.writeLong(record.timestamp());
			out.writeDouble(record.x());
			out.writeDouble(record.y());
			out.writeDouble(record.z());
			BinaryStorageIO.writeString(out, record.world());
		});
	}

	/**
	 * Stores chunk coordinates only, not block coordinates, with the timestamp last.
	 */
	public void appendChunkEntry(ChunkEntryRecord record) {
		enqueueWrite(chunkEntriesFile(), out -> {
			out.writeInt(RECORD_VERSION);
			BinaryStorageIO.writeString(out, record.playerUuid());
			BinaryStorageIO.writeString(out, record.playerName());
			BinaryStorageIO.writeString(out, record.world());
			out.writeInt(record.chunkX());
			out.writeInt(record.chunkZ());
			out.writeLong(record.timestamp());
		});
	}

	/**
	 * The amount sits between the item id and the world, and readContainerTransactions reads it
	 * there.
	 */
	public void appendContainerTransaction(ContainerTransactionRecord record) {
		enqueueWrite(containerTransactionsFile(), out -> {
			out.writeInt(RECORD_VERSION);
			BinaryStorageIO.writeString(out, record.playerUuid());
			BinaryStorageIO.writeString(out, record.playerName());
			BinaryStorageIO.writeString(out, record.action());
			BinaryStorageIO.writeString(out, record.itemId());
			out.writeInt(record.amount());
			BinaryStorageIO.writeString(out, record.world());
			out.writeInt(record.x());
			out.writeInt(record.y());
			out.writeInt(record.z());
			out.writeLong(record.timestamp());
		});
	}

	/**
	 * Reads both block files in full and keeps records whose world and x, y, z all match exactly.
	 * Interactions are labelled "INTERACT". For example, 25 matches with page 2 and pageSize 10
	 * give totalCount 25 and entries 11 to 20.
	 */
	public BlockHistoryResult getBlockHistory(String world, int x, int y, int z, int page, int pageSize) {
		List<BlockHistoryEntry> entries = new ArrayList<>();
		for (BlockActionRecord record : readBlockActions()) {
			if (record.world().equals(world) && record.x() == x && record.y() == y && record.z() == z) {
				entries.add(new BlockHistoryEntry(record.playerName(), record.actionType(), record.blockType(), record.timestamp()));
			}
		}
		for (BlockInteractionRecord record : readBlockInteractions()) {
			if (record.world().equals(world) && record.x() == x && record.y() == y && record.z() == z) {
				entries.add(new BlockHistoryEntry(record.playerName(), "INTERACT", record.blockType(), record.timestamp()));
			}
		}

		// Sorting is newest first. List.sort is stable, so entries with equal timestamps keep
		// their insertion order, with actions before interactions.
		entries.sort(Comparator.comparingLong(BlockHistoryEntry::timestamp).reversed());
		// Taken before pagination, so it counts every match and not just the returned page.
		int totalCount = entries.size();
		List<BlockHistoryEntry> pageEntries = paginate(entries, page, pageSize);
		return new BlockHistoryResult(totalCount, pageEntries);
	}

	/**
	 * Only the block actions file is searched. Records stored without a UUID never match because
	 * of the null check.
	 */
	public ActionHistoryResult<PlayerActionEntry> getPlayerActions(String playerUuid, int page, int pageSize) {
		List<PlayerActionEntry> entries = new ArrayList<>();
		for (BlockActionRecord record : readBlockActions()) {
			if (record.playerUuid() != null && record.playerUuid().equals(playerUuid)) {
				entries.add(new PlayerActionEntry(record.actionType(), record.blockType(), record.timestamp()));
			}
		}
		entries.sort(Comparator.comparingLong(PlayerActionEntry::timestamp).reversed());
		int totalCount = entries.size();
		List<PlayerActionEntry> pageEntries = paginate(entries, page, pageSize);
		return new ActionHistoryResult<>(totalCount, pageEntries);
	}

	/**
	 * Both entity type and world are matched by exact, case-sensitive string equality.
	 */
	public ActionHistoryResult<EntityInteractionEntry> getEntityInteractions(String entityType, String world, int page, int pageSize) {
		List<EntityInteractionEntry> entries = new ArrayList<>();
		for (EntityInteractionRecord record : readEntityInteractions()) {
			if (record.entityType().equals(entityType) && record.world().equals(world)) {
				entries.add(new EntityInteractionEntry(record.playerName(), record.action(), record.timestamp()));
			}
		}
		entries.sort(Comparator.comparingLong(EntityInteractionEntry::timestamp).reversed());
		int totalCount = entries.size();
		List<EntityInteractionEntry> pageEntries = paginate(entries, page, pageSize);
		return new ActionHistoryResult<>(totalCount, pageEntries);
	}

	/**
	 * Keeps one entry per player name. merge with Math::max keeps the latest visit, so visits at
	 * 100 and 300 yield 300. Zero returns an empty list, and a negative limit makes Stream.limit
	 * throw IllegalArgumentException.
	 */
	public List<ChunkPlayerEntry> getRecentChunkPlayers(String world, int chunkX, int chunkZ, int limit) {
		Map<String, Long> latestByPlayer = new HashMap<>();
		for (ChunkEntryRecord record : readChunkEntries()) {
			if (record.world().equals(world) && record.chunkX() == chunkX && record.chunkZ() == chunkZ) {
				// Keyed by name, not UUID, so two records with the same name collapse into one
				// entry.
				latestByPlayer.merge(record.playerName(), record.timestamp(), Math::max);
			}
		}

		return latestByPlayer.entrySet().stream()
				.map(entry -> new ChunkPlayerEntry(entry.getKey(), entry.getValue()))
				.sorted(Comparator.comparingLong(ChunkPlayerEntry::timestamp).reversed())
				.limit(limit)
				.collect(Collectors.toList());
	}

	/**
	 * Every backup for a UUID is appended to that UUID's own file.
	 */
	public void saveInventoryBackup(InventoryRecord record, int maxBackups) {
		Path file = inventoryFile(record.playerUuid());
		enqueueWrite(file, out -> {
			out.writeInt(RECORD_VERSION);
			BinaryStorageIO.writeString(out, record.playerUuid());
			BinaryStorageIO.writeString(out, record.playerName());
			BinaryStorageIO.writeString(out, record.world());
			out.writeLong(record.timestamp());
			out.writeInt(record.itemCount());
			BinaryStorageIO.writeBytes(out, record.inventoryData());
		});
		// A trim task is queued after the append task for the same file; zero or a negative
		// maxBackups skips trimming.
		if (maxBackups > 0) {
			enqueueTrimInventory(file, maxBackups);
		}
	}

	/**
	 * Numbers start at 1 for the newest backup. loadInventoryData sorts the same way, so a number
	 * from this list selects the same record as long as the file is unchanged between the two
	 * calls.
	 */
	public List<InventoryBackupInfo> listInventoryBackups(String playerUuid) {
		List<InventoryRecord> records = readInventoryRecords(playerUuid);
		records.sort(Comparator.comparingLong(InventoryRecord::timestamp).reversed());
		List<InventoryBackupInfo> result = new ArrayList<>();
		int index = 1;
		for (InventoryRecord record : records) {
			result.add(new InventoryBackupInfo(index++, record.playerName(), record.timestamp(), record.world(), record.itemCount()));
		}
		return result;
	}

	public byte[] loadInventoryData(String playerUuid, int backupNumber) {
		List<InventoryRecord> records = readInventoryRecords(playerUuid);
		records.sort(Comparator.comparingLong(InventoryRecord::timestamp).reversed());
		// Backup 1 maps to index 0, the newest. Zero, negative values or numbers above the count
		// return null.
		int index = backupNumber - 1;
		if (index >= 0 && index < records.size()) {
			return records.get(index).inventoryData();
		}
		return null;
	}

	/**
	 * One file per world and chunk. Any ':' in the world name becomes '_' in the directory name.
	 */
	public void saveChunkBackup(String world, int chunkX, int chunkZ, byte[] data, int maxBackups) {
		Path file = chunkFile(world, chunkX, chunkZ);
		enqueueWrite(file, out -> {
			out.writeInt(RECORD_VERSION);
			BinaryStorageIO.writeString(out, world);
			out.writeInt(chunkX);
			out.writeInt(chunkZ);
			// Evaluated inside the lambda, so the stored time is when the queued task runs, not
			// when this method is called.
			out.writeLong(System.currentTimeMillis());
			BinaryStorageIO.writeBytes(out, data);
		});
		if (maxBackups > 0) {
			enqueueTrimChunk(file, maxBackups);
		}
	}

	/**
	 * A limit of zero or less returns every backup; otherwise numbering and ordering match
	 * loadChunkData.
	 */
	public List<ChunkBackupInfo> listChunkBackups(String world, int chunkX, int chunkZ, int limit) {
		List<ChunkBackupRecord> records = readChunkBackupRecords(world, chunkX, chunkZ);
		records.sort(Comparator.comparingLong(ChunkBackupRecord::timestamp).reversed());
		List<ChunkBackupInfo> result = new ArrayList<>();
		int index = 1;
		for (ChunkBackupRecord record : records) {
			result.add(new ChunkBackupInfo(index++, record.timestamp()));
			// Checked after each add, so a limit of 3 yields at most 3 entries.
			if (limit > 0 && result.size() >= limit) {
				break;
			}
		}
		return result;
	}

	/**
	 * Uses the same newest-first numbering as listChunkBackups; an out-of-range number returns
	 * null.
	 */
	public byte[] loadChunkData(String world, int chunkX, int chunkZ, int backupNumber) {
		List<ChunkBackupRecord> records = readChunkBackupRecords(world, chunkX, chunkZ);
		records.sort(Comparator.comparingLong(ChunkBackupRecord::timestamp).reversed());
		int index = backupNumber - 1;
		if (index >= 0 && index < records.size()) {
			return records.get(index).data();
		}
		return null;
	}

	/**
	 * Zero or negative disables cleanup. Records with a timestamp at or after the cutoff are kept,
	 * and inventory and chunk backups are not touched here.
	 */
	public void cleanupLogs(int retentionDays) {
		if (retentionDays <= 0) {
			return;
		}
		// The 24L forces long arithmetic. For 30 days the product is 2,592,000,000 ms, which would
		// overflow an int.
		long cutoff = System.currentTimeMillis() - retentionDays * 24L * 60L * 60L * 1000L;

		// Each log file gets its own queued task. The method reference defers reading until that
		// task runs, so the file is read then, not now.
		enqueueFilter(blockActionsFile(), this::readBlockActions, record -> record.timestamp() >= cutoff, this::writeBlockAction);
		enqueueFilter(blockInteractionsFile(), this::readBlockInteractions, record -> record.timestamp() >= cutoff, this::writeBlockInteraction);
		enqueueFilter(entityInteractionsFile(), this::readEntityInteractions, record -> record.timestamp() >= cutoff, this::writeEntityInteraction);
		enqueueFilter(playerSessionsFile(), this::readPlayerSessions, record -> record.timestamp() >= cutoff, this::writePlayerSession);
		enqueueFilter(chunkEntriesFile(), this::readChunkEntries, record -> record.timestamp() >= cutoff, this::writeChunkEntry);
		enqueueFilter(containerTransactionsFile(), this::readContainerTransactions, record -> record.timestamp() >= cutoff, this::writeContainerTransaction);
	}

	/**
	 * Each kind is independent, and zero or less disables it. Both cutoffs come from the same now
	 * value.
	 */
	public void cleanupBackupRetention(int chunkDays, int inventoryDays) {
		long now = System.currentTimeMillis();
		if (inventoryDays > 0) {
			long cutoff = now - inventoryDays * 24L * 60L * 60L * 1000L;
			enqueueInventoryRetention(cutoff);
		}
		if (chunkDays > 0) {
			long cutoff = now - chunkDays * 24L * 60L * 60L * 1000L;
			enqueueChunkRetention(cutoff);
		}
	}

	/**
	 * Builds the union of player names from all six log files and every inventory backup file,
	 * which means reading all of them in full.
	 */
	public Set<String> fetchDistinctPlayerNames() {
		Set<String> names = readBlockActions().stream().map(BlockActionRecord::playerName).collect(Collectors.toSet());
		names.addAll(readBlockInteractions().stream().map(BlockInteractionRecord::playerName).collect(Collectors.toSet()));
		names.addAll(readEntityInteractions().stream().map(EntityInteractionRecord::playerName).collect(Collectors.toSet()));
		names.addAll(readPlayerSessions().stream().map(PlayerSessionRecord::playerName).collect(Collectors.toSet()));
		names.addAll(readChunkEntries().stream().map(ChunkEntryRecord::playerName).collect(Collectors.toSet()));
		names.addAll(readContainerTransactions().stream().map(ContainerTransactionRecord::playerName).collect(Collectors.toSet()));
		names.addAll(readInventoryPlayerNames());

		// Null and blank names are removed only here, after every source has been merged.
		return names.stream()
				.filter(name -> name != null && !name.isBlank())
				.collect(Collectors.toSet());
	}

	/**
	 * Searches only inventory backups, comparing the trimmed input case-insensitively. The first
	 * match in directory listing order wins, and Files.list does not guarantee that order.
	 */
	public String findPlayerUuidByName(String playerName) {
		if (playerName == null || playerName.isBlank()) {
			return null;
		}
		String normalized = playerName.trim();
		for (InventoryRecord record : readAllInventoryRecords()) {
			if (record.playerName().equalsIgnoreCase(normalized)) {
				return record.playerUuid();
			}
		}
		return null;
	}

	private Path inventoriesDir() {
		return dataDir.resolve("inventories");
	}

	private Path chunksDir() {
		return dataDir.resolve("chunks");
	}

	/**
	 * The UUID string is used directly as the file name, so each player has one file under
	 * inventories.
	 */
	private Path inventoryFile(String playerUuid) {
		return inventoriesDir().resolve(playerUuid + ".dat");
	}

	/**
	 * Besides building the path, this creates the world directory, even when called only for a
	 * read. A creation failure is logged and the path is still returned.
	 */
	private Path chunkFile(String world, int chunkX, int chunkZ) {
		// For example, "minecraft:overworld" becomes the directory "minecraft_overworld".
		String safeWorld = world.replace(':', '_');
		Path worldDir = chunksDir().resolve(safeWorld);
		try {
			Files.createDirectories(worldDir);
		} catch (IOException e) {
			Nightcore.LOGGER.error("Failed to create chunk directory for {}", world, e);
		}
		// For example, chunk (-3, 7) is stored in "-3_7.dat".
		return worldDir.resolve(chunkX + "_" + chunkZ + ".dat");
	}

	private Path blockActionsFile() {
		return dataDir.resolve("block_actions.dat");
	}

	private Path blockInteractionsFile() {
		return dataDir.resolve("block_interactions.dat");
	}

	private Path entityInteractionsFile() {
		return dataDir.resolve("entity_interactions.dat");
	}

	private Path playerSessionsFile() {
		return dataDir.resolve("player_sessions.dat");
	}

	private Path chunkEntriesFile() {
		return dataDir.resolve("chunk_entries.dat");
	}

	private Path containerTransactionsFile() {
		return dataDir.resolve("container_transactions.dat");
	}

	/**
	 * Only queues the task; appendRecord runs when the queue executes it.
	 */
	private void enqueueWrite(Path file, RecordWriter writer) {
		writeQueue.enqueue(() -> appendRecord(file, writer));
	}

	// Each record is stored as an int length followed by its payload bytes.
	private void appendRecord(Path file, RecordWriter writer) {
		// The payload is built in memory first so its length is known before any byte reaches the
		// file. If the writer throws, nothing is written for that record. IOException is logged
		// here and any other exception leaves this method.
		try {
			// Recreates the parent folder for cases where start() failed to, or for chunk world
			// directories.
			Files.createDirectories(file.getParent());
			// CREATE with APPEND adds the record at the end of an existing file or starts a new
			// one.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND)))) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try (DataOutputStream recordOut = new DataOutputStream(buffer)) {
					writer.write(recordOut);
				}
				byte[] payload = buffer.toByteArray();
				out.writeInt(payload.length);
				out.write(payload);
			}
		} catch (IOException e) {
			Nightcore.LOGGER.error("Failed to append storage record to {}", file, e);
		}
	}

	/**
	 * A missing file yields an empty list. Reading stops at a clean EOF, a non-positive length or
	 * a short payload, and records read before that point are still returned. An IOException
	 * thrown by the reader is logged, and the records gathered so far are returned.
	 */
	private <T> List<T> readRecords(Path file, RecordReader<T> reader) {
		List<T> results = new ArrayList<>();
		if (!Files.exists(file)) {
			return results;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					break;
				}
				// A zero or negative length prefix is treated as the end of the data.
				if (length <= 0) {
					break;
				}
				// readNBytes returns fewer bytes only at the end of the stream, so a truncated
				// last record is dropped.
				byte[] payload = in.readNBytes(length);
				if (payload.length < length) {
					break;
				}
				// Each payload is parsed from its own buffer. A reader that consumes fewer bytes
				// than the payload, or returns null, cannot shift the start of the next record.
				try (DataInputStream recordIn = new DataInputStream(new ByteArrayInputStream(payload))) {
					int version = recordIn.readInt();
					T record = reader.read(version, recordIn);
					if (record != null) {
						results.add(record);
					}
				}
			}
		} catch (IOException e) {
			Nightcore.LOGGER.error("Failed to read storage records from {}", file, e);
		}
		return results;
	}

	/**
	 * Mirrors the layout of appendBlockAction and writeBlockAction field for field.
	 */
	private List<BlockActionRecord> readBlockActions() {
		return readRecords(blockActionsFile(), (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			// The UUID string is present only when the flag written before it is true.
			String playerUuid = in.readBoolean() ? BinaryStorageIO.readString(in) : null;
			String playerName = BinaryStorageIO.readString(in);
			String actionType = BinaryStorageIO.readString(in);
			String world = BinaryStorageIO.readString(in);
			int x = in.readInt();
			int y = in.readInt();
			int z = in.readInt();
			String blockType = BinaryStorageIO.readString(in);
			long timestamp = in.readLong();
			return new BlockActionRecord(playerUuid, playerName, actionType, world, x, y, z, blockType, timestamp);
		});
	}

	/**
	 * Reads the UUID unconditionally, matching the flagless layout of appendBlockInteraction.
	 */
	private List<BlockInteractionRecord> readBlockInteractions() {
		return readRecords(blockInteractionsFile(), (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String playerUuid = BinaryStorageIO.readString(in);
			String playerName = BinaryStorageIO.readString(in);
			String blockType = BinaryStorageIO.readString(in);
			String world = BinaryStorageIO.readString(in);
			int x = in.readInt();
			int y = in.readInt();
			int z = in.readInt();
			long timestamp = in.readLong();
			return new BlockInteractionRecord(playerUuid, playerName, blockType, world, x, y, z, timestamp);
		});
	}

	private List<EntityInteractionRecord> readEntityInteractions() {
		return readRecords(entityInteractionsFile(), (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String playerUuid = BinaryStorageIO.readString(in);
			String playerName = BinaryStorageIO.readString(in);
			String entityType = BinaryStorageIO.readString(in);
			String action = BinaryStorageIO.readString(in);
			String world = BinaryStorageIO.readString(in);
			double x = in.readDouble();
			double y = in.readDouble();
			double z = in.readDouble();
			long timestamp = in.readLong();
			return new EntityInteractionRecord(playerUuid, playerName, entityType, action, world, x, y, z, timestamp);
		});
	}

	/**
	 * The timestamp is read before the coordinates and the world last, as in writePlayerSession.
	 */
	private List<PlayerSessionRecord> readPlayerSessions() {
		return readRecords(playerSessionsFile(), (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String playerUuid = BinaryStorageIO.readString(in);
			String playerName = BinaryStorageIO.readString(in);
			String action = BinaryStorageIO.readString(in);
			long timestamp = in.readLong();
			double x = in.readDouble();
			double y = in.readDouble();
			double z = in.readDouble();
			String world = BinaryStorageIO.readString(in);
			return new PlayerSessionRecord(playerUuid, playerName, action, timestamp, x, y, z, world);
		});
	}

	private List<ChunkEntryRecord> readChunkEntries() {
		return readRecords(chunkEntriesFile(), (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String playerUuid = BinaryStorageIO.readString(in);
			String playerName = BinaryStorageIO.readString(in);
			String world = BinaryStorageIO.readString(in);
			int chunkX = in.readInt();
			int chunkZ = in.readInt();
			long timestamp = in.readLong();
			return new ChunkEntryRecord(playerUuid, playerName, world, chunkX, chunkZ, timestamp);
		});
	}

	private List<ContainerTransactionRecord> readContainerTransactions() {
		return readRecords(containerTransactionsFile(), (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String playerUuid = BinaryStorageIO.readString(in);
			String playerName = BinaryStorageIO.readString(in);
			String action = BinaryStorageIO.readString(in);
			String itemId = BinaryStorageIO.readString(in);
			int amount = in.readInt();
			String world = BinaryStorageIO.readString(in);
			int x = in.readInt();
			int y = in.readInt();
			int z = in.readInt();
			long timestamp = in.readLong();
			return new ContainerTransactionRecord(playerUuid, playerName, action, itemId, amount, world, x, y, z, timestamp);
		});
	}

	/**
	 * Reads only the file named after this UUID. The stored UUID is taken from the payload, not
	 * from the file name.
	 */
	private List<InventoryRecord> readInventoryRecords(String playerUuid) {
		Path file = inventoryFile(playerUuid);
		return readRecords(file, (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String storedUuid = BinaryStorageIO.readString(in);
			String playerName = BinaryStorageIO.readString(in);
			String world = BinaryStorageIO.readString(in);
			long timestamp = in.readLong();
			int itemCount = in.readInt();
			byte[] data = BinaryStorageIO.readBytes(in);
			return new InventoryRecord(storedUuid, playerName, world, timestamp, itemCount, data);
		});
	}

	/**
	 * Reads every file ending in ".dat" in the inventories folder. Temporary files from
	 * rewriteFile end in ".dat.tmp" and are excluded. A listing failure is logged, and the records
	 * read so far are returned.
	 */
	private List<InventoryRecord> readAllInventoryRecords() {
		List<InventoryRecord> records = new ArrayList<>();
		if (!Files.exists(inventoriesDir())) {
			return records;
		}
		try (var stream = Files.list(inventoriesDir())) {
			for (Path file : stream.filter(path -> path.toString().endsWith(".dat")).collect(Collectors.toList())) {
				records.addAll(readRecords(file, (version, in) -> {
					if (version != RECORD_VERSION) {
						return null;
					}
					String storedUuid = BinaryStorageIO.readString(in);
					String playerName = BinaryStorageIO.readString(in);
					String world = BinaryStorageIO.readString(in);
					long timestamp = in.readLong();
					int itemCount = in.readInt();
					byte[] data = BinaryStorageIO.readBytes(in);
					return new InventoryRecord(storedUuid, playerName, world, timestamp, itemCount, data);
				}));
			}
		} catch (IOException e) {
			Nightcore.LOGGER.error("Failed to read inventory records", e);
		}
		return records;
	}

	/**
	 * Null names are dropped here; blank names are removed later by fetchDistinctPlayerNames.
	 */
	private Set<String> readInventoryPlayerNames() {
		return readAllInventoryRecords().stream()
				.map(InventoryRecord::playerName)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Records whose stored world or coordinates differ from the request are skipped. "a:b" and
	 * "a_b" map to the same directory, and this check keeps their backups apart.
	 */
	private List<ChunkBackupRecord> readChunkBackupRecords(String world, int chunkX, int chunkZ) {
		Path file = chunkFile(world, chunkX, chunkZ);
		return readRecords(file, (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String storedWorld = BinaryStorageIO.readString(in);
			int storedX = in.readInt();
			int storedZ = in.readInt();
			long timestamp = in.readLong();
			byte[] data = BinaryStorageIO.readBytes(in);
			if (!storedWorld.equals(world) || storedX != chunkX || storedZ != chunkZ) {
				return null;
			}
			return new ChunkBackupRecord(storedWorld, storedX, storedZ, timestamp, data);
		});
	}

	/**
	 * Queued after the append task from saveInventoryBackup.
	 */
	private void enqueueTrimInventory(Path file, int maxBackups) {
		writeQueue.enqueue(() -> trimInventoryFile(file, maxBackups));
	}

	/**
	 * Sorts oldest first and keeps the last maxBackups records. For example, 7 records with a
	 * limit of 5 keep subList(2, 7), the 5 newest. Records of another version are not in the list,
	 * so they are not written back.
	 */
	private void trimInventoryFile(Path file, int maxBackups) {
		List<InventoryRecord> records = readRecords(file, (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String storedUuid = BinaryStorageIO.readString(in);
			String playerName = BinaryStorageIO.readString(in);
			String world = BinaryStorageIO.readString(in);
			long timestamp = in.readLong();
			int itemCount = in.readInt();
			byte[] data = BinaryStorageIO.readBytes(in);
			return new InventoryRecord(storedUuid, playerName, world, timestamp, itemCount, data);
		});
		// When the count is already within the limit, the file is left as it is.
		if (records.size() <= maxBackups) {
			return;
		}
		records.sort(Comparator.comparingLong(InventoryRecord::timestamp));
		List<InventoryRecord> keep = records.subList(Math.max(0, records.size() - maxBackups), records.size());
		rewriteFile(file, keep, this::writeInventoryRecord);
	}

	private void enqueueTrimChunk(Path file, int maxBackups) {
		writeQueue.enqueue(() -> trimChunkFile(file, maxBackups));
	}

	/**
	 * Unlike readChunkBackupRecords, this does not compare the stored world or coordinates, so
	 * every current-version record in the file is a candidate to keep.
	 */
	private void trimChunkFile(Path file, int maxBackups) {
		List<ChunkBackupRecord> records = readRecords(file, (version, in) -> {
			if (version != RECORD_VERSION) {
				return null;
			}
			String storedWorld = BinaryStorageIO.readString(in);
			int storedX = in.readInt();
			int storedZ = in.readInt();
			long timestamp = in.readLong();
			byte[] data = BinaryStorageIO.readBytes(in);
			return new ChunkBackupRecord(storedWorld, storedX, storedZ, timestamp, data);
		});
		if (records.size() <= maxBackups) {
			return;
		}
		// Oldest first, so the tail of the list holds the newest maxBackups records.
		records.sort(Comparator.comparingLong(ChunkBackupRecord::timestamp));
		List<ChunkBackupRecord> keep = records.subList(Math.max(0, records.size() - maxBackups), records.size());
		rewriteFile(file, keep, this::writeChunkBackupRecord);
	}

	/**
	 * Runs the supplier inside the queued task, so the filter sees the file as it is when the task
	 * executes. The kept records are written back through rewriteFile.
	 */
	private <T> void enqueueFilter(Path file, RecordSupplier<T> supplier, RecordFilter<T> filter, RecordWriterAdapter<T> writer) {
		writeQueue.enqueue(() -> {
			List<T> records = supplier.get();
			List<T> filtered = records.stream().filter(filter::keep).collect(Collectors.toList());
			rewriteFile(file, filtered, writer);
		});
	}

	/**
	 * Rewrites every inventory file, even when nothing is removed. A file whose records are all
	 * older than the cutoff becomes an empty file and is not deleted.
	 */
	private void enqueueInventoryRetention(long cutoff) {
		writeQueue.enqueue(() -> {
			if (!Files.exists(inventoriesDir())) {
				return;
			}
			try (var stream = Files.list(inventoriesDir())) {
				for (Path file : stream.filter(path -> path.toString().endsWith(".dat")).collect(Collectors.toList())) {
					List<InventoryRecord> records = readRecords(file, (version, in) -> {
						if (version != RECORD_VERSION) {
							return null;
						}
						String storedUuid = BinaryStorageIO.readString(in);
						String playerName = BinaryStorageIO.readString(in);
						String world = BinaryStorageIO.readString(in);
						long timestamp = in.readLong();
						int itemCount = in.readInt();
						byte[] data = BinaryStorageIO.readBytes(in);
						return new InventoryRecord(storedUuid, playerName, world, timestamp, itemCount, data);
					});
					List<InventoryRecord> kept = records.stream()
							.filter(record -> record.timestamp() >= cutoff)
							.collect(Collectors.toList());
					rewriteFile(file, kept, this::writeInventoryRecord);
				}
			} catch (IOException e) {
				Nightcore.LOGGER.error("Failed to apply inventory retention", e);
			}
		});
	}

	/**
	 * Walks one level of world subdirectories; plain files directly under the chunks folder are
	 * skipped. An IOException while listing one world directory reaches the outer catch and stops
	 * the remaining worlds.
	 */
	private void enqueueChunkRetention(long cutoff) {
		writeQueue.enqueue(() -> {
			if (!Files.exists(chunksDir())) {
				return;
			}
			try (var worlds = Files.list(chunksDir())) {
				for (Path worldDir : worlds.filter(Files::isDirectory).collect(Collectors.toList())) {
					try (var files = Files.list(worldDir)) {
						for (Path file : files.filter(path -> path.toString().endsWith(".dat")).collect(Collectors.toList())) {
							List<ChunkBackupRecord> records = readRecords(file, (version, in) -> {
								if (version != RECORD_VERSION) {
									return null;
								}
								String storedWorld = BinaryStorageIO.readString(in);
								int storedX = in.readInt();
								int storedZ = in.readInt();
								long timestamp = in.readLong();
								byte[] data = BinaryStorageIO.readBytes(in);
								return new ChunkBackupRecord(storedWorld, storedX, storedZ, timestamp, data);
							});
							List<ChunkBackupRecord> kept = records.stream()
									.filter(record -> record.timestamp() >= cutoff)
									.collect(Collectors.toList());
							rewriteFile(file, kept, this::writeChunkBackupRecord);
						}
					}
				}
			} catch (IOException e) {
				Nightcore.LOGGER.error("Failed to apply chunk retention", e);
			}
		});
	}

	/**
	 * Writes all records to a sibling file, for example "block_actions.dat.tmp", and then moves it
	 * over the original. On failure the original file stays unchanged and the temporary file is
	 * deleted. An empty list produces a zero-length file, which readRecords reads as empty.
	 */
	private <T> void rewriteFile(Path file, List<T> records, RecordWriterAdapter<T> writer) {
		// Shares the ".dat" prefix with the real file but ends in ".tmp", so the directory scans
		// that filter on ".dat" ignore it.
		Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
		try {
			Files.createDirectories(file.getParent());
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
				for (T record : records) {
					// Each record goes through its own buffer so its length prefix can be written
					// first, the same framing as appendRecord.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					try (DataOutputStream recordOut = new DataOutputStream(buffer)) {
						writer.write(recordOut, record);
					}
					byte[] payload = buffer.toByteArray();
					out.writeInt(payload.length);
					out.write(payload);
				}
			}
			// If the file system cannot move atomically, Files.move throws an IOException, which
			// is logged below.
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Nightcore.LOGGER.error("Failed to rewrite storage file {}", file, e);
			try {
				Files.deleteIfExists(temp);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Must produce the same bytes as the lambda in appendBlockAction, because both kinds of output
	 * are parsed by readBlockActions.
	 */
	private void writeBlockAction(DataOutputStream out, BlockActionRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		out.writeBoolean(record.playerUuid() != null);
		if (record.playerUuid() != null) {
			BinaryStorageIO.writeString(out, record.playerUuid());
		}
		BinaryStorageIO.writeString(out, record.playerName());
		BinaryStorageIO.writeString(out, record.actionType());
		BinaryStorageIO.writeString(out, record.world());
		out.writeInt(record.x());
		out.writeInt(record.y());
		out.writeInt(record.z());
		BinaryStorageIO.writeString(out, record.blockType());
		out.writeLong(record.timestamp());
	}

	/**
	 * Same layout as appendBlockInteraction: no presence flag, and the UUID is written directly.
	 */
	private void writeBlockInteraction(DataOutputStream out, BlockInteractionRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		BinaryStorageIO.writeString(out, record.playerUuid());
		BinaryStorageIO.writeString(out, record.playerName());
		BinaryStorageIO.writeString(out, record.blockType());
		BinaryStorageIO.writeString(out, record.world());
		out.writeInt(record.x());
		out.writeInt(record.y());
		out.writeInt(record.z());
		out.writeLong(record.timestamp());
	}

	/**
	 * Mirrors appendEntityInteraction; the coordinates stay as doubles.
	 */
	private void writeEntityInteraction(DataOutputStream out, EntityInteractionRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		BinaryStorageIO.writeString(out, record.playerUuid());
		BinaryStorageIO.writeString(out, record.playerName());
		BinaryStorageIO.writeString(out, record.entityType());
		BinaryStorageIO.writeString(out, record.action());
		BinaryStorageIO.writeString(out, record.world());
		out.writeDouble(record.x());
		out.writeDouble(record.y());
		out.writeDouble(record.z());
		out.writeLong(record.timestamp());
	}

	/**
	 * Keeps the session order: timestamp before the coordinates, and the world last.
	 */
	private void writePlayerSession(DataOutputStream out, PlayerSessionRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		BinaryStorageIO.writeString(out, record.playerUuid());
		BinaryStorageIO.writeString(out, record.playerName());
		BinaryStorageIO.writeString(out, record.action());
		out.writeLong(record.timestamp());
		out.writeDouble(record.x());
		out.writeDouble(record.y());
		out.writeDouble(record.z());
		BinaryStorageIO.writeString(out, record.world());
	}

	/**
	 * Same layout as appendChunkEntry, which readChunkEntries expects.
	 */
	private void writeChunkEntry(DataOutputStream out, ChunkEntryRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		BinaryStorageIO.writeString(out, record.playerUuid());
		BinaryStorageIO.writeString(out, record.playerName());
		BinaryStorageIO.writeString(out, record.world());
		out.writeInt(record.chunkX());
		out.writeInt(record.chunkZ());
		out.writeLong(record.timestamp());
	}

	/**
	 * The amount is written between the item id and the world, matching readContainerTransactions.
	 */
	private void writeContainerTransaction(DataOutputStream out, ContainerTransactionRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		BinaryStorageIO.writeString(out, record.playerUuid());
		BinaryStorageIO.writeString(out, record.playerName());
		BinaryStorageIO.writeString(out, record.action());
		BinaryStorageIO.writeString(out, record.itemId());
		out.writeInt(record.amount());
		BinaryStorageIO.writeString(out, record.world());
		out.writeInt(record.x());
		out.writeInt(record.y());
		out.writeInt(record.z());
		out.writeLong(record.timestamp());
	}

	/**
	 * Same layout as saveInventoryBackup, so trimmed and retained files read back exactly like
	 * freshly appended ones.
	 */
	private void writeInventoryRecord(DataOutputStream out, InventoryRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		BinaryStorageIO.writeString(out, record.playerUuid());
		BinaryStorageIO.writeString(out, record.playerName());
		BinaryStorageIO.writeString(out, record.world());
		out.writeLong(record.timestamp());
		out.writeInt(record.itemCount());
		BinaryStorageIO.writeBytes(out, record.inventoryData());
	}

	/**
	 * Writes the record's own stored timestamp, so trimming or retention keeps original backup
	 * times instead of stamping new ones.
	 */
	private void writeChunkBackupRecord(DataOutputStream out, ChunkBackupRecord record) throws IOException {
		out.writeInt(RECORD_VERSION);
		BinaryStorageIO.writeString(out, record.world());
		out.writeInt(record.chunkX());
		out.writeInt(record.chunkZ());
		out.writeLong(record.timestamp());
		BinaryStorageIO.writeBytes(out, record.data());
	}

	/**
	 * A pageSize of zero or less returns the whole list, and pages below 1 are treated as page 1.
	 * For 25 entries with size 10, page 3 gives start 20 and end 25, while page 4 gives start 30,
	 * which is past the end, so the result is empty.
	 */
	private <T> List<T> paginate(List<T> entries, int page, int pageSize) {
		if (pageSize <= 0) {
			return entries;
		}
		int safePage = Math.max(1, page);
		int start = (safePage - 1) * pageSize;
		if (start >= entries.size()) {
			return List.of();
		}
		int end = Math.min(entries.size(), start + pageSize);
		// Returns a subList view backed by the sorted list built by the caller.
		return entries.subList(start, end);
	}

	/**
	 * Writes one payload into a per-record buffer; appendRecord adds the length prefix.
	 */
	@FunctionalInterface
	private interface RecordWriter {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * Receives the version already consumed from the payload; returning null skips the record.
	 */
	@FunctionalInterface
	private interface RecordReader<T> {
		T read(int version, DataInputStream in) throws IOException;
	}

	/**
	 * Lets enqueueFilter defer reading the file until the queued task runs.
	 */
	@FunctionalInterface
	private interface RecordSupplier<T> {
		List<T> get();
	}

	/**
	 * Returning true keeps the record in the rewritten file.
	 */
	@FunctionalInterface
	private interface RecordFilter<T> {
		boolean keep(T record);
	}

	/**
	 * Serializes one given record for rewriteFile, which adds the length prefix.
	 */
	@FunctionalInterface
	private interface RecordWriterAdapter<T> {
		void write(DataOutputStream out, T record) throws IOException;
	}

	/**
	 * playerUuid may be null; it is stored behind a presence flag.
	 */
	public record BlockActionRecord(
		String playerUuid,
		String playerName,
		String actionType,
		String world,
		int x,
		int y,
		int z,
		String blockType,
		long timestamp
	) {
	}

	public record BlockInteractionRecord(
		String playerUuid,
		String playerName,
		String blockType,
		String world,
		int x,
		int y,
		int z,
		long timestamp
	) {
	}

	/**
	 * Unlike block records, the coordinates are doubles.
	 */
	public record EntityInteractionRecord(
		String playerUuid,
		String playerName,
		String entityType,
		String action,
		String world,
		double x,
		double y,
		double z,
		long timestamp
	) {
	}

	public record PlayerSessionRecord(
		String playerUuid,
		String playerName,
		String action,
		long timestamp,
		double x,
		double y,
		double z,
		String world
	) {
	}

	public record ChunkEntryRecord(
		String playerUuid,
		String playerName,
		String world,
		int chunkX,
		int chunkZ,
		long timestamp
	) {
	}

	public record ContainerTransactionRecord(
		String playerUuid,
		String playerName,
		String action,
		String itemId,
		int amount,
		String world,
		int x,
		int y,
		int z,
		long timestamp
	) {
	}

	/**
	 * inventoryData is a byte array, so the record's generated equals compares it by reference.
	 */
	public record InventoryRecord(
		String playerUuid,
		String playerName,
		String world,
		long timestamp,
		int itemCount,
		byte[] inventoryData
	) {
	}

	/**
	 * world holds the original name, including any ':' that chunkFile replaces in the directory
	 * name.
	 */
	public record ChunkBackupRecord(
		String world,
		int chunkX,
		int chunkZ,
		long timestamp,
		byte[] data
	) {
	}

	/**
	 * Used for both block actions and interactions; actionType is "INTERACT" for interactions.
	 */
	public record BlockHistoryEntry(
		String playerName,
		String actionType,
		String blockType,
		long timestamp
	) {
	}

	public record PlayerActionEntry(
		String actionType,
		String blockType,
		long timestamp
	) {
	}

	public record EntityInteractionEntry(
		String playerName,
		String action,
		long timestamp
	) {
	}

	/**
	 * timestamp is the latest visit time of that player name to the chunk.
	 */
	public record ChunkPlayerEntry(
		String playerName,
		long timestamp
	) {
	}

	/**
	 * backupNumber starts at 1 for the newest backup and is the value that loadInventoryData
	 * accepts.
	 */
	public record InventoryBackupInfo(
		int backupNumber,
		String playerName,
		long timestamp,
		String world,
		int itemCount
	) {
	}

	/**
	 * backupNumber uses the same newest-first numbering that loadChunkData accepts.
	 */
	public record ChunkBackupInfo(
		int backupNumber,
		long timestamp
	) {
	}

	/**
	 * totalCount counts every match before pagination; entries holds only the requested page.
	 */
	public record BlockHistoryResult(int totalCount, List<BlockHistoryEntry> entries) {
	}

	/**
	 * Same pattern as BlockHistoryResult, used for the player action and entity interaction
	 * queries.
	 */
	public record ActionHistoryResult<T>(int totalCount, List<T> entries) {
	}
}

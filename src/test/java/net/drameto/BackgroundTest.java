/*
 * Seeds each mod's data folder with records at chosen ages, runs a scripted server session, and
 * then checks which of those times the inspection commands still print. record writes records in
 * either the binary framed form or the tab-separated and time-named form, using frame and append
 * to build and place the bytes. Each parameterized test runs once per mod, so both stores must
 * pass the same assertions. Output is matched as text: shown for timestamps, plus fixed
 * colour-coded fragments.
 */
package net.drameto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 28-29: auto-save and cleanup, run at once through the "timer" verb. */
class BackgroundTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so retention limits in whole days can be written as
     * multiples of this.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String WORLD = "minecraft:overworld";
    /**
     * Built the same way as an offline-mode player UUID from the name, so seeded records belong to
     * the player who joins in the script.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(UTF_8)).toString();
    /** A chunk backup line of "/ecore chunk" (both mods' forms), not a player or inventory line. */
    private static final Pattern CHUNK_BACKUP = Pattern.compile("§e#?\\d+\\.? §7\\[");

    /** How "/ecore inspect block", "/ecore player" and "/ecore chunk" show a time. */
    private static String shown(long time) {
        // Second precision with the default time zone, so every time the test picks must differ
        // from the others by more than a second to be told apart.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * Writes one record with that time in the store's own format, before the run: a block break of
     * Alice at 1 64 1 ("block"), an inventory backup of Alice ("inventory") or a backup of chunk 0 0
     * ("chunk"). Essentialcore's store keeps tab-separated lines and files named by time; Nightcore's
     * keeps length-prefixed binary records (version 1).
     */
    private static void record(ServerRun run, String mod, String kind, long time) throws IOException {
        String data = "config/essential-core/data/";
        // The leading 1 in each binary frame is the record version field.
        if (mod.equals(ServerRun.NIGHTCORE)) {
            switch (kind) {
                case "block" -> append(run.file(data + "block_actions.dat"),
                        frame(1, true, ALICE, "Alice", "BREAK", WORLD, 1, 64, 1, "Stone", time));
                case "inventory" -> append(run.file(data + "inventories/" + ALICE + ".dat"),
                        frame(1, ALICE, "Alice", WORLD, time, 0, new byte[0]));
                // A chunk frame holds version, world, chunk x and z, time, and an empty data
                // array: 4 + (4 + 19) + 4 + 4 + 8 + 4 = 47 payload bytes, or 51 bytes framed.
                default -> append(run.file(data + "chunks/minecraft_overworld/0_0.dat"), frame(1, WORLD, 0, 0, time, new byte[0]));
            }
            return;
        }
        switch (kind) {
            // The last field carries the newline that ends the line, so repeated appends stay one
            // record per line.
            case "block" -> append(run.file(data + "block_actions.log"),
                    String.join("\t", "" + time, ALICE, "Alice", "BREAK", WORLD, "1", "64", "1", "Stone\n").getBytes(UTF_8));
            case "inventory" -> {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // writeUTF uses a two-byte length, unlike the int lengths of the binary store.
                out.writeUTF("Alice");
                out.writeUTF(WORLD);
                append(run.file(data + "inventories/" + ALICE + "/" + time + ".dat"), bytes.toByteArray());
            }
            // An empty file is enough here, since its name carries the time the listing shows.
            default -> append(run.file(data + "chunks/minecraft_overworld/0_0/" + time + ".dat"), new byte[0]);
        }
    }

    /** One Nightcore record: an int length, then the fields (strings and byte arrays with an int length). */
    private static byte[] frame(Object... fields) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        for (Object field : fields) {
            // The boxed type picks the width: int literals take 4 bytes, while a long time is
            // boxed as Long and takes 8.
            if (field instanceof Integer i) {
                out.writeInt(i);
            } else if (field instanceof Long l) {
                out.writeLong(l);
            } else if (field instanceof Boolean b) {
                out.writeBoolean(b);
            } else {
                byte[] b = field instanceof String s ? s.getBytes(UTF_8) : (byte[]) field;
                out.writeInt(b.length);
                out.write(b);
            }
        }
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        // The length prefix is written only after the payload is complete, because it must count
        // every field byte.
        new DataOutputStream(framed).writeInt(payload.size());
        payload.writeTo(framed);
        return framed.toByteArray();
    }

    private static void append(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        // CREATE with APPEND lets a second record go after the first in the same binary file
        // instead of replacing it.
        Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void autoSaveBacksUpInventoriesAndChunks(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "autosave");
        // Joining at 8 64 8 puts the player in chunk 0 0, and the timer verbs start the auto-save
        // jobs at once rather than waiting for their schedule.
        String out = run.run("join Alice 8 64 8", "op Alice", "give Alice minecraft:diamond 2",
                "timer saveAllInventories", "timer saveAllChunks", "wait 0.5",
                "as Alice /ecore player Alice", "wait 0.2", "as Alice /ecore chunk", "wait 0.5");

        assertTrue(out.contains("Total backups: §e1"), out);
        assertEquals(1, CHUNK_BACKUP.matcher(out).results().count(), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void cleanupDropsRecordsPastTheirRetentionAndKeepsNewerOnes(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "cleanup");
        run.write("config/essential-core/config.toml",
                "[\"General Settings\"]\nlogRetentionDays = 7\ncleaningChunks = 20\ncleaningInventory = 3\n");
        long now = System.currentTimeMillis();
        // With limits of 7, 3 and 20 days, 10, 4 and 25 days are each past the limit for their
        // kind, while 5, 2 and 15 days each fall inside it.
        long[] dropped = {now - 10 * DAY, now - 4 * DAY, now - 25 * DAY};
        long[] kept = {now - 5 * DAY, now - 2 * DAY, now - 15 * DAY};
        String[] kinds = {"block", "inventory", "chunk"};
        for (int i = 0; i < kinds.length; i++) {
            record(run, mod, kinds[i], dropped[i]);
            record(run, mod, kinds[i], kept[i]);
        }
        // Moving to 0 64 0 before saveAllChunks makes the run's own chunk backup and chunk entry
        // land on chunk 0 0, next to the seeded records.
        String out = run.run("join Alice 20 64 20", "op Alice", "tp Alice 0 64 0", "wait 0.2", "timer saveAllChunks", "wait 0.3", "timer cleanupAll", "wait 0.5",
                "as Alice /ecore inspect block 1 64 1", "wait 0.2", "as Alice /ecore player Alice", "wait 0.2",
                "as Alice /ecore chunk", "wait 0.5");

        for (int i = 0; i < kinds.length; i++) {
            assertTrue(out.contains(shown(kept[i])), kinds[i] + " kept\n" + out);
            assertFalse(out.contains(shown(dropped[i])), kinds[i] + " dropped\n" + out);
        }
        // The new records of the run stay: its chunk backup and Alice's chunk entry.
        assertEquals(2, CHUNK_BACKUP.matcher(out).results().count(), out);
        assertTrue(out.contains("§fAlice §7["), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void cleanupNeverDropsBackupsWhenTheirDaysAreZero(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "keepforever");
        // cleaningChunks = 0 must mean chunk backups are never removed, while the one-day
        // inventory limit still applies.
        run.write("config/essential-core/config.toml", "[\"General Settings\"]\ncleaningChunks = 0\ncleaningInventory = 1\n");
        long chunk = System.currentTimeMillis() - 400 * DAY;
        // This one is 399 days old, well past one day, so it must go, while the half-day-old
        // record stays.
        long inventory = chunk + DAY;
        long recentInventory = System.currentTimeMillis() - DAY / 2;
        record(run, mod, "chunk", chunk);
        record(run, mod, "inventory", inventory);
        record(run, mod, "inventory", recentInventory);
        String out = run.run("join Alice", "op Alice", "timer cleanupAll", "wait 0.5",
                "as Alice /ecore chunk", "wait 0.2", "as Alice /ecore player Alice", "wait 0.5");

        assertTrue(out.contains(shown(chunk)), out);
        assertFalse(out.contains(shown(inventory)), out);
        assertTrue(out.contains(shown(recentInventory)), out);
    }
}

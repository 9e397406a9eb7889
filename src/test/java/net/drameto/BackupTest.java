package net.drameto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 11-18 (backups, views, rollbacks, undo) and the rules they rest on: trimming, the log fallback. */
class BackupTest {

    /** The slot lines of each menu with this title that Alice was shown, in order. */
    private static List<String> menus(String out, String title) {
        List<String> menus = new ArrayList<>();
        String[] lines = out.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals("[Alice] menu \"" + title + "\"")) {
                StringBuilder slots = new StringBuilder();
                for (int j = i + 1; j < lines.length && lines[j].startsWith("  slot "); j++) {
                    slots.append(lines[j].trim()).append('\n');
                }
                menus.add(slots.toString());
            }
        }
        return menus;
    }

    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** Jobs 11, 12, 13, 14 (player), 17 and 18 (player). */
    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void playerBackupsViewsRollbackAndUndo(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "player");
        String out = run.run("join Alice", "op Alice", "join Bob",
                "give Alice diamond 5", "as Alice /ecore backup player", "wait 0.5",
                "clear Alice", "give Alice stick 7", "as Alice /ecore backup player", "wait 0.5",
                "as Alice /ecore player Alice", "wait 0.5",
                "clear Alice", "as Alice /ecore rollback player Alice 1", "as Alice /ecore inventory Alice",
                "as Alice /ecore undo", "wait 0.5", "as Alice /ecore inventory Alice",
                "give Bob apple 3", "leave Bob", "wait 0.5",
                "join Bob", "ender Bob ender_pearl 4", "as Alice /ecore enderchest Bob", "wait 0.5",
                "click Alice 0", "as Alice /ecore inventory Alice");
        // A restart: Bob, online at the stop, is offline now and known from the server's profile cache.
        out += run.run("join Alice", "op Alice",
                "as Alice /ecore player Bob", "as Alice /ecore inventory Bob", "as Alice /ecore enderchest Bob", "wait 0.5");

        assertTrue(out.contains("Player backup complete! Saved 2 inventories (took "), out);
        assertTrue(out.contains("Total backups: §e2"), out);
        assertTrue(out.indexOf("{click: /ecore rollback player Alice 1}") < out.indexOf("{click: /ecore rollback player Alice 2}"), out);
        assertTrue(out.contains("Successfully restored inventory backup #1 for Alice!"), out);
        assertTrue(out.contains("Undo completed! Player inventory restored"), out);
        // Live view: the newest backup (sticks), then after undo the next older one (diamonds);
        // the pearls shift-clicked in the view of Bob's ender chest did not reach Alice.
        assertEquals(List.of("slot 0: 7x minecraft:stick\n", "slot 0: 5x minecraft:diamond\n", "slot 0: 5x minecraft:diamond\n"),
                menus(out, "Inventory: Alice"));
        // Bob: two backups by command, one at logout (newest, with the apples).
        assertTrue(out.contains("{click: /ecore rollback player Bob 3}"), out);
        assertEquals(List.of("slot 0: 3x minecraft:apple\n"), menus(out, "Inventory: Bob"));
        assertEquals(List.of("slot 0: 4x minecraft:ender_pearl\n", "slot 0: 4x minecraft:ender_pearl\n"), menus(out, "Ender Chest: Bob"));
        assertTrue(out.indexOf("Loading offline ender chest") > out.indexOf("menu \"Ender Chest: Bob\""), out);
    }

    /** Jobs 14 (all, chunks), 15, 16 and 18 (chunk). */
    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void chunkBackupsRollbackAndUndo(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "chunk");
        // Carol logs in and out without leaving the chunk.
        String out = run.run("join Carol 8 64 8", "leave Carol", "join Alice 8 64 8", "op Alice", "join Bob 500 64 500",
                "tp Bob 8 64 8", "tp Alice 24 64 8", "wait 0.2", "tp Bob 500 64 500", "tp Alice 8 64 8", "wait 0.2",
                "leave Bob",
                "setblock 3 64 3 diamond_block", "setblock -5 64 3 diamond_block", "as Alice /ecore backup chunks", "wait 0.5",
                "setblock 3 64 3 stone", "setblock -5 64 3 stone", "as Alice /ecore backup all", "wait 0.5",
                "break Alice 3 64 3", "as Alice /ecore chunk", "wait 0.5",
                "as Alice /ecore rollback chunk 2 1", "wait 0.5", "use Alice 3 64 3",
                "tp Alice 8 64 8 minecraft:the_nether", "as Alice /ecore undo", "wait 0.5",
                "tp Alice 8 64 8 minecraft:overworld", "use Alice 3 64 3", "use Alice -5 64 3", "wait 0.3");

        assertTrue(out.contains("Chunk backup complete! Saved 25 chunks (took "), out);
        assertTrue(out.contains("Full backup complete! Players: 1, Chunks: 9 (took "), out);
        assertTrue(out.contains("Chunk Position: §f[0, 0]"), out);
        assertEquals(2, count(out, "§e#?\\d+\\.? §7\\["), out);
        String visitors = out.substring(out.indexOf("Last 5 different players in this chunk:"));
        assertTrue(visitors.contains("§fAlice") && visitors.contains("§fBob") && visitors.contains("§fCarol"), out);
        assertTrue(out.contains("Chunk rollback complete! Restored: 25, Failed: 0, Total: 25"), out);
        // Only the 9 chunks of "backup all" have an older backup; the outer 16 are counted as failed.
        assertTrue(out.contains("Undo completed! Chunk restored to previous state. Failed: 16"), out);
        // The broken stone came back with the rollback; the undo, run from the nether, brought the
        // older diamond blocks back to the overworld in the centre chunk and the one beside it.
        String uses = run.readAll("config/essential-core/events/interactions/Alice");
        assertTrue(uses.indexOf("Interacted with Stone") >= 0
                && uses.indexOf("Interacted with Stone") < uses.indexOf("Interacted with Diamond Block"), uses);
        assertEquals(2, count(uses, "Interacted with Diamond Block"), uses);
    }

    /** Rule of jobs 14 and 28: only the newest maxPlayerInventories / maxChunkBackups backups are kept. */
    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void backupsAreTrimmedToTheConfiguredMaximum(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "trim");
        run.write("config/essential-core/config.toml",
                "[\"General Settings\"]\n\tmaxPlayerInventories = 2\n\tmaxChunkBackups = 2\n");
        String out = run.run("join Alice 8 64 8", "op Alice",
                "give Alice stick", "as Alice /ecore backup all", "wait 0.3",
                "clear Alice", "give Alice diamond 2", "as Alice /ecore backup all", "wait 0.3",
                "clear Alice", "give Alice apple 3", "as Alice /ecore backup all", "wait 0.3",
                "as Alice /ecore player Alice", "as Alice /ecore chunk", "wait 0.5",
                "as Alice /ecore rollback player Alice 3", "as Alice /ecore rollback player Alice 2",
                "as Alice /ecore inventory Alice");

        assertTrue(out.contains("Total backups: §e2"), out);
        assertEquals(2, count(out, "§e#?\\d+\\.? §7\\["), out);
        assertTrue(out.contains("Backup #3 not found! Only 2 backups available."), out);
        assertEquals(List.of("slot 0: 2x minecraft:diamond\n"), menus(out, "Inventory: Alice"));
    }

    /** Rule of job 12: with no stored backup, the offline view reads the latest inventory text log. */
    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void offlineInventoryFallsBackToTheTextLog(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "fallback");
        // While paused the logout backup is dropped, so only the text log knows Bob's inventory.
        String out = run.run("join Alice", "op Alice", "join Bob",
                "give Bob iron_ingot 9", "wait 0.2", "give Bob bread 2", "wait 0.2",
                "as Alice /ecore pause confirm", "leave Bob", "as Alice /ecore pause",
                "as Alice /ecore inventory Bob", "wait 0.5");

        assertTrue(out.contains("Loaded inventory from log for: §6Bob"), out);
        assertEquals(List.of("slot 0: 9x minecraft:iron_ingot\nslot 1: 2x minecraft:bread\n"), menus(out, "Inventory: Bob"));
    }
}

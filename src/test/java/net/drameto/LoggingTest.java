/*
 * Tests that game events are written to event log files and appear in inspection replies. Each
 * test scripts a session through ServerRun with both constants. It then checks files read through
 * readAll or file, and the returned output. Some tests first write config.toml to turn switches
 * off or set a command filter.
 */
package net.drameto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 20-27: the event logging, and the rules it rests on (config switches, command and pickup filters). */
class LoggingTest {

    /** The file logs of one category (and player) of a run. */
    private static String log(ServerRun run, String categoryAndPlayer) throws Exception {
        // The argument is a category, optionally followed by a player. For example, "chat/Alice"
        // reads one player, while "chat" alone reads the whole category.
        return run.readAll("config/essential-core/events/" + categoryAndPlayer);
    }

    /** One data-store log file of either mod (text or binary), read byte for byte. */
    private static String store(ServerRun run, String kind) throws Exception {
        // ".log" is tried before ".dat", and the first file that exists is used. If neither
        // exists, the result is the empty string.
        for (String ext : new String[] {".log", ".dat"}) {
            Path file = run.file("config/essential-core/data/" + kind + ext);
            if (Files.exists(file)) {
                // ISO-8859-1 maps every byte to exactly one char. A binary file therefore decodes
                // without errors, and ASCII text such as "LOGIN" stays searchable.
                return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            }
        }
        return "";
    }

    /** The output split into the answers of one command, each starting at that header. */
    private static String[] sections(String out, String header) {
        // Pattern.quote makes the header a literal text. Piece 0 is the text before the first
        // header, so answer i is piece i.
        return out.split(java.util.regex.Pattern.quote(header));
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void blockBreakPlaceAndExplosionsAreLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "blocks");
        // The stone is set and then broken by Alice, the dirt is placed, and the TNT is exploded.
        // The inspections then follow in that same order.
        String out = run.run("join Alice", "op Alice", "setblock 1 64 2 minecraft:stone", "break Alice 1 64 2",
                "place Alice 3 65 4 minecraft:dirt", "setblock 6 64 7 minecraft:tnt", "explode 6 64 7 1", "wait 0.5",
                "as Alice /ecore inspect block 1 64 2", "wait 0.3", "as Alice /ecore inspect block 3 65 4", "wait 0.3",
                "as Alice /ecore inspect block 6 64 7", "wait 0.3");

        // Block logs write coordinates as whole numbers separated by a comma and a space.
        assertTrue(log(run, "block_break/Alice").contains("1, 64, 2"), out);
        assertTrue(log(run, "block_place/Alice").contains("3, 65, 4"), out);
        String[] answers = sections(out, "===== Block Inspection =====");
        // Four pieces means three replies, in the order of the inspect commands.
        assertEquals(4, answers.length, out);
        assertTrue(answers[1].contains("BREAK"), out);
        assertTrue(answers[2].contains("PLACE"), out);
        assertTrue(answers[3].contains("EXPLOSION"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void chatAndCommandsAreLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "chat");
        // Bob never joins, yet "/tp Bob" must still be logged as Alice's command. "/say hi" comes
        // from the console.
        run.run("join Alice", "op Alice", "chat Alice hello there", "as Alice /ecore status", "/ecore reload",
                "as Alice /tp Bob", "as Alice /login secret", "/say hi", "wait 0.5");

        assertTrue(log(run, "chat/Alice").contains("hello there"));
        String commands = log(run, "commands/Alice");
        assertTrue(commands.contains("ecore status") && commands.contains("tp Bob"), commands);
        // "login" is in the default privacy filter.
        assertFalse(commands.contains("login"), commands);
        assertTrue(log(run, "console_commands/CONSOLE").contains("ecore reload"));
        assertTrue(log(run, "console_commands/CONSOLE").contains("say hi"));
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void sessionsAreLoggedAndLogoutSavesTheInventory(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "sessions");
        String out = run.run("join Alice 10 64 20", "give Alice minecraft:diamond 2", "wait 0.2", "tp Alice 30 64 50",
                "leave Alice", "wait 0.5", "join Bob", "op Bob", "as Bob /ecore player Alice", "wait 0.5");

        String sessions = log(run, "sessions/Alice");
        // Session entries give positions with two decimals: the join point at login, and the point
        // Alice moved to at logout.
        assertTrue(sessions.contains("LOGIN") && sessions.contains("10.00, 64.00, 20.00"), sessions);
        assertTrue(sessions.contains("LOGOUT") && sessions.contains("30.00, 64.00, 50.00"), sessions);
        String stored = store(run, "player_sessions");
        assertTrue(stored.contains("LOGIN") && stored.contains("LOGOUT"), stored);
        // The snapshot taken at logout is the one at the last position.
        String inventory = log(run, "inventory/Alice");
        // With (?s), the dot also matches line breaks. The entry header ending "50.00]" must be
        // followed by a line break, then text containing no "[" up to the diamond. So the diamond
        // belongs to that last-position entry, not to a later one.
        assertTrue(inventory.matches("(?s).*30\\.00, 64\\.00, 50\\.00\\]\\R[^\\[]*minecraft:diamond.*"), inventory);
        // The logout is the only source of a backup here, so a total of 1 shows it was saved.
        assertTrue(out.contains("Total backups: §e1"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void chunkEntriesAndInventoryChangesAreLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "movement");
        // Bob moves into the chunk around 40 64 40 and gets diamonds. Alice then joins in that
        // chunk and asks for its information.
        String out = run.run("join Bob", "tp Bob 40 64 40", "wait 0.2", "give Bob minecraft:diamond 3", "wait 0.2",
                "join Alice 40 64 40", "op Alice", "as Alice /ecore chunk", "wait 0.5");

        assertTrue(out.contains("§fBob"), out);
        assertTrue(log(run, "inventory/Bob").contains("3x minecraft:diamond"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void interactionsAndContainersAreLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "interactions");
        // The script covers every logged kind: a block use, an entity interaction, chest and ender
        // chest contents, and then inspections of the block and the cow.
        String out = run.run("join Alice", "op Alice", "setblock 3 64 3 minecraft:crafting_table", "use Alice 3 64 3",
                "interact Alice minecraft:cow", "give Alice minecraft:diamond 3", "open Alice chest", "close Alice",
                "ender Alice minecraft:apple 7", "open Alice enderchest", "close Alice", "wait 0.5",
                "as Alice /ecore inspect block 3 64 3", "as Alice /ecore inspect", "interact Alice minecraft:cow", "wait 0.5");

        assertTrue(log(run, "interactions/Alice").contains("3.00, 64.00, 3.00"), out);
        assertTrue(log(run, "entity_interactions/Alice").contains("cow"), out);
        String containers = log(run, "containers/Alice");
        // The container log is expected to show the count and the item's display name, "Diamond",
        // separately.
        assertTrue(containers.contains("Chest") && containers.contains("3x") && containers.contains("Diamond"), containers);
        assertTrue(log(run, "enderchest/Alice").contains("7x minecraft:apple"), out);
        assertTrue(sections(out, "===== Block Inspection =====")[1].contains("INTERACT"), out);
        // The entity inspection is the reply to the inspect-mode click on the cow.
        assertTrue(sections(out, "===== Entity Inspection =====")[1].contains("Alice §eINTERACT"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void deathsAndKillsAreLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "deaths");
        // Alice kills a zombie and then dies in lava. The zombie is inspected afterwards.
        String out = run.run("join Alice", "op Alice", "kill Alice minecraft:zombie", "die Alice lava", "wait 0.5",
                "as Alice /ecore inspect", "interact Alice minecraft:zombie", "wait 0.5");

        assertTrue(log(run, "entity_kills/Alice").contains("zombie"), out);
        // Entity deaths are logged under the SERVER folder, with the capitalized name "Zombie".
        assertTrue(log(run, "entity_death/SERVER").contains("Zombie"), out);
        assertTrue(log(run, "player_deaths/Alice").contains("Died"), out);
        assertTrue(sections(out, "===== Entity Inspection =====")[1].contains("Alice §eKILL"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void pickupsAndDropsAreLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "items");
        run.run("join Alice", "pickup Alice minecraft:diamond 3", "drop Alice minecraft:dirt 2", "wait 0.5");

        String pickups = log(run, "item_pickups/Alice");
        assertTrue(pickups.contains("3x") && pickups.contains("Diamond"), pickups);
        String drops = log(run, "item_drops/Alice");
        // Drops are matched on the lower-case "dirt", and pickups on the capitalized "Diamond".
        assertTrue(drops.contains("2x") && drops.contains("dirt"), drops);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void dimensionsRespawnsAndGameModesAreLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "dimensions");
        // Same chunk coordinates throughout, so only the dimension change and the respawn can
        // record the entries, not the tick's chunk crossing.
        String out = run.run("join Alice 5 64 5", "op Alice", "gamemode Alice creative",
                "tp Alice 5 64 5 minecraft:the_nether", "wait 0.2", "as Alice /ecore chunk", "wait 0.5",
                "die Alice", "respawn Alice", "wait 0.2", "as Alice /ecore chunk", "wait 0.5");

        // The game mode log names both modes, old then new.
        assertTrue(log(run, "game_mode/Alice").contains("survival to creative"), out);
        assertTrue(log(run, "dimensions/Alice").contains("minecraft:overworld to minecraft:the_nether"), out);
        String[] chunks = sections(out, "===== Chunk Information =====");
        // Reply 1 is from the nether stay and reply 2 is from after the respawn in the overworld.
        // Both must list Alice.
        assertTrue(chunks[1].contains("minecraft:the_nether") && chunks[1].contains("§fAlice"), out);
        assertTrue(chunks[2].contains("minecraft:overworld") && chunks[2].contains("§fAlice"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void configSwitchesAreHonoured(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "switches");
        // Chat, block break and console command logging are turned off. Block place stays on.
        run.write("config/essential-core/config.toml", "[\"Logging Settings\"]\nlogChat = false\n"
                + "logBlockBreak = false\nlogConsoleCommands = false\n");
        String out = run.run("join Alice", "op Alice", "chat Alice hello", "setblock 1 64 1 minecraft:stone",
                "break Alice 1 64 1", "setblock 4 64 4 minecraft:stone", "explode 4 64 4 1",
                "place Alice 2 64 2 minecraft:dirt", "/ecore status", "wait 0.5",
                "as Alice /ecore inspect block 1 64 1", "as Alice /ecore inspect block 4 64 4", "wait 0.5");

        // Each category is read whole, with no player folder, and all three must be empty.
        assertEquals("", log(run, "chat") + log(run, "block_break") + log(run, "console_commands"), out);
        // Three pieces are two "No history found" replies. Both the break at 1 64 1 and the
        // explosion at 4 64 4 leave no history while block break logging is off.
        assertEquals(3, sections(out, "No history found").length, out);
        // The placement is still logged, so only the switched-off categories stop.
        assertTrue(log(run, "block_place/Alice").contains("2, 64, 2"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void commandsInTheFilterAreNotLogged(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "filter");
        // The filter holds the single entry "core". The commands are then run as "/core" and
        // "/ecore" by Alice, and "/core" by the console.
        run.write("config/essential-core/config.toml", "[\"Logging Filter\"]\ncommandFilter = [\"core\"]\n");
        run.run("join Alice", "op Alice", "as Alice /core status", "as Alice /ecore status", "/core reload", "wait 0.5");

        String commands = log(run, "commands/Alice");
        // After strip, splitting on line breaks must leave exactly one line: "/core status" is
        // filtered and "/ecore status" is kept.
        assertEquals(1, commands.strip().split("\\R").length, commands);
        assertTrue(commands.contains("ecore status"), commands);
        // Nightcore's own boss bar commands from the console are logged, the filtered one is not.
        assertFalse(log(run, "console_commands").contains("core reload"));
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void pickupsOfFreshItemsAreSkippedAndDistinctItemsKept(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "pickups");
        // The single diamond is expected to be skipped and the pair kept. The two identical dirt
        // pickups are both expected to be logged.
        run.run("join Alice", "pickup Alice minecraft:diamond 1 9", "pickup Alice minecraft:diamond 2 10",
                "pickup Alice minecraft:dirt 5", "pickup Alice minecraft:dirt 5",
                // one slot left: only 64 of the 70 apples fit, then nothing more
                "give Alice stone 1984", "pickup Alice minecraft:apple 70", "pickup Alice minecraft:stick 3", "wait 0.5");

        String pickups = log(run, "item_pickups/Alice");
        // The single-diamond pickup must not be logged at all.
        assertFalse(pickups.contains("1x"), pickups);
        assertTrue(pickups.contains("2x"), pickups);
        // Two "5x" entries show that the repeated dirt pickup was not merged or dropped.
        assertEquals(2, pickups.split("5x", -1).length - 1, pickups);
        // Only the 64 apples that fit are logged, not the 70 offered. The stick pickup, made with
        // a full inventory, leaves no entry.
        assertTrue(pickups.contains("64x") && !pickups.contains("70x") && !pickups.contains("Stick"), pickups);
    }
}

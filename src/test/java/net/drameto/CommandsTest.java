/*
 * Tests the /ecore commands by scripting a server session through ServerRun and asserting on the
 * text that run returns. Each test is parameterized over the two ServerRun constants, so every
 * script runs once against each of them. The helpers cut that output apart: by receiver, by boss
 * bar notices, and by dated history entries. Some tests first write a config file with run.write,
 * and some read event logs with run.readAll.
 */
package net.drameto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 5, 6, 8, 9, 10, 19 (the commands) and the rules they rest on: pause, permission, bounds, players. */
class CommandsTest {

    /** The pause boss bar was shown to this player. */
    private static boolean barShownTo(String out, String name) {
        // Plain substring test on the whole output, so a notice anywhere counts and its order
        // against other lines is not checked.
        return out.contains("[" + name + "] boss bar shown");
    }

    /** The lines one receiver ("Alice", "Server") was sent. */
    private static List<String> linesOf(String out, String who) {
        // Splits on "\n" only. The trailing space in the prefix keeps "Alice" from matching a
        // longer name that starts the same way. For example, "[Alice] §aEssential Core" is kept
        // for "Alice" and dropped for "Server".
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith("[" + who + "] ")).toList();
    }

    /** The history entries (dated lines) of one inspection reply. */
    private static long entries(String reply) {
        // An entry is a whole line made of a word-character receiver tag, a space, "§7[", four
        // digits and a hyphen, then anything else. Headers and page controls fail this match and
        // are not counted.
        return Arrays.stream(reply.split("\n")).filter(l -> l.matches("\\[\\w+\\] §7\\[\\d{4}-.*")).count();
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void pauseAsksToConfirmShowsBarToOperatorsAndResumes(String mod) throws Exception {
        // The first pause only offers a clickable confirm. The confirm pauses, the reload that
        // follows is refused, the second pause resumes, and the final reload answers.
        String out = new ServerRun(mod, "pause").run("join Alice", "op Alice", "join Bob",
                "as Alice /ecore pause", "as Alice /ecore pause confirm", "as Alice /ecore reload",
                "as Alice /ecore pause", "as Alice /ecore reload");

        assertTrue(out.contains("{click: /ecore pause confirm}"), out);
        int paused = out.indexOf("Essential Core paused.");
        assertTrue(paused > 0 && barShownTo(out, "Alice") && !barShownTo(out, "Bob"), out);
        // refused or hidden while paused, shown once resumed
        assertEquals(1, out.split("Configuration status", -1).length - 1, out);
        // The fromIndex argument finds the first "[Alice] §aEssential Core" line after the pause
        // message, which is the resume reply. The only status reply must come after it.
        assertTrue(out.indexOf("Configuration status") > out.indexOf("[Alice] §aEssential Core", paused), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void reloadShowsTheConfiguredValues(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "reload");
        // maxChunkBackups is not written here, so the 20 expected below is the value shown when
        // that key is absent from the file.
        run.write("config/essential-core/config.toml",
                "[\"General Settings\"]\nmaxPlayerInventories = 7\n[\"Logging Settings\"]\nlogChat = false\n");
        String out = run.run("join Alice", "op Alice", "as Alice /ecore reload");

        assertTrue(out.contains("Max Player Inventories: §f7"), out);
        assertTrue(out.contains("Max Chunk Backups: §f20"), out);
        assertTrue(out.contains("Chat: §cDisabled") && out.contains("Block Break: §aEnabled"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void inspectModeShowsHistoryInsteadOfBreakingOrUsing(String mod) throws Exception {
        // Bob places dirt, then Alice turns inspect mode on and tries to break, use and interact
        // with Bob. She turns it off, breaks the dirt for real, and finally inspects the block by
        // command.
        String out = new ServerRun(mod, "inspect-mode").run("join Alice 0 64 0", "op Alice", "join Bob 5 64 5",
                "place Bob 2 64 2 dirt", "wait 0.3",
                "as Alice /ecore inspect", "break Alice 2 64 2", "use Alice 2 64 2", "interact Alice Bob", "wait 0.5",
                "as Alice /ecore inspect", "break Alice 2 64 2", "wait 0.3",
                "as Alice /ecore inspect block 2 64 2", "wait 0.5");

        assertTrue(out.contains("Inspect mode enabled") && out.contains("Inspect mode disabled"), out);
        // Piece 0 is the text before the first header, so piece i, for i of 1 or more, is the i-th
        // inspection reply.
        String[] blocks = out.split("===== Block Inspection =====");
        assertEquals(4, blocks.length, out); // the break, the right-click, the command
        String inspecting = out.substring(0, out.indexOf("Inspect mode disabled"));
        // Three pieces means the exact text "Bob §ePLACE §fDirt" occurs twice before inspect mode
        // was turned off.
        assertEquals(3, inspecting.split("Bob §ePLACE §fDirt", -1).length, out);
        assertTrue(inspecting.contains("Player: §fBob") && inspecting.contains("] §ePLACE §fDirt"), out); // Bob's actions
        // both clicks were cancelled: the dirt was still there to break, the right-click was not logged
        String last = blocks[3];
        // The command reply lists Bob's place and Alice's real break, and nothing else.
        assertEquals(2, entries(last), out);
        assertTrue(last.contains("Alice §eBREAK §fDirt") && !last.contains("INTERACT"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void inspectBlockListsNewestFirstSixAPageAndNothingPastTheLast(String mod) throws Exception {
        // The script leaves seven entries at 1 64 1: place dirt, break, place planks, use,
        // explosion, place stone, break. At six per page, page 1 holds the six newest, page 2
        // holds only the place of dirt, and page 3 is empty.
        String out = new ServerRun(mod, "inspect-block").run("join Alice 0 64 0", "op Alice", "join Bob 5 64 5",
                "place Bob 1 64 1 dirt", "wait 0.2",
                "break Bob 1 64 1", "place Bob 1 64 1 oak_planks", "use Bob 1 64 1", "explode 1 64 1 0",
                "place Bob 1 64 1 stone", "wait 0.2", "break Bob 1 64 1", "wait 0.3",
                "as Alice /ecore inspect block 1 64 1", "wait 0.3",
                "as Alice /ecore inspect block 1 64 1 2", "wait 0.3",
                "as Alice /ecore inspect block 1 64 1 3", "wait 0.3");

        String[] pages = out.split("===== Block Inspection =====");
        assertEquals(4, pages.length, out);
        assertEquals(6, entries(pages[1]), out);
        // The text from the first "§7[" to the end of that line is the topmost entry, which must
        // be the last action, the break of the stone.
        String newest = pages[1].substring(pages[1].indexOf("§7[")).split("\n")[0];
        assertTrue(newest.contains("Bob §eBREAK §fStone"), out);
        // The kind is put at the front of the failure message, so a failure shows which kind was
        // missing.
        for (String kind : List.of("PLACE", "EXPLOSION", "INTERACT")) {
            assertTrue(pages[1].contains("§e" + kind + " "), kind + "\n" + out);
        }
        // the first page's "next" leads to page 2, which holds the oldest entry
        assertTrue(pages[1].contains("{click: /ecore inspect block 1 64 1 2}"), out);
        assertEquals(1, entries(pages[2]), out);
        assertTrue(pages[2].contains("Bob §ePLACE §fDirt"), out);
        // past the last page: no entries, no error
        assertEquals(0, entries(pages[3]), out);
        // The Error checks cover the whole output, not only page 3.
        assertTrue(pages[3].contains("No history found") && !out.contains("Error") && !out.contains("error:"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void inspectPlayerListsTheirActionsAndUnknownPlayersAreRefused(String mod) throws Exception {
        // Carol joins and leaves so she is known but offline. Nobody never joined.
        String out = new ServerRun(mod, "inspect-player").run("join Carol", "leave Carol",
                "join Alice 0 64 0", "op Alice", "join Bob 5 64 5",
                "place Bob 1 64 1 dirt", "place Alice 3 64 3 stone", "wait 0.3",
                "as Alice /ecore inspect player Bob", "wait 0.3",
                "as Alice /ecore inspect player Nobody", "as Alice /ecore inspect player Carol 1",
                "as Alice /ecore rollback player Nobody 1", "as Alice /ecore rollback player Carol 1", "wait 0.3");

        // The absence of "§fStone" shows that Alice's placement did not leak into Bob's listing.
        assertTrue(out.contains("Player: §fBob") && out.contains("§ePLACE §fDirt") && !out.contains("§fStone"), out);
        assertFalse(out.contains("{click: /ecore inspect player Bob"), out); // one page: nothing to page to
        assertEquals(2, out.split("Player not found!", -1).length - 1, out);
        // rollback player wants an online player: both names are refused, none restored
        assertEquals(4, linesOf(out, "Alice").stream().filter(l -> l.startsWith("[Alice] §c")).count(), out);
        // Lower-casing catches "restored" in any letter case.
        assertFalse(out.toLowerCase().contains("restored"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void completesPlayerNamesOnlineFirstThenStored(String mod) throws Exception {
        // Each command gets a trailing space, so the completion asked for is the player-name
        // argument.
        String[] commands = {"inspect player", "player", "inventory", "enderchest", "rollback player"};
        // Adam places dirt before leaving, which leaves an action stored under his name while he
        // is offline. Zoe is the only player online when the suggestions are asked for.
        List<String> lines = new ArrayList<>(List.of("join Adam", "place Adam 1 64 1 dirt", "leave Adam", "wait 0.5",
                "join Zoe", "op Zoe"));
        for (String command : commands) {
            lines.add("suggest Zoe /ecore " + command + " ");
        }
        String out = new ServerRun(mod, "suggest").run(lines.toArray(String[]::new));

        List<String> suggested = linesOf(out, "Zoe");
        assertEquals(commands.length, suggested.size(), out);
        for (String line : suggested) {
            // Zoe, online, comes before Adam, who is known only from stored data.
            assertEquals("[Zoe] suggestions: Zoe, Adam", line, out);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void pauseRefusesEveryOtherCommandStopsLoggingAndReachesLateOperators(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "paused");
        // Paused with no operator online; then two operators and a player come.
        String out = run.run("op Alice", "op Carol", "/ecore pause confirm",
                "join Alice 0 64 0", "join Bob 5 64 5", "join Carol",
                "as Alice /ecore status", "as Alice /ecore inspect", "as Alice /ecore inspect block 1 64 1",
                "as Alice /ecore inspect player Bob", "as Alice /ecore backup all", "as Alice /ecore chunk",
                "as Alice /ecore player Bob", "as Alice /ecore inventory Bob", "as Alice /ecore enderchest Bob",
                "as Alice /ecore undo", "as Alice /ecore rollback player Bob 1", "as Alice /ecore rollback chunk 1 1",
                "place Bob 1 64 1 dirt", "chat Bob hello", "wait 0.3",
                "as Alice /ecore pause", "as Alice /ecore inspect block 1 64 1", "wait 0.3");

        assertTrue(barShownTo(out, "Alice") && barShownTo(out, "Carol") && !barShownTo(out, "Bob"), out);
        // Boss bar lines are removed, so only replies to commands remain.
        List<String> alice = linesOf(out, "Alice").stream().filter(l -> !l.contains("boss bar")).toList();
        // The index of the resume reply equals the number of Alice lines before it.
        int resumed = alice.indexOf(alice.stream().filter(l -> l.startsWith("[Alice] §aEssential Core")).findFirst().orElseThrow());
        assertEquals(12, resumed, out); // one refusal for each of the 12 commands, nothing else
        for (String line : alice.subList(0, resumed)) {
            // A refusal may come as the pause message or as a parser error. Either one counts.
            assertTrue(line.contains("paused") || line.contains("Incorrect argument"), out);
        }
        // the actions made while paused were not recorded
        assertTrue(out.contains("No history found for this block."), out);
        // readAll over the whole events directory must not contain the chat text sent while
        // paused.
        assertFalse(run.readAll("config/essential-core/events").contains("hello"));
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void onlyOperatorsAndTheConsoleReachTheRoot(String mod) throws Exception {
        // Mia is never made operator. She tries three spellings of the root and a completion, and
        // then the console runs a reload.
        String out = new ServerRun(mod, "permission").run("join Mia",
                "as Mia /ecore reload", "as Mia /core pause confirm", "as Mia /essentialcore status", "suggest Mia /e",
                "/ecore reload");

        // Replies from the root carry § colour codes, so Mia receiving none of them means every
        // attempt went unanswered.
        assertEquals(List.of(), linesOf(out, "Mia").stream().filter(l -> l.contains("§")).toList(), out);
        // The root is not even offered as a completion to a non-operator.
        assertTrue(out.contains("[Mia] suggestions: (none)"), out);
        assertTrue(out.contains("[Server] §a§l[EssentialCore]§r §aConfiguration status:"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void outOfRangeArgumentsAreRefusedByTheParser(String mod) throws Exception {
        String out = new ServerRun(mod, "bounds").run("join Alice", "op Alice",
                "as Alice /ecore rollback chunk 11 1", "as Alice /ecore rollback player Alice 0", "wait 0.3");

        List<String> alice = linesOf(out, "Alice");
        assertEquals(2, alice.size(), out);
        assertTrue(alice.get(0).contains("11") && alice.get(1).contains("found 0"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void playerOnlyCommandsAreRefusedToTheConsole(String mod) throws Exception {
        // The console runs four player-only commands.
        String out = new ServerRun(mod, "console").run("join Alice", "/ecore inspect block 1 2 3", "/ecore chunk",
                "/ecore rollback chunk 1 1", "/ecore undo", "wait 0.3");

        // Lines containing "vanilla command" are set aside. The ">= 3" lets one of the four
        // commands leave no Server line at all.
        List<String> server = linesOf(out, "Server").stream().filter(l -> !l.contains("vanilla command")).toList();
        assertTrue(server.size() >= 3, out);
        for (String line : server) {
            assertTrue(line.contains("only be used by players"), out);
        }
        // No command went as far as producing an inspection reply.
        assertFalse(out.contains("Block Inspection"), out);
    }
}

/*
 * Checks that the next-page control of an entity inspection opens page 2. Alice interacts with a
 * zombie eight times and then inspects it. The command behind the next-page control is taken from
 * that output and added to the script. A new run then replays everything with that command, and
 * must show page 2.
 */
package net.drameto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 8, entity form: the "next page" control of an entity inspection reaches page 2. */
class InspectEntityTest {

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void nextPageButtonOfAnEntityInspectionShowsPageTwo(String mod) throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Alice", "op Alice"));
        // Eight interactions are made before inspect mode. The total of 8 shows that the
        // inspecting click added none.
        for (int i = 0; i < 8; i++) {
            lines.add("interact Alice zombie");
        }
        lines.addAll(List.of("wait 0.5", "as Alice /ecore inspect", "interact Alice zombie", "wait 0.5"));
        String first = new ServerRun(mod, "inspect-entity").run(lines.toArray(new String[0]));

        assertTrue(first.contains("Interactions (Page 1/2 - Total: 8)"), first);
        // Each dot matches any one character and .{1,2} matches one or two. Group 1 captures the
        // entity inspection command ending in page 2.
        Matcher next = Pattern.compile("Pr.ximo .{1,2} \\{click: (/ecore inspect entity \\S+ 2)}").matcher(first);
        assertTrue(next.find(), first);

        lines.addAll(List.of("as Alice " + next.group(1), "wait 0.5"));
        // A new ServerRun replays the whole script with the captured command added, so page 2 is
        // asked for after the same sequence of events.
        String second = new ServerRun(mod, "inspect-entity").run(lines.toArray(new String[0]));
        assertTrue(second.contains("Interactions (Page 2/2 - Total: 8)"), second);
    }
}

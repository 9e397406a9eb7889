/*
 * Starts the server with each of the two mods, has an operator run the status command, and checks
 * the reply, the start and stop records, and a config default left in the scratch folder.
 */
package net.drameto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 1-4: load, server start, config, server stop. */
class StartTest {

    @ParameterizedTest
    @ValueSource(strings = {ServerRun.NIGHTCORE, ServerRun.ESSENTIAL})
    void startsAnswersStatusAndStops(String mod) throws Exception {
        ServerRun run = new ServerRun(mod, "start");
        // run adds "stop" after these lines, so the stop record checked below is already written
        // when it returns.
        String out = run.run("join Alice", "op Alice", "as Alice /ecore status", "wait 0.5");

        assertTrue(out.contains("Essential Core Status Report"), out);
        assertTrue(out.contains("Status: §a§lIDLE"), out);
        String serverEvents = run.readAll("config/essential-core/server-events/SERVER");
        assertTrue(serverEvents.contains("Server started"), serverEvents);
        assertTrue(serverEvents.contains("Server stopped"), serverEvents);
        assertTrue(run.read("config/essential-core/config.toml").contains("maxPlayerInventories = 20"));
    }
}

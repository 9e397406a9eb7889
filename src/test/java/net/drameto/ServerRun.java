package net.drameto;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: runs the stand-in server with one mod in a child JVM, in a scratch folder under
 * target/, feeds it console verbs and keeps what it printed.
 */
public final class ServerRun {
    public static final String NIGHTCORE = "net.drameto.nightcore.Nightcore";
    public static final String ESSENTIAL = "net.drameto.essential_core.Essentialcore";

    public final Path dir;
    private final String mod;

    /** A fresh, empty working folder for this mod and test name. */
    public ServerRun(String mod, String name) {
        this.mod = mod;
        this.dir = Paths.get("target", "scratch", mod.substring(mod.lastIndexOf('.') + 1), name).toAbsolutePath();
        try {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server over these console lines (then "stop") and returns its standard output. */
    public String run(String... lines) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TestHost.class.getName(), mod)
                .directory(dir.toFile())
                .redirectError(dir.resolve("server.err").toFile())
                .start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("server did not stop:\n" + out);
        }
        Files.writeString(dir.resolve("server.out"), out);
        return out;
    }

    public Path file(String relative) {
        return dir.resolve(relative);
    }

    /** Reads a file of the run as text, or "" when it is missing. */
    public String read(String relative) throws IOException {
        Path path = dir.resolve(relative);
        return Files.exists(path) ? Files.readString(path) : "";
    }

    /** Every text file under a folder of the run, joined; "" when the folder is missing. */
    public String readAll(String relative) throws IOException {
        Path root = dir.resolve(relative);
        if (!Files.exists(root)) {
            return "";
        }
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                all.append(Files.readString(p)).append('\n');
            }
        }
        return all.toString();
    }

    public void write(String relative, String content) throws IOException {
        Path path = dir.resolve(relative);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }
}

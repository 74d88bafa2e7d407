// Base of the tests that act jobs out on the stand-in server in-process (host.Console) on a temp folder:
// start it, type lines, check what they printed and the files the plug-in wrote.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core.CoreApi;
import host.Console;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

abstract class ServerTest {
    @TempDir
    Path dir;
    Console server;

    /** Starts the server and runs the lines; returns what they printed. */
    String start(String... lines) {
        server = Console.start(dir, null);
        return run(lines);
    }

    /** As start, with the Core started without the capability (the stand-in server's start option). */
    String startWithout(String capability, String... lines) {
        System.setProperty(CoreApi.WITHOUT, capability);
        return start(lines);
    }

    /** Runs the lines (starting the server first if needed); a line the host cannot act out fails the test. */
    String run(String... lines) {
        if (server == null) server = Console.start(dir, null);
        String out = server.run(lines);
        assertFalse(("\n" + out).contains("\nerror: "), out);
        return out;
    }

    /** Runs the lines and checks that every part was printed. */
    String run(String[] lines, String... parts) {
        String out = run(lines);
        has(out, parts);
        return out;
    }

    static String[] in(String... lines) {
        return lines;
    }

    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + "\n--- not in ---\n" + out);
    }

    /** What the lines from the echo of {@code from} up to the echo of {@code to} (null: the end) printed. */
    static String part(String out, String from, String to) {
        int a = out.indexOf("> " + from + "\n");
        int b = to == null ? out.length() : out.indexOf("> " + to + "\n", a + 1);
        assertTrue(a >= 0 && b > a, from + " .. " + to + " in\n" + out);
        return out.substring(a, b);
    }

    /** A file in the plug-in's data folder (made when missing). */
    Path data(String name) throws IOException {
        return Files.createDirectories(dir.resolve("plugins/VystormProtect")).resolve(name);
    }

    String file(String name) throws IOException {
        return Files.readString(data(name));
    }

    @AfterEach
    void stop() {
        System.clearProperty(CoreApi.WITHOUT);
        if (server != null) server.stop();
    }
}
